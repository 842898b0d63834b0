// Stand-in for Mekanism's mekanism.common.recipe.IMekanismRecipeTypeProvider: access to one Mekanism recipe type and its input cache, only the members this mod calls.
package mekanism.common.recipe;

import java.util.List;
import java.util.function.Predicate;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.common.recipe.lookup.cache.IInputRecipeCache;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IMekanismRecipeTypeProvider<INPUT extends RecipeInput, RECIPE extends MekanismRecipe<INPUT>, INPUT_CACHE extends IInputRecipeCache> {

    MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE> getRecipeType();

    default INPUT_CACHE getInputCache() {
        return getRecipeType().getInputCache();
    }

    /** The complete recipes of the type known to the level (none without a level). */
    default List<RecipeHolder<RECIPE>> getRecipes(@Nullable Level level) {
        return getRecipeType().getRecipes(level);
    }

    @Nullable
    default RECIPE findFirst(@Nullable Level level, Predicate<RECIPE> matchCriteria) {
        for (RecipeHolder<RECIPE> holder : getRecipes(level)) {
            if (matchCriteria.test(holder.value())) {
                return holder.value();
            }
        }
        return null;
    }

    default boolean contains(@Nullable Level level, Predicate<RECIPE> matchCriteria) {
        return findFirst(level, matchCriteria) != null;
    }
}
