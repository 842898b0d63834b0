// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager: the runtime's ingredient list, which can change while the game runs.
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    Collection<IIngredientType<?>> getRegisteredIngredientTypes();

    /** The ingredients of the type in the list now. */
    <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType);

    /** How ingredients of the type are named and identified. */
    <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType);

    <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);

    <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);
}
