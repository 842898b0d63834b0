/*
 * Declares an epoch-checked source of deferred item output owned by a block entity, whose
 * per-group amounts callers claim, debit, then finish or cancel.
 */
package com.jalvinex.productivebeesgenesis.mek;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface DeferredItemOutput {
    BlockEntity owner();

    long epoch();

    boolean available(long epoch);

    boolean claim(long epoch);

    int groupCount();

    ItemStack template(int group);

    long amount(int group);

    void debit(int group, long amount);

    void finish(long epoch);

    void cancel(long epoch);
}
