// Stand-in for Mekanism's mekanism.api.recipes.inputs.InputHelper: input handlers over machine slots, only the members this mod calls.
package mekanism.api.recipes.inputs;

import mekanism.api.Action;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.ingredients.InputIngredient;

import net.minecraft.world.item.ItemStack;

public final class InputHelper {

    private InputHelper() {
    }

    /** An input handler reading from and shrinking the slot. */
    public static IInputHandler<ItemStack> getInputHandler(IInventorySlot slot, CachedRecipe.OperationTracker.RecipeError notEnoughError) {
        return new IInputHandler<>() {
            @Override
            public ItemStack getInput() {
                return slot.getStack();
            }

            @Override
            public ItemStack getRecipeInput(InputIngredient<ItemStack> ingredient) {
                // The matching kind with the amount one operation needs, even when the slot holds
                // less (the operation count then reports the shortage).
                ItemStack input = getInput();
                if (input.isEmpty() || !ingredient.testType(input)) {
                    return ItemStack.EMPTY;
                }
                return input.copyWithCount((int) Math.min(Integer.MAX_VALUE, ingredient.getNeededAmount(input)));
            }

            @Override
            public void use(ItemStack recipeInput, int operations) {
                if (operations > 0 && !recipeInput.isEmpty()) {
                    slot.shrinkStack(Math.multiplyExact(recipeInput.getCount(), operations), Action.EXECUTE);
                }
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, ItemStack recipeInput, int usageMultiplier) {
                if (!tracker.shouldContinueChecking() || usageMultiplier <= 0) {
                    return;
                }
                if (recipeInput.isEmpty()) {
                    tracker.mismatchedRecipe();
                    return;
                }
                ItemStack input = getInput();
                int operations = input.isEmpty() || !ItemStack.isSameItemSameComponents(input, recipeInput) ? 0
                        : input.getCount() / (recipeInput.getCount() * usageMultiplier);
                if (operations == 0) {
                    tracker.addError(notEnoughError);
                }
                tracker.updateOperations(operations);
            }
        };
    }
}
