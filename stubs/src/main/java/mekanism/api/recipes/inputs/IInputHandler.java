// Stand-in for Mekanism's mekanism.api.recipes.inputs.IInputHandler: how a cached recipe reads and uses one input, only the members this mod calls.
package mekanism.api.recipes.inputs;

import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.ingredients.InputIngredient;

public interface IInputHandler<INPUT> {

    /** What the input holds now. */
    INPUT getInput();

    /** The part of the input one operation of the ingredient uses (empty when it does not match). */
    INPUT getRecipeInput(InputIngredient<INPUT> ingredient);

    /** Uses {@code operations} times the recipe input. */
    void use(INPUT recipeInput, int operations);

    /** Limits the tracker to the operations the input can support, each using {@code usageMultiplier} times the recipe input. */
    void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, INPUT recipeInput, int usageMultiplier);

    default void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, INPUT recipeInput) {
        calculateOperationsCanSupport(tracker, recipeInput, 1);
    }
}
