/*
 * Lets an inventory report how much of a whole item stack it can take; executing defaults to
 * UNAVAILABLE.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import net.minecraft.world.item.ItemStack;

public interface WholeInventoryItemSimulation {
    int UNAVAILABLE = -1;

    int productivebeesgenesis$simulateWholeItemInsert(ItemStack stack);

    default int productivebeesgenesis$executeWholeItemInsert(ItemStack stack) {
        return UNAVAILABLE;
    }
}
