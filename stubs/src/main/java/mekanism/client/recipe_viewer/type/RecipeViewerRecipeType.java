// Stand-in for Mekanism's mekanism.client.recipe_viewer.type.RecipeViewerRecipeType: the recipe-viewer categories of Mekanism's machines, only the one this mod names.
package mekanism.client.recipe_viewer.type;

import mekanism.api.recipes.ItemStackToItemStackRecipe;

public final class RecipeViewerRecipeType<RECIPE> implements IRecipeViewerRecipeType<RECIPE> {
    /** The smelting category (furnace recipes seen through Mekanism's item-to-item recipe form). */
    public static final RecipeViewerRecipeType<ItemStackToItemStackRecipe> SMELTING = new RecipeViewerRecipeType<>();

    private RecipeViewerRecipeType() {}
}
