// Stand-in for Mekanism's mekanism.common.recipe.lookup.cache.IInputRecipeCache: a lookup from inputs to recipes, only the members this mod calls.
package mekanism.common.recipe.lookup.cache;

public interface IInputRecipeCache {

    /** Forgets everything looked up so far. */
    void clear();
}
