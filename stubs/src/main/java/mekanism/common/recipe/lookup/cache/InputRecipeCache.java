// Stand-in for Mekanism's mekanism.common.recipe.lookup.cache.InputRecipeCache: input-to-recipe lookups by recipe shape, only the members this mod calls.
package mekanism.common.recipe.lookup.cache;

import java.util.function.Function;
import java.util.function.Predicate;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class InputRecipeCache {

    private InputRecipeCache() {
    }

    /** Recipes with a single item input. */
    public static class SingleItem<RECIPE extends MekanismRecipe<?> & Predicate<ItemStack>> implements IInputRecipeCache {

        private final MekanismRecipeType<?, RECIPE, ?> recipeType;
        private final Function<RECIPE, ItemStackIngredient> inputExtractor;

        public SingleItem(MekanismRecipeType<?, RECIPE, ?> recipeType, Function<RECIPE, ItemStackIngredient> inputExtractor) {
            this.recipeType = recipeType;
            this.inputExtractor = inputExtractor;
        }

        /** Whether some recipe takes this item (whatever the count). */
        public boolean containsInput(@Nullable Level level, ItemStack input) {
            if (input.isEmpty()) {
                return false;
            }
            for (RecipeHolder<RECIPE> holder : recipeType.getRecipes(level)) {
                if (inputExtractor.apply(holder.value()).testType(input)) {
                    return true;
                }
            }
            return false;
        }

        /** The first recipe the input fully matches (type and count), or null. */
        @Nullable
        public RECIPE findFirstRecipe(@Nullable Level level, ItemStack input) {
            if (input.isEmpty()) {
                return null;
            }
            for (RecipeHolder<RECIPE> holder : recipeType.getRecipes(level)) {
                if (holder.value().test(input)) {
                    return holder.value();
                }
            }
            return null;
        }

        /** The first recipe that takes the input's type, whatever its count, or null. */
        @Nullable
        public RECIPE findTypeBasedRecipe(@Nullable Level level, ItemStack input) {
            if (input.isEmpty()) {
                return null;
            }
            for (RecipeHolder<RECIPE> holder : recipeType.getRecipes(level)) {
                if (inputExtractor.apply(holder.value()).testType(input)) {
                    return holder.value();
                }
            }
            return null;
        }

        @Override
        public void clear() {
        }
    }
}
