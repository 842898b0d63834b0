package com.jalvinex.productivebeesgenesis.apiary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Merges stacks of the same item and components. Normal stacks respect the item's stack size;
 * "bulk" stacks, which the apiary uses for generated output, hold up to Integer.MAX_VALUE items.
 */
public final class ItemStackMergeHelper {
    private ItemStackMergeHelper() {
    }

    /**
     * Folds equal items into as few stacks as their stack size allows, keeping the order in which
     * each item first appears. Empty stacks are dropped; the input stacks are not changed.
     */
    public static List<ItemStack> mergeStacks(List<ItemStack> stacks) {
        List<ItemStack> merged = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            int remaining = stack.getCount();
            int limit = Math.max(1, stack.getMaxStackSize());
            for (ItemStack target : merged) {
                if (remaining == 0) {
                    break;
                }
                if (target.getCount() < limit && ItemStack.isSameItemSameComponents(target, stack)) {
                    int moved = Math.min(remaining, limit - target.getCount());
                    target.grow(moved);
                    remaining -= moved;
                }
            }
            while (remaining > 0) {
                int part = Math.min(remaining, limit);
                merged.add(stack.copyWithCount(part));
                remaining -= part;
            }
        }
        return merged;
    }

    /** Bulk stacks needed for an amount: 0 for none, else one per Integer.MAX_VALUE items. */
    static long bulkStackCount(long amount) {
        if (amount <= 0L) {
            return 0L;
        }
        return (amount - 1L) / Integer.MAX_VALUE + 1L;
    }

    /** Appends {@code amount} of the template as bulk stacks. */
    static void addBulk(List<ItemStack> out, ItemStack template, long amount) {
        while (amount > 0L && !template.isEmpty()) {
            int part = (int) Math.min(amount, Integer.MAX_VALUE);
            out.add(template.copyWithCount(part));
            amount -= part;
        }
    }

    /**
     * Folds equal items into bulk stacks in first-appearance order; empty stacks are dropped and
     * the input stacks are left unchanged.
     */
    static List<ItemStack> mergeBulk(List<ItemStack> stacks) {
        List<ItemStack> merged = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            long remaining = stack.getCount();
            for (ItemStack target : merged) {
                if (remaining == 0L) {
                    break;
                }
                if (target.getCount() < Integer.MAX_VALUE && ItemStack.isSameItemSameComponents(target, stack)) {
                    int moved = (int) Math.min(remaining, (long) Integer.MAX_VALUE - target.getCount());
                    target.grow(moved);
                    remaining -= moved;
                }
            }
            addBulk(merged, stack, remaining);
        }
        return merged;
    }
}
