// Stand-in for Mekanism's mekanism.common.capabilities.holder.ConfigHolder: containers a machine exposes per side as its side configuration says, only the members this mod calls.
package mekanism.common.capabilities.holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import mekanism.api.RelativeSide;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.slot.ISlotInfo;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class ConfigHolder<TYPE> {

    private final ISideConfiguration configurable;
    private final TransmissionType type;
    private final Function<ISlotInfo, List<? extends TYPE>> contents;
    private final List<TYPE> all = new ArrayList<>();

    public ConfigHolder(ISideConfiguration configurable, TransmissionType type, Function<ISlotInfo, List<? extends TYPE>> contents) {
        this.configurable = configurable;
        this.type = type;
        this.contents = contents;
    }

    public void add(TYPE container) {
        all.add(container);
    }

    /**
     * Everything for a null side (or while the machine has no configuration for the type);
     * otherwise what the side's configured data type exposes.
     */
    public List<TYPE> get(@Nullable Direction side) {
        if (side == null) {
            return Collections.unmodifiableList(all);
        }
        TileComponentConfig config = configurable.getConfig();
        ConfigInfo info = config == null ? null : config.getConfig(type);
        if (info == null) {
            return Collections.unmodifiableList(all);
        }
        ISlotInfo slotInfo = info.getSlotInfo(RelativeSide.fromDirections(configurable.getDirection(), side));
        if (slotInfo == null || !slotInfo.isEnabled()) {
            return List.of();
        }
        List<? extends TYPE> exposed = contents.apply(slotInfo);
        return exposed == null ? List.of() : Collections.unmodifiableList(exposed);
    }
}
