// Stand-in for Mekanism's mekanism.api.recipes.outputs.OutputHelper: output handlers over machine slots, only the members this mod calls.
package mekanism.api.recipes.outputs;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;

import net.minecraft.world.item.ItemStack;

public final class OutputHelper {

    private OutputHelper() {
    }

    /** An output handler inserting into the slot. */
    public static IOutputHandler<ItemStack> getOutputHandler(IInventorySlot slot, CachedRecipe.OperationTracker.RecipeError notEnoughSpaceError) {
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
                int operations = operationsRoomFor(slot, toOutput);
                if (operations == 0) {
                    tracker.addError(notEnoughSpaceError);
                }
                tracker.updateOperations(operations);
            }
        };
    }

    /** How many times {@code toOutput} fits into the slot (Integer.MAX_VALUE for an empty output). */
    public static int operationsRoomFor(IInventorySlot slot, ItemStack toOutput) {
        if (toOutput.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        ItemStack current = slot.getStack();
        int room;
        if (current.isEmpty()) {
            room = slot.isItemValid(toOutput) ? slot.getLimit(toOutput) : 0;
        } else if (ItemStack.isSameItemSameComponents(current, toOutput)) {
            room = Math.max(0, slot.getLimit(current) - current.getCount());
        } else {
            room = 0;
        }
        return room / toOutput.getCount();
    }
}
