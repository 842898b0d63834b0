// Stand-in for Mekanism's mekanism.common.recipe.lookup.IRecipeLookupHandler: a machine that finds recipes for its cache indices (processes), only the members this mod calls.
package mekanism.common.recipe.lookup;

import mekanism.api.IContentsListener;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IRecipeLookupHandler<RECIPE extends MekanismRecipe<?>> extends IContentsListener {

    @Nullable
    Level getLevel();

    /** The recipe the cache index's current input calls for, or null. */
    @Nullable
    RECIPE getRecipe(int cacheIndex);

    CachedRecipe<RECIPE> createNewCachedRecipe(RECIPE recipe, int cacheIndex);

    /** The progress saved for the cache index, handed to a newly made cached recipe. */
    default int getSavedOperatingTicks(int cacheIndex) {
        return 0;
    }

    /** The cached recipe of the index changed (null: no recipe now). */
    default void onCachedRecipeChanged(@Nullable CachedRecipe<RECIPE> cachedRecipe, int cacheIndex) {
    }
}
