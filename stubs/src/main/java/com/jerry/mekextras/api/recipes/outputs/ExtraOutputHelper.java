// Stand-in for Mekanism Extras' com.jerry.mekextras.api.recipes.outputs.ExtraOutputHelper: output handlers for Extras factories, only the members this mod calls.
package com.jerry.mekextras.api.recipes.outputs;

import java.util.function.IntSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.api.recipes.outputs.OutputHelper;

import net.minecraft.world.item.ItemStack;

public final class ExtraOutputHelper {

    private ExtraOutputHelper() {
    }

    /**
     * An output handler inserting into the slot. Fast Extras factories run several operations in
     * one tick, and their outputs land in the slot together: {@code maxOperationsPerTick} caps the
     * operations the handler lets one tick run (at least one), on top of what fits.
     */
    public static IOutputHandler<ItemStack> getOutputHandler(IInventorySlot slot, CachedRecipe.OperationTracker.RecipeError notEnoughSpaceError,
            IntSupplier maxOperationsPerTick) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(ItemStack toOutput, int operations) {
                if (operations > 0 && !toOutput.isEmpty()) {
                    slot.insertItem(toOutput.copyWithCount(Math.multiplyExact(toOutput.getCount(), operations)), Action.EXECUTE,
                            AutomationType.INTERNAL);
                }
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, ItemStack toOutput) {
                int operations = OutputHelper.operationsRoomFor(slot, toOutput);
                if (operations == 0) {
                    tracker.addError(notEnoughSpaceError);
                }
                tracker.updateOperations(Math.min(operations, Math.max(1, maxOperationsPerTick.getAsInt())));
            }
        };
    }
}
