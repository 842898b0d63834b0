// Stand-in for Mekanism's mekanism.common.recipe.lookup.monitor.RecipeCacheLookupMonitor: keeps one cache index's cached recipe and looks a recipe up again when the input changes, only the members this mod calls.
package mekanism.common.recipe.lookup.monitor;

import mekanism.api.IContentsListener;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class RecipeCacheLookupMonitor<RECIPE extends MekanismRecipe<?>> implements IContentsListener {

    protected final IRecipeLookupHandler<RECIPE> handler;
    protected final int cacheIndex;
    @Nullable
    protected CachedRecipe<RECIPE> cachedRecipe;
    /** Set when a lookup found nothing; cleared by a contents change, so the lookup is not repeated every tick. */
    protected boolean hasNoRecipe;

    public RecipeCacheLookupMonitor(IRecipeLookupHandler<RECIPE> handler, int cacheIndex) {
        this.handler = handler;
        this.cacheIndex = cacheIndex;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    @Nullable
    public CachedRecipe<RECIPE> getCachedRecipe() {
        return cachedRecipe;
    }

    /** The input may now match something else: look again next time. */
    public void onChange() {
        hasNoRecipe = false;
    }

    /** Clears a remembered "no recipe", e.g. after recipes were reloaded or a setting changed. */
    public void unpause() {
        hasNoRecipe = false;
    }

    /** Drops the cached recipe so the next update looks the recipe up again. */
    public void clearCachedRecipe() {
        if (cachedRecipe != null) {
            cachedRecipe = null;
            handler.onCachedRecipeChanged(null, cacheIndex);
        }
        hasNoRecipe = false;
    }

    /** Makes sure the cached recipe fits the current input (looking one up when needed). */
    public void updateCachedRecipe() {
        if (cachedRecipe != null && cachedRecipe.isInputValid()) {
            return;
        }
        if (cachedRecipe == null && hasNoRecipe) {
            return;
        }
        RECIPE recipe = handler.getRecipe(cacheIndex);
        CachedRecipe<RECIPE> newCached = null;
        if (recipe == null) {
            hasNoRecipe = true;
        } else {
            newCached = handler.createNewCachedRecipe(recipe, cacheIndex);
            if (newCached != null) {
                newCached.loadSavedOperatingTicks(handler.getSavedOperatingTicks(cacheIndex));
            }
        }
        if (newCached != cachedRecipe) {
            cachedRecipe = newCached;
            handler.onCachedRecipeChanged(newCached, cacheIndex);
        }
    }

    /** Updates and runs the cached recipe for one tick; returns whether a recipe ran. */
    public boolean updateAndProcess() {
        Level level = handler.getLevel();
        if (level == null || level.isClientSide()) {
            return false;
        }
        updateCachedRecipe();
        if (cachedRecipe != null) {
            cachedRecipe.process();
            return true;
        }
        return false;
    }

    @Override
    public void onContentsChanged() {
        handler.onContentsChanged();
        onChange();
    }
}
