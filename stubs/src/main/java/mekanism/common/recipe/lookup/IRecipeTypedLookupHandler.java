// Stand-in for Mekanism's mekanism.common.recipe.lookup.IRecipeTypedLookupHandler: a recipe lookup handler bound to one recipe type, only the members this mod calls.
package mekanism.common.recipe.lookup;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.lookup.cache.IInputRecipeCache;

public interface IRecipeTypedLookupHandler<RECIPE extends MekanismRecipe<?>, INPUT_CACHE extends IInputRecipeCache>
        extends IRecipeLookupHandler<RECIPE> {

    IMekanismRecipeTypeProvider<?, RECIPE, INPUT_CACHE> getRecipeType();
}
