// Stand-in for Mekanism's mekanism.api.recipes.cache.OneInputCachedRecipe: a cached recipe with one input and one output, only the members this mod calls.
package mekanism.api.recipes.cache;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.ingredients.InputIngredient;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class OneInputCachedRecipe<INPUT, OUTPUT, RECIPE extends MekanismRecipe<?>> extends CachedRecipe<RECIPE> {

    private final IInputHandler<INPUT> inputHandler;
    private final IOutputHandler<OUTPUT> outputHandler;
    private final Supplier<? extends InputIngredient<INPUT>> inputSupplier;
    private final Function<INPUT, OUTPUT> outputGetter;
    private final Predicate<INPUT> inputEmptyCheck;
    private final Predicate<OUTPUT> outputEmptyCheck;
    @Nullable
    private INPUT recipeInput;
    @Nullable
    private OUTPUT output;

    protected OneInputCachedRecipe(RECIPE recipe, BooleanSupplier recheckAllErrors, IInputHandler<INPUT> inputHandler,
            IOutputHandler<OUTPUT> outputHandler, Supplier<? extends InputIngredient<INPUT>> inputSupplier,
            Function<INPUT, OUTPUT> outputGetter, Predicate<INPUT> inputEmptyCheck, Predicate<OUTPUT> outputEmptyCheck) {
        super(recipe, recheckAllErrors);
        this.inputHandler = inputHandler;
        this.outputHandler = outputHandler;
        this.inputSupplier = inputSupplier;
        this.outputGetter = outputGetter;
        this.inputEmptyCheck = inputEmptyCheck;
        this.outputEmptyCheck = outputEmptyCheck;
    }

    /** The cached recipe of an item-to-item machine (smelter, crusher, factories). */
    public static OneInputCachedRecipe<ItemStack, ItemStack, ItemStackToItemStackRecipe> itemToItem(ItemStackToItemStackRecipe recipe,
            BooleanSupplier recheckAllErrors, IInputHandler<ItemStack> inputHandler, IOutputHandler<ItemStack> outputHandler) {
        return new OneInputCachedRecipe<>(recipe, recheckAllErrors, inputHandler, outputHandler, recipe::getInput, recipe::getOutput,
                ItemStack::isEmpty, ItemStack::isEmpty);
    }

    @Override
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        super.calculateOperationsThisTick(tracker);
        if (!tracker.shouldContinueChecking()) {
            return;
        }
        recipeInput = inputHandler.getRecipeInput(inputSupplier.get());
        if (recipeInput == null || inputEmptyCheck.test(recipeInput)) {
            // The input no longer fits the recipe.
            tracker.mismatchedRecipe();
            return;
        }
        inputHandler.calculateOperationsCanSupport(tracker, recipeInput);
        if (!tracker.shouldContinueChecking()) {
            return;
        }
        output = outputGetter.apply(recipeInput);
        outputHandler.calculateOperationsCanSupport(tracker, output);
    }

    @Override
    public boolean isInputValid() {
        INPUT input = inputHandler.getInput();
        return !inputEmptyCheck.test(input) && inputSupplier.get().test(input);
    }

    @Override
    protected void finishProcessing(int operations) {
        if (recipeInput != null && output != null && !inputEmptyCheck.test(recipeInput) && !outputEmptyCheck.test(output)) {
            inputHandler.use(recipeInput, operations);
            outputHandler.handleOutput(output, operations);
        }
    }

    @Override
    protected void resetCache() {
        recipeInput = null;
        output = null;
    }
}
