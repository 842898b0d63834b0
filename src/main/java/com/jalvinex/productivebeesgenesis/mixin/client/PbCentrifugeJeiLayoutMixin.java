/*
 * Takes over how the Productive Bees JEI centrifuge category lays out a recipe, and adds captions
 * to recipes that MyriadJeiOutputs.isMyriad accepts. The layout hook runs at the start of
 * setRecipe. It hands the builder, recipe and fuel flag to PbCentrifugeRecipeCategory and then
 * cancels, so the category's own slots are never placed.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.jei.MyriadJeiOutputs;
import com.jalvinex.productivebeesgenesis.client.jei.PbCentrifugeRecipeCategory;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cy.jdkdigital.productivebees.compat.jei.CentrifugeRecipeCategory", remap = false)
public abstract class PbCentrifugeJeiLayoutMixin implements IRecipeCategory<CentrifugeRecipe> {
	/**
	 * With require = 0, a setRecipe signature that does not match leaves the original layout in
	 * place instead of failing the mixin. The focus group is not passed on.
	 */
	@Inject(method = "setRecipe(Lmezz/jei/api/gui/builder/IRecipeLayoutBuilder;Lcy/jdkdigital/productivebees/common/recipe/CentrifugeRecipe;Lmezz/jei/api/recipe/IFocusGroup;Z)V", at = @At("HEAD"), cancellable = true, require = 0)
	private void productivebeesgenesis$layout(IRecipeLayoutBuilder builder, CentrifugeRecipe recipe, IFocusGroup focuses, boolean isFuel, CallbackInfo ci) { PbCentrifugeRecipeCategory.setRecipeLayout(builder, recipe, isFuel); ci.cancel(); }
	/**
	 * Recipes that are not Myriad get no extras at all.
	 */
	@Override public void createRecipeExtras(IRecipeExtrasBuilder b, CentrifugeRecipe r, IFocusGroup f) { if (MyriadJeiOutputs.isMyriad(r)) MyriadJeiOutputs.addCaptions(b); }
}
