package com.jalvinex.productivebeesgenesis.client.jei;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The layout of Productive Bees' centrifuge recipes in JEI, which replaces the category's own
 * (PbCentrifugeJeiLayoutMixin): the comb at the left, then the outputs in a grid three slots wide
 * starting at 69, 27, with the fluid after them. A Myriad comb has no fixed outputs, so its
 * recipe shows the random honeycomb slots of {@link MyriadJeiOutputs} in their place.
 */
public final class PbCentrifugeRecipeCategory {
    private static final int GRID_X = 69;
    private static final int GRID_Y = 27;
    private static final int CELL = 18;

    private PbCentrifugeRecipeCategory() {}

    /**
     * Lays the recipe out. The plain and the fuel-burning centrifuge categories show a recipe
     * alike: {@code isFuel} only tells which of them asks.
     */
    public static void setRecipeLayout(IRecipeLayoutBuilder builder, CentrifugeRecipe recipe, boolean isFuel) {
        builder.addSlot(RecipeIngredientRole.INPUT, 5, GRID_Y)
                .addItemStacks(List.of(recipe.ingredient.getItems()))
                .setStandardSlotBackground();
        int next = 0;
        if (MyriadJeiOutputs.isMyriad(recipe)) {
            MyriadJeiOutputs.addCentrifugeSlots(builder, recipe);
            next = 3;
        } else {
            for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> output : recipe.getRecipeOutputs().entrySet()) {
                builder.addSlot(RecipeIngredientRole.OUTPUT, GRID_X + next % 3 * CELL, GRID_Y + next / 3 * CELL)
                        .addItemStacks(counts(output.getKey(), output.getValue()))
                        .setStandardSlotBackground();
                next++;
            }
        }
        FluidStack fluid = recipe.getFluidOutputs();
        if (!fluid.isEmpty()) {
            builder.addSlot(RecipeIngredientRole.OUTPUT, GRID_X + next % 3 * CELL, GRID_Y + next / 3 * CELL)
                    .addIngredient(NeoForgeTypes.FLUID_STACK, fluid)
                    .setStandardSlotBackground();
        }
    }

    /** The output at each count it can drop, from its minimum to its maximum (at least one). */
    private static List<ItemStack> counts(ItemStack template, TagOutputRecipe.ChancedOutput output) {
        List<ItemStack> stacks = new ArrayList<>();
        int min = Math.max(1, output.min());
        for (int count = min; count <= Math.max(min, output.max()); count++) stacks.add(template.copyWithCount(count));
        return stacks;
    }
}
