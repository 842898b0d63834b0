/*
 * Turns stacks of honeycomb items into stacks of the matching comb blocks while keeping each
 * stack's count. Both list methods skip empty stacks and pass every other stack through
 * convertStack. One fills a new list and the other rewrites the given list in place, then trims
 * it. A stack that matches no case comes back as the same object.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import cy.jdkdigital.productivebees.common.item.Honeycomb;
import cy.jdkdigital.productivebees.init.ModBlocks;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class CombBlockConverter {
    public List<ItemStack> convertCombsToBlocks(List<ItemStack> source) {
        List<ItemStack> converted = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            if (stack.isEmpty()) {
                continue;
            }
            converted.add(convertStack(stack));
        }
        return converted;
    }

    // Converts and compacts the list, dropping empty stacks.
    List<ItemStack> convertCombsToBlocksInPlace(List<ItemStack> target) {
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < target.size(); readIndex++) {
            ItemStack stack = target.get(readIndex);
            if (stack.isEmpty()) {
                continue;
            }
            // writeIndex never passes readIndex, so this only overwrites slots already read. For
            // example, [comb, empty, honeycomb] writes slots 0 and 1, and slot 2 is then cleared
            // below.
            target.set(writeIndex++, convertStack(stack));
        }
        if (writeIndex < target.size()) {
            // The list must allow set and subList clearing, so an unmodifiable list throws here or
            // at the set above.
            target.subList(writeIndex, target.size()).clear();
        }
        return target;
    }

    private ItemStack convertStack(ItemStack stack) {
        // Honeycomb instances are checked first and carry their BEE_TYPE component onto the
        // configurable comb block.
        if (stack.getItem() instanceof Honeycomb) {
            ItemStack combBlock = new ItemStack(ModItems.CONFIGURABLE_COMB_BLOCK.get(), stack.getCount());
            combBlock.set(ModDataComponents.BEE_TYPE, stack.get(ModDataComponents.BEE_TYPE));
            return combBlock;
        }
        if (stack.is(Items.HONEYCOMB)) {
            return new ItemStack(Blocks.HONEYCOMB_BLOCK, stack.getCount());
        }
        if (stack.is(ModItems.HONEYCOMB_GHOSTLY.get())) {
            return new ItemStack(ModBlocks.COMB_GHOSTLY.get(), stack.getCount());
        }
        if (stack.is(ModItems.HONEYCOMB_MILKY.get())) {
            return new ItemStack(ModBlocks.COMB_MILKY.get(), stack.getCount());
        }
        if (stack.is(ModItems.HONEYCOMB_POWDERY.get())) {
            return new ItemStack(ModBlocks.COMB_POWDERY.get(), stack.getCount());
        }
        // This is the input instance itself, so the result list and the source share this stack.
        return stack;
    }
}
