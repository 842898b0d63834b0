// Stand-in for Mekanism's mekanism.common.recipe.lookup.ISingleRecipeLookupHandler: a lookup handler for recipes with one input, only the members this mod calls.
package mekanism.common.recipe.lookup;

import java.util.function.Predicate;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.common.recipe.lookup.cache.IInputRecipeCache;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ISingleRecipeLookupHandler<INPUT, RECIPE extends MekanismRecipe<?> & Predicate<INPUT>, INPUT_CACHE extends IInputRecipeCache>
        extends IRecipeTypedLookupHandler<RECIPE, INPUT_CACHE> {

    /** The first recipe the handler's current input matches, or null. */
    @Nullable
    RECIPE findFirstRecipe(INPUT input);

    @Nullable
    default RECIPE findFirstRecipe(IInputHandler<INPUT> inputHandler) {
        return findFirstRecipe(inputHandler.getInput());
    }

    interface ItemRecipeLookupHandler<RECIPE extends MekanismRecipe<?> & Predicate<ItemStack>>
            extends ISingleRecipeLookupHandler<ItemStack, RECIPE, InputRecipeCache.SingleItem<RECIPE>> {

        @Nullable
        @Override
        default RECIPE findFirstRecipe(ItemStack input) {
            return getRecipeType().getInputCache().findFirstRecipe(getLevel(), input);
        }
    }
}
