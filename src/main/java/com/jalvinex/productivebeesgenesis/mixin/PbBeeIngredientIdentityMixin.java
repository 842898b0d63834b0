/*
 * Passes BeeIngredient.getBeeType's result through BeeDesignerIdentity.resolve, the same step
 * PbBeeIdentityMixin applies to ConfigurableBee.getBeeType. Recipe ingredients and living bees
 * therefore report types through one mapping.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BeeIngredient.class)
public abstract class PbBeeIngredientIdentityMixin {
    @Inject(method = "getBeeType", at = @At("RETURN"), cancellable = true)
    private void productivebeesgenesis$resolveRecipeIdentity(CallbackInfoReturnable<ResourceLocation> cir) {
        // Injected at RETURN, so the original lookup still runs and only its result is replaced.
        cir.setReturnValue(BeeDesignerIdentity.resolve(cir.getReturnValue()));
    }
}
