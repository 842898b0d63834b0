// Stand-in for Mekanism's mekanism.common.capabilities.holder.BasicHolder: containers a machine exposes per relative side (fixed at build time), only the members this mod calls.
package mekanism.common.capabilities.holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mekanism.api.RelativeSide;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class BasicHolder<TYPE> {

    private final Map<RelativeSide, List<TYPE>> directional = new EnumMap<>(RelativeSide.class);
    private final List<TYPE> all = new ArrayList<>();
    private final Supplier<Direction> facingSupplier;

    public BasicHolder(Supplier<Direction> facingSupplier) {
        this.facingSupplier = facingSupplier;
    }

    /** Adds a container exposed on the given sides, or on every side when none is given. */
    public void add(TYPE container, RelativeSide... sides) {
        all.add(container);
        RelativeSide[] exposed = sides.length == 0 ? RelativeSide.values() : sides;
        for (RelativeSide side : exposed) {
            directional.computeIfAbsent(side, s -> new ArrayList<>()).add(container);
        }
    }

    /** Everything for a null side; otherwise what the side (relative to the facing) exposes. */
    public List<TYPE> get(@Nullable Direction side) {
        if (side == null) {
            return Collections.unmodifiableList(all);
        }
        RelativeSide relative = RelativeSide.fromDirections(facingSupplier.get(), side);
        return Collections.unmodifiableList(directional.getOrDefault(relative, List.of()));
    }
}
