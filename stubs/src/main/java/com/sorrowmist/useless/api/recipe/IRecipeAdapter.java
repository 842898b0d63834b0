// Stand-in for Useless Mod's com.sorrowmist.useless.api.recipe.IRecipeAdapter: turns another mod's recipes into advanced alloy furnace recipes, only the members this mod calls.
package com.sorrowmist.useless.api.recipe;

import appeng.api.stacks.AEKey;
import com.sorrowmist.useless.content.recipe.AdvancedAlloyFurnaceRecipe;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IRecipeAdapter<T extends Recipe<?>> {
    Class<T> getRecipeClass();

    /** The mold the furnace must hold for the adapted recipes. */
    ItemStack getMoldItem();

    List<RecipeHolder<T>> getGeneratedRecipes(Level level);

    List<AdvancedAlloyFurnaceRecipe> convertAll(RecipeHolder<T> holder, Level level);

    List<RecipeHolder<T>> findMatchingRecipes(Level level, Map<Ingredient, Long> itemsMap, Map<FluidStack, Long> fluidsMap,
            Map<AEKey, Long> resourceMap, ItemStack mold);

    /** True when the stack is this adapter's mold item. */
    default boolean matchesMold(ItemStack mold) {
        ItemStack expected = getMoldItem();
        return mold != null && !mold.isEmpty() && !expected.isEmpty() && mold.is(expected.getItem());
    }
}
