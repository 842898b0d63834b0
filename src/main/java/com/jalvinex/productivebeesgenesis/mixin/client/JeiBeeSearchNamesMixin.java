/*
 * Hooks the return of JEI's IngredientManager.getIngredientAliases. For a BeeIngredient, the
 * aliases gain the names BeeDesignerClient has registered for that bee type. Other ingredients
 * keep the original result unchanged.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import java.util.ArrayList;
import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.library.ingredients.IngredientManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a bee's registered search names to its JEI ingredient aliases.
 */
@Mixin(value = IngredientManager.class, remap = false)
public abstract class JeiBeeSearchNamesMixin {
    @Inject(method = "getIngredientAliases", at = @At("RETURN"), cancellable = true)
    private void productivebeesgenesis$registeredNames(ITypedIngredient<?> typedIngredient,
            CallbackInfoReturnable<Collection<String>> cir) {
        if (typedIngredient.getIngredient() instanceof BeeIngredient beeIngredient) {
            // Copy rather than modify the original return value.
            Collection<String> aliases = new ArrayList<>(cir.getReturnValue());
            // The lookup key is the bee type's full ResourceLocation string, in namespace:path
            // form.
            aliases.addAll(BeeDesignerClient.registeredSearchNames(beeIngredient.getBeeType().toString()));
            cir.setReturnValue(aliases);
        }
    }
}
