/*
 * Hides or trims ProductiveBees recipes that involve Myriad Creations bees while Myriad Creations
 * is disabled, testing each bee ingredient a recipe references through
 * MyriadCreationsEventHandler. Conversion, breeding and advanced beehive recipes are blocked whole
 * by blocked, while spawning recipes are handled by withoutMyriad, which keeps only their
 * non-Myriad outputs.
 */
package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Centraliza la regla que oculta las recetas de ProductiveBees que involucran
 * abejas de Myriad Creations mientras Myriad Creations está deshabilitado.
 */
public final class MyriadRecipeGate {
    private MyriadRecipeGate() {}

    /**
     * Indica si una ingrediente de abeja pertenece a Myriad Creations.
     */
    public static boolean isMyriad(Supplier<BeeIngredient> ingredient) {
        // A null supplier, or one that yields null, counts as not Myriad instead of throwing.
        BeeIngredient beeIngredient = ingredient == null ? null : ingredient.get();
        return beeIngredient != null && MyriadCreationsEventHandler.isMyriadCreationsBeeType(beeIngredient.getBeeType());
    }

    /**
     * Decide si una instancia de receta debe salir de la vista de jugador.
     */
    public static boolean blocked(Recipe<?> recipe) {
        // With Myriad enabled nothing is blocked, so every ingredient check below is skipped.
        if (MyriadCreationsEventHandler.isMyriadCreationsEnabled()) return false;

        if (recipe instanceof BeeConversionRecipe conversion) {
            return isMyriad(conversion.source) || isMyriad(conversion.result);
        }

        if (recipe instanceof BeeBreedingRecipe breedingRecipe) {
            return isMyriad(breedingRecipe.parent1)
                    || isMyriad(breedingRecipe.parent2)
                    || isMyriad(breedingRecipe.offspring);
        }

        // Any other recipe type, spawning recipes included, falls through to false here.
        return recipe instanceof AdvancedBeehiveRecipe hiveRecipe && isMyriad(hiveRecipe.ingredient);
    }

    /**
     * Remueve solamente los resultados Myriad.
     */
    public static RecipeHolder<BeeSpawningRecipe> withoutMyriad(RecipeHolder<BeeSpawningRecipe> holder) {
        BeeSpawningRecipe recipe = holder.value();
        List<Supplier<BeeIngredient>> output = recipe.output.stream()
                .filter(result -> !isMyriad(result))
                .toList();
        // An unchanged size means nothing was filtered, so the original holder is returned as is.
        // If every output was Myriad, for example two Myriad outputs filtering to an empty list,
        // the result is null.
        if (output.size() == recipe.output.size()) return holder;
        if (output.isEmpty()) return null;

        // The rebuilt recipe keeps the holder's id, ingredient, spawn item and biomes, and only
        // the output list changes.
        return new RecipeHolder<>(holder.id(), new BeeSpawningRecipe(
                recipe.ingredient,
                recipe.spawnItem,
                output,
                recipe.biomes
        ));
    }
}
