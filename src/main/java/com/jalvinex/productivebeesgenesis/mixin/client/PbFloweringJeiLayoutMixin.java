/*
 * Hooks the head of JEI's bee flowering category `setRecipe`. When `ContainerFlowerJei.setRecipe`
 * reports that it built the layout, the original method is cancelled. Otherwise the category's own
 * code runs unchanged.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.jei.ContainerFlowerJei;

import cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows a container flower bee's requirement in the bee mod's flowering category; bees without one
 * keep the category's own layout.
 */
@Mixin(targets = "cy.jdkdigital.productivebees.compat.jei.BeeFloweringRecipeCategory", remap = false)
public abstract class PbFloweringJeiLayoutMixin {
	/**
	 * With `require = 0`, Mixin skips this injection instead of failing when the target method
	 * signature is not found, so a changed category class only loses the custom layout.
	 */
	@Inject(method = "setRecipe(Lmezz/jei/api/gui/builder/IRecipeLayoutBuilder;Lcy/jdkdigital/productivebees/common/recipe/BeeFloweringRecipe;Lmezz/jei/api/recipe/IFocusGroup;)V", at = @At("HEAD"), cancellable = true, require = 0)
	private void productivebeesgenesis$containerFlower(IRecipeLayoutBuilder builder, BeeFloweringRecipe recipe, IFocusGroup focuses, CallbackInfo ci) { if (ContainerFlowerJei.setRecipe(builder, recipe)) ci.cancel(); }
}
