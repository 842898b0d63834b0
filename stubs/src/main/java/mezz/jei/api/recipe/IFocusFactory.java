// Stand-in for JEI's mezz.jei.api.recipe.IFocusFactory: makes the focuses JEI's recipe screen looks up, only the members this mod calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
