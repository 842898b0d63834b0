/*
 * Produces the Myriad Creations bee's random output for a batch by asking the event handler for
 * random combs or comb blocks, then merging them with the normal stack-size rules. Both public
 * methods run through one builder, and it reuses a single scratch list, so one instance serves one
 * call at a time.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Myriad Creations bee's random output for an apiary batch: random combs (or comb blocks, four
 * per attempt, with the comb-block upgrade) of other bee types, merged into normal stacks.
 */
final class MyriadAggregatedStacksBuilder {
    private final List<ItemStack> scratch = new ArrayList<>();

    List<ItemStack> buildAggregatedCombBlocks(int attempts, Level level, Object cacheOwner) throws Exception {
        return build(attempts, level, cacheOwner, true);
    }

    List<ItemStack> buildAggregatedHoneycombs(int attempts, Level level, Object cacheOwner) throws Exception {
        return build(attempts, level, cacheOwner, false);
    }

    private List<ItemStack> build(int attempts, Level level, Object cacheOwner, boolean blocks) throws Exception {
        // Zero or negative attempts, or the feature turned off, give an empty immutable list
        // without touching the random source.
        if (attempts <= 0 || !MyriadCreationsEventHandler.isMyriadCreationsEnabled()) {
            return List.of();
        }
        scratch.clear();
        try {
            // multiplyExact throws ArithmeticException once attempts exceed 536,870,911, and that
            // exception is then wrapped below like any other runtime failure.
            scratch.addAll(blocks
                    ? MyriadCreationsEventHandler.getAggregatedRandomCombBlocks(Math.multiplyExact(attempts, 4), level.getRandom())
                    : MyriadCreationsEventHandler.getAggregatedRandomHoneycombs(attempts, level.getRandom()));
            return ItemStackMergeHelper.mergeStacks(scratch);
        } catch (RuntimeException error) {
            // A runtime failure is rethrown as a checked Exception that names the cache owner.
            throw new Exception("Myriad output failed for " + cacheOwner, error);
        } finally {
            // The scratch list is cleared even after a failure; the merged result does not share
            // it, since mergeStacks builds its output from copies.
            scratch.clear();
        }
    }
}
