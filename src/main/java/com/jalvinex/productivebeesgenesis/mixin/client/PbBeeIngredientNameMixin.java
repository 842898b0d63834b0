package com.jalvinex.productivebeesgenesis.mixin.client;

import cy.jdkdigital.productivebees.compat.jei.ingredients.BeeIngredientHelper;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Uses the translated text of the bee's name component for the JEI display
 * name instead of the component's toString().
 */
@Mixin(value = BeeIngredientHelper.class, remap = false)
public abstract class PbBeeIngredientNameMixin {
    @Redirect(method = "getDisplayName(Lcy/jdkdigital/productivebees/common/crafting/ingredient/BeeIngredient;)Ljava/lang/String;",
        at = @At(value = "INVOKE",
        target = "Lnet/minecraft/network/chat/MutableComponent;toString()Ljava/lang/String;",
        remap = false))
    private String productivebeesgenesis$translatedName(MutableComponent component) {
        // getString() gives the resolved text, so a translatable name shows its localized string
        // instead of the component's debug form.
        return component.getString();
    }
}
