// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity: a hive holding up to three bees
// as saved entity data (no bee AI here).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bees only sit in the list here, unlike Minecraft's hive: no tick lets them out and no flower
 * position is saved.
 */
public class BeehiveBlockEntity extends BlockEntity {
    public static final int MAX_OCCUPANTS = 3;
    private final List<Occupant> occupants = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.BEEHIVE, pos, state);
    }

    protected BeehiveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getOccupantCount() {
        return occupants.size();
    }

    public boolean isEmpty() {
        return occupants.isEmpty();
    }

    public boolean isFull() {
        return occupants.size() >= MAX_OCCUPANTS;
    }

    /** Adds a bee when there is room. */
    public void storeBee(Occupant occupant) {
        if (!isFull()) {
            occupants.add(occupant);
            setChanged();
        }
    }

    public List<Occupant> getOccupants() {
        return List.copyOf(occupants);
    }

    /** Replaces the bees inside. */
    protected void setOccupants(List<Occupant> occupants) {
        this.occupants.clear();
        this.occupants.addAll(occupants);
        setChanged();
    }

    /** The bees go with the hive item. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(DataComponents.BEES, List.copyOf(occupants));
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        occupants.clear();
        occupants.addAll(input.getOrDefault(DataComponents.BEES, List.of()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        occupants.clear();
        if (tag.contains("bees")) {
            Occupant.LIST_CODEC.parse(NbtOps.INSTANCE, tag.get("bees")).ifSuccess(occupants::addAll);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("bees", Occupant.LIST_CODEC.encodeStart(NbtOps.INSTANCE, occupants).getOrThrow());
    }

    /** A bee inside the hive: its saved entity data and how long it has been inside. */
    public record Occupant(CustomData entityData, int ticksInHive, int minTicksInHive) {
        public static final Codec<Occupant> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                CustomData.CODEC.optionalFieldOf("entity_data", CustomData.EMPTY).forGetter(Occupant::entityData),
                Codec.INT.fieldOf("ticks_in_hive").forGetter(Occupant::ticksInHive),
                Codec.INT.fieldOf("min_ticks_in_hive").forGetter(Occupant::minTicksInHive))
                .apply(instance, Occupant::new));
        public static final Codec<List<Occupant>> LIST_CODEC = CODEC.listOf();
    }

    /** Why a bee leaves the hive. */
    public enum BeeReleaseStatus {
        HONEY_DELIVERED,
        BEE_RELEASED,
        EMERGENCY
    }
}
