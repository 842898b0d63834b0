// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: an immutable NBT compound kept as an item component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Holds its own copy; {@link #copyTag()} hands out copies, so the held compound never changes. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, data -> data.tag);
    /** The same, for data that must name the type of the entity or block entity it holds ("id"). */
    public static final Codec<CustomData> CODEC_WITH_ID = CODEC.validate(data -> data.tag.contains("id")
            ? DataResult.success(data) : DataResult.error(() -> "Missing id for entity in: " + data));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** The held compound itself; the caller must not change it. */
    @Deprecated
    public CompoundTag getUnsafe() {
        return tag;
    }

    /**
     * Merges the held compound over the block entity's own data and loads the result when that
     * changed anything; a load that throws puts the old data back. True when the data changed.
     */
    public boolean loadInto(BlockEntity blockEntity, HolderLookup.Provider registries) {
        CompoundTag current = blockEntity.saveCustomOnly(registries);
        CompoundTag before = current.copy();
        current.merge(tag);
        if (current.equals(before)) return false;
        try {
            blockEntity.loadCustomOnly(current, registries);
            blockEntity.setChanged();
            return true;
        } catch (RuntimeException e) {
            blockEntity.loadCustomOnly(before, registries);
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && tag.equals(other.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
