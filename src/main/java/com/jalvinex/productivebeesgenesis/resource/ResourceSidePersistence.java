/*
 * Writes and reads the native output side configuration of Mekanism apiary and centrifuge block
 * entities as one entry in a compound tag. Every other block entity is skipped in both directions.
 * Writing adds the entry only when a host already exists. Reading hands the stored entry to the
 * block entity's host data.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceSidePersistence {
    public static final String KEY = "pbg_native_output";

    private ResourceSidePersistence() {
    }

    public static boolean machine(BlockEntity blockEntity) {
        return blockEntity instanceof TileEntityMekApiary
                || ResourceHiveHost.isMekCentrifuge(blockEntity);
    }

    public static void write(BlockEntity blockEntity, CompoundTag tag) {
        if (!machine(blockEntity)) {
            return;
        }
        // When no host exists, the tag gets no entry.
        ResourceHiveHost host = ResourceHiveHost.existing(blockEntity);
        if (host != null) {
            tag.put(KEY, host.nativeConfigData());
        }
    }

    public static void read(BlockEntity blockEntity, CompoundTag tag) {
        // When the key is missing, the current configuration is left as it is.
        if (!machine(blockEntity) || !tag.contains(KEY)) {
            return;
        }
        blockEntity.getData(ResourceHiveHost.TYPE).readNativeConfig(
                blockEntity,
                tag.get(KEY)
        );
    }
}
