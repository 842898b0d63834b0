/*
 * Filters the active slots of a feeder inventory by block or item tags, then returns all distinct
 * matches, one random match, or whether any match exists. The block methods accept a slot only
 * when its item is a BlockItem whose block's default state has the include tag and, if an
 * excumbentIncludeTag is given, lacks that tag. The item methods test the slot's stack against an
 * item tag directly. The helpers keep no state, and random picks draw from ThreadLocalRandom.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

final class FeederTagSampler {
    private FeederTagSampler() {
    }

    /**
     * Returns one single-count stack per distinct matching block, in first-seen slot order; the
     * LinkedHashSet collapses duplicates, so two slots of the same block yield one stack. If
     * nothing matches, the list is empty.
     */
    static List<ItemStack> allBlocks(List<FeederInventorySlot> inventory, TagKey<Block> includeTag, @Nullable TagKey<Block> excumbentIncludeTag) {
        LinkedHashSet<Block> blocks = new LinkedHashSet<>();
        for (FeederInventorySlot slot : inventory) {
            if (!slot.isActive() || !(slot.getStack().getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            Block block = blockItem.getBlock();
            // Tags are tested on the default state only, so a tag carried by some other state of
            // the block is not seen here.
            if (!block.defaultBlockState().is(includeTag)) {
                continue;
            }
            if (excumbentIncludeTag != null && block.defaultBlockState().is(excumbentIncludeTag)) {
                continue;
            }
            blocks.add(block);
        }

        List<ItemStack> values = new ArrayList<>(blocks.size());
        for (Block block : blocks) {
            values.add(new ItemStack(block));
        }
        return values;
    }

    /**
     * Works like allBlocks but uses an item tag. Each result is built fresh from the Item, so the
     * slot stack's count and data are not carried over.
     */
    static List<ItemStack> allItems(List<FeederInventorySlot> inventory, TagKey<Item> includeTag) {
        LinkedHashSet<Item> items = new LinkedHashSet<>();
        for (FeederInventorySlot slot : inventory) {
            if (!slot.isActive() || !slot.getStack().is(includeTag)) {
                continue;
            }
            items.add(slot.getStack().getItem());
        }

        List<ItemStack> values = new ArrayList<>(items.size());
        for (Item item : items) {
            values.add(new ItemStack(item));
        }
        return values;
    }

    /**
     * Passes null, so only includeTag filters.
     */
    static ItemStack randomBlock(List<FeederInventorySlot> inventory, TagKey<Block> includeTag) {
        return randomBlock(inventory, includeTag, null);
    }

    /**
     * Picks uniformly among matching slots in one pass without building a list. A block held in
     * two slots is twice as likely to be picked as a block held in one slot.
     */
    static ItemStack randomBlock(List<FeederInventorySlot> inventory, TagKey<Block> includeTag, @Nullable TagKey<Block> excumbentIncludeTag) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Block selected = null;
        int matches = 0;

        for (int i = 0; i < inventory.size(); i++) {
            FeederInventorySlot slot = inventory.get(i);
            if (!slot.isActive() || !(slot.getStack().getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            Block block = blockItem.getBlock();
            if (!block.defaultBlockState().is(includeTag)) {
                continue;
            }
            if (excumbentIncludeTag != null && block.defaultBlockState().is(excumbentIncludeTag)) {
                continue;
            }

            // Reservoir sampling: each match replaces the pick with probability 1/matches.
            matches++;
            // nextInt(1) is always 0, so the first match is always taken. With three matches the
            // third wins with chance 1/3, and the first survives with chance 1/2 × 2/3 = 1/3.
            if (random.nextInt(matches) == 0) {
                selected = block;
            }
        }

        // Returns EMPTY when no slot matched, otherwise a new single-count stack of the block.
        return selected == null ? ItemStack.EMPTY : new ItemStack(selected);
    }

    /**
     * Applies the same filter as randomBlock but returns at the first match.
     */
    static boolean containsBlock(List<FeederInventorySlot> inventory, TagKey<Block> includeTag, @Nullable TagKey<Block> excumbentIncludeTag) {
        for (int i = 0; i < inventory.size(); i++) {
            FeederInventorySlot slot = inventory.get(i);
            if (!slot.isActive() || !(slot.getStack().getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            Block block = blockItem.getBlock();
            if (!block.defaultBlockState().is(includeTag)) {
                continue;
            }
            if (excumbentIncludeTag != null && block.defaultBlockState().is(excumbentIncludeTag)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike randomBlock, this keeps the slot's actual stack, so its count and data come along.
     */
    static ItemStack randomItem(List<FeederInventorySlot> inventory, TagKey<Item> includeTag) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        ItemStack selected = ItemStack.EMPTY;
        int matches = 0;

        for (int i = 0; i < inventory.size(); i++) {
            FeederInventorySlot slot = inventory.get(i);
            if (!slot.isActive()) {
                continue;
            }

            ItemStack stack = slot.getStack();
            if (!stack.is(includeTag)) {
                continue;
            }

            // Reservoir sampling: each match replaces the pick with probability 1/matches.
            matches++;
            if (random.nextInt(matches) == 0) {
                selected = stack;
            }
        }

        // Hands back a copy, so changes made by the caller do not reach the stack held in the
        // slot.
        return selected.isEmpty() ? ItemStack.EMPTY : selected.copy();
    }

    /**
     * Item-tag counterpart of containsBlock, with no exclusion tag.
     */
    static boolean containsItem(List<FeederInventorySlot> inventory, TagKey<Item> includeTag) {
        for (int i = 0; i < inventory.size(); i++) {
            FeederInventorySlot slot = inventory.get(i);
            if (slot.isActive() && slot.getStack().is(includeTag)) {
                return true;
            }
        }
        return false;
    }
}
