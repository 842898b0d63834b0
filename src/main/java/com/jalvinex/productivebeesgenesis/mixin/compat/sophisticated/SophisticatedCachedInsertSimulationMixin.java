/*
 * Lets Sophisticated Core's cached failed-insert handler take part in whole-inventory item
 * inserts. A simulation goes straight to the wrapped handler if it supports the interface. An
 * execution marks the stack as the pending request and runs the handler's own insertItem on slot
 * 0. The delegate call inside that method is intercepted and, for that exact stack, rerouted to
 * the delegate's whole-inventory insert. The result is the accepted count, or -1 when no whole
 * insert was possible.
 */
package com.jalvinex.productivebeesgenesis.mixin.compat.sophisticated;

import com.jalvinex.productivebeesgenesis.logistics.ItemPushHelper;
import com.jalvinex.productivebeesgenesis.logistics.WholeInventoryItemSimulation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler", remap = false)
public abstract class SophisticatedCachedInsertSimulationMixin implements WholeInventoryItemSimulation {
	@Shadow(remap = false) @Final private Supplier<IItemHandler> wrappedHandlerGetter;
	@Shadow(remap = false) public abstract ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
	@Unique private ItemStack productivebeesgenesis$wholeInsertRequest;
	@Unique private boolean productivebeesgenesis$wholeInsertUnavailable;
	/**
	 * getClass() gives the runtime class, so subclasses fail the name check and report -1. Only
	 * the exact target class takes part.
	 */
	@Override public int productivebeesgenesis$simulateWholeItemInsert(ItemStack stack) { if (!getClass().getName().equals("net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler")) return -1; IItemHandler wrapped = wrappedHandlerGetter.get(); return wrapped instanceof WholeInventoryItemSimulation simulation ? simulation.productivebeesgenesis$simulateWholeItemInsert(stack) : -1; }

	@Override public int productivebeesgenesis$executeWholeItemInsert(ItemStack stack) {
		if (!getClass().getName().equals("net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler")) return -1;
		// The wrapped call compares this field by identity, so only this stack's pass-through is
		// redirected.
		productivebeesgenesis$wholeInsertRequest = stack;
		productivebeesgenesis$wholeInsertUnavailable = false;
		try {
			ItemStack remainder = insertItem(0, stack, false);
			return productivebeesgenesis$wholeInsertUnavailable ? -1 : ItemPushHelper.accepted(stack, remainder);
		} finally {
			productivebeesgenesis$wholeInsertRequest = null;
			productivebeesgenesis$wholeInsertUnavailable = false;
		}
	}

	@WrapOperation(method = "insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;", at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/items/IItemHandlerModifiable;insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;"), remap = false)
	private ItemStack productivebeesgenesis$insertWholeThroughCurrentDelegate(IItemHandlerModifiable delegate, int slot, ItemStack stack, boolean simulate, Operation<ItemStack> original) {
		// Simulated calls and every other stack go through unchanged.
		if (simulate || stack != productivebeesgenesis$wholeInsertRequest) return original.call(delegate, slot, stack, simulate);
		if (delegate instanceof WholeInventoryItemSimulation simulation) {
			int inserted = simulation.productivebeesgenesis$executeWholeItemInsert(stack);
			if (inserted != -1) {
				// A receipt outside 0 to count is rejected. Otherwise, for example, a count of 10
				// with 4 inserted returns a copy holding 6.
				if (inserted < 0 || inserted > stack.getCount()) throw new IllegalStateException("Invalid whole-inventory insert receipt");
				return inserted == 0 ? stack : stack.copyWithCount(stack.getCount() - inserted);
			}
		}
		// Marks the request unavailable and returns a full copy, so nothing counts as inserted and
		// the execute method reports -1.
		productivebeesgenesis$wholeInsertUnavailable = true;
		return stack.copy();
	}
}
