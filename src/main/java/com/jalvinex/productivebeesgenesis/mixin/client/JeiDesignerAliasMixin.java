/*
 * Intercepts the bee map that Productive Bees' JEI plugin reads while registering ingredients.
 * When BeeDesignerIdentity reports no migrations, the factory's map passes through unchanged.
 * Otherwise a copy with the alias-typed bees removed is returned.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.jalvinex.productivebeesgenesis.mixin.accessor.BeeIngredientIdentityAccessor;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory;
import cy.jdkdigital.productivebees.compat.jei.ProductiveBeesJeiPlugin;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps alias bee types out of the bee ingredients registered with JEI.
 */
@Mixin(value = ProductiveBeesJeiPlugin.class, remap = false)
public abstract class JeiDesignerAliasMixin {
    @Redirect(method = "registerIngredients", at = @At(value = "INVOKE",
        target = "Lcy/jdkdigital/productivebees/common/crafting/ingredient/BeeIngredientFactory;getOrCreateList(Z)Ljava/util/Map;"))
    private Map<String, BeeIngredient> productivebeesgenesis$visibleBees(boolean flag) {
        Map<String, BeeIngredient> bees = BeeIngredientFactory.getOrCreateList(flag);
        if (!BeeDesignerIdentity.hasMigrations()) {
            return bees;
        }
        // Removing through values() drops whole entries. The test uses the ingredient's stored
        // beeType field, read through the accessor, not getBeeType.
        Map<String, BeeIngredient> visible = new HashMap<>(bees);
        // Filter a copy so the factory's map stays untouched.
        visible.values().removeIf(ingredient -> BeeDesignerIdentity.isAlias(
            ((BeeIngredientIdentityAccessor) ingredient).productivebeesgenesis$originalBeeType()));
        return visible;
    }
}
