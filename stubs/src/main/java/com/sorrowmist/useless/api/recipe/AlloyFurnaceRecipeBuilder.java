// Stand-in for Useless Mod's com.sorrowmist.useless.api.recipe.AlloyFurnaceRecipeBuilder: builds advanced alloy furnace recipes, only the members this mod calls.
package com.sorrowmist.useless.api.recipe;

import appeng.api.stacks.GenericStack;
import com.sorrowmist.useless.api.enums.AlloyFurnaceMode;
import com.sorrowmist.useless.content.recipe.AdvancedAlloyFurnaceRecipe;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public final class AlloyFurnaceRecipeBuilder {
    private final List<AdvancedAlloyFurnaceRecipe.CountedIngredient> inputs = new ArrayList<>();
    private final List<GenericStack> keyOutputs = new ArrayList<>();
    private long energy;
    private int processTime;
    private Ingredient mold;
    private AlloyFurnaceMode mode = AlloyFurnaceMode.NORMAL;

    private AlloyFurnaceRecipeBuilder() {
    }

    public static AlloyFurnaceRecipeBuilder create() {
        return new AlloyFurnaceRecipeBuilder();
    }

    public AlloyFurnaceRecipeBuilder input(Ingredient ingredient, long count) {
        if (count <= 0L) throw new IllegalArgumentException("Input count must be positive");
        inputs.add(new AdvancedAlloyFurnaceRecipe.CountedIngredient(Objects.requireNonNull(ingredient), count));
        return this;
    }

    public AlloyFurnaceRecipeBuilder energy(long energy) {
        this.energy = energy;
        return this;
    }

    public AlloyFurnaceRecipeBuilder processTime(int processTime) {
        this.processTime = processTime;
        return this;
    }

    public AlloyFurnaceRecipeBuilder mold(Ingredient mold) {
        this.mold = mold;
        return this;
    }

    public AlloyFurnaceRecipeBuilder mode(AlloyFurnaceMode mode) {
        this.mode = Objects.requireNonNull(mode);
        return this;
    }

    /** Adds an output of any ME key (items, fluids or add-on resources). */
    public AlloyFurnaceRecipeBuilder keyOutput(GenericStack output) {
        if (output.amount() <= 0L) throw new IllegalArgumentException("Output amount must be positive");
        keyOutputs.add(output);
        return this;
    }

    public AdvancedAlloyFurnaceRecipe build(ResourceLocation id) {
        if (inputs.isEmpty()) throw new IllegalStateException("Recipe " + id + " has no input");
        if (keyOutputs.isEmpty()) throw new IllegalStateException("Recipe " + id + " has no output");
        return new AdvancedAlloyFurnaceRecipe(id, inputs, keyOutputs, energy, processTime, mold, mode);
    }
}
