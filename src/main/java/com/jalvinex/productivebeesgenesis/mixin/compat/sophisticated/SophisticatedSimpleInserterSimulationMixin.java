/*
 * Gives every Sophisticated Core simple inserter a whole-inventory insert by passing a copy of the
 * stack to its slotless insertItem, simulated or executed. It reports how much
 * ItemPushHelper.accepted finds was taken.
 */
package com.jalvinex.productivebeesgenesis.mixin.compat.sophisticated;

import com.jalvinex.productivebeesgenesis.logistics.ItemPushHelper;
import com.jalvinex.productivebeesgenesis.logistics.WholeInventoryItemSimulation;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.inventory.IItemHandlerSimpleInserter", remap = false)
public interface SophisticatedSimpleInserterSimulationMixin extends WholeInventoryItemSimulation {
	@Shadow(remap = false)
	ItemStack insertItem(ItemStack stack, boolean simulate);

	/**
	 * The inserter gets a copy, never the caller's stack, and the original is what accepted
	 * compares the remainder against.
	 */
	@Override default int productivebeesgenesis$simulateWholeItemInsert(ItemStack stack) { return ItemPushHelper.accepted(stack, insertItem(stack.copy(), true)); }
	@Override default int productivebeesgenesis$executeWholeItemInsert(ItemStack stack) { return ItemPushHelper.accepted(stack, insertItem(stack.copy(), false)); }
}
