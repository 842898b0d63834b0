// Stand-in for JEI's mezz.jei.api.recipe.IRecipeManager: the runtime's recipes, which can be looked up, added, hidden and shown again.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.List;

public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes);

    <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes);
}
