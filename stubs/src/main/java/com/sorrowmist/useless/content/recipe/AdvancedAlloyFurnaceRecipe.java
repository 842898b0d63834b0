// Stand-in for Useless Mod's com.sorrowmist.useless.content.recipe.AdvancedAlloyFurnaceRecipe: one advanced alloy furnace recipe (counted inputs, mold, ME key outputs, energy, time), only the members this mod calls.
package com.sorrowmist.useless.content.recipe;

import appeng.api.stacks.GenericStack;
import com.sorrowmist.useless.api.enums.AlloyFurnaceMode;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public record AdvancedAlloyFurnaceRecipe(
        ResourceLocation id,
        List<CountedIngredient> inputs,
        List<GenericStack> keyOutputs,
        long energy,
        int processTime,
        Ingredient mold,
        AlloyFurnaceMode mode) {
    public AdvancedAlloyFurnaceRecipe {
        inputs = List.copyOf(inputs);
        keyOutputs = List.copyOf(keyOutputs);
    }

    public record CountedIngredient(Ingredient ingredient, long count) {
    }
}
