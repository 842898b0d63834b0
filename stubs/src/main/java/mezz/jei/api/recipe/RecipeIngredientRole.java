// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole: what a recipe slot's ingredient is to the recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
