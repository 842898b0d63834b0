// Stand-in for Mekanism's mekanism.api.recipes.ItemStackToItemStackRecipe: a machine recipe turning one item input into one item output, only the members this mod calls.
package mekanism.api.recipes;

import java.util.List;
import java.util.function.Predicate;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public abstract class ItemStackToItemStackRecipe extends MekanismRecipe<SingleRecipeInput> implements Predicate<ItemStack> {

    public abstract ItemStackIngredient getInput();

    /** The output for the given input (the input is a matching instance, see the ingredient). */
    public abstract ItemStack getOutput(ItemStack input);

    /** The outputs the recipe can make, for display. */
    public abstract List<ItemStack> getOutputDefinition();

    @Override
    public boolean test(ItemStack stack) {
        return getInput().test(stack);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return !isIncomplete() && test(input.item());
    }

    @Override
    public boolean isIncomplete() {
        return getInput().hasNoMatchingInstances();
    }
}
