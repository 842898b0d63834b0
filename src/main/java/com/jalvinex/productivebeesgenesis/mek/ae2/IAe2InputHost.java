package com.jalvinex.productivebeesgenesis.mek.ae2;

import net.minecraft.world.level.block.entity.BlockEntity;

/** An AE2 output host that also pulls its input lanes' items from its ME network. */
public interface IAe2InputHost extends IAe2OutputHostBase {
    /** Input state (pending items, transfers, filters) changed and must be saved. */
    default void productivebeesgenesis$markAe2StateChanged() {
        if (this instanceof BlockEntity blockEntity) {
            blockEntity.setChanged();
        }
    }
}
