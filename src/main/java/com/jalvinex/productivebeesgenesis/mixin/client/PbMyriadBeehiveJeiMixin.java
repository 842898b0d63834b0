/*
 * Adds extra JEI content to Productive Bees advanced beehive recipes whose bee ingredient has the
 * type PBConstants.MYRIADCREATIONS_TYPE. After the category's own setRecipe has placed its slots,
 * the return hook adds beehive slots sized by the recipe's output count. createRecipeExtras adds
 * captions. Both members apply the same ingredient check, so the slots and captions appear on
 * exactly the same recipes.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.jei.MyriadJeiOutputs;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cy.jdkdigital.productivebees.compat.jei.AdvancedBeehiveRecipeCategory", remap = false)
public abstract class PbMyriadBeehiveJeiMixin implements IRecipeCategory<AdvancedBeehiveRecipe> {
	/**
	 * Injecting at RETURN puts the added slots after the original ones. A null ingredient or any
	 * other bee type leaves the layout untouched, and require = 0 skips the hook if the signature
	 * does not match.
	 */
	@Inject(method = "setRecipe(Lmezz/jei/api/gui/builder/IRecipeLayoutBuilder;Lcy/jdkdigital/productivebees/common/recipe/AdvancedBeehiveRecipe;Lmezz/jei/api/recipe/IFocusGroup;)V", at = @At("RETURN"), require = 0)
	private void productivebeesgenesis$random(IRecipeLayoutBuilder builder, AdvancedBeehiveRecipe recipe, IFocusGroup focuses, CallbackInfo ci) { BeeIngredient ingredient = recipe.ingredient.get(); if (ingredient != null && PBConstants.MYRIADCREATIONS_TYPE.equals(ingredient.getBeeType())) MyriadJeiOutputs.addBeehiveSlots(builder, recipe.getRecipeOutputs().size()); }
	@Override public void createRecipeExtras(IRecipeExtrasBuilder b, AdvancedBeehiveRecipe r, IFocusGroup f) { BeeIngredient ingredient = r.ingredient.get(); if (ingredient != null && PBConstants.MYRIADCREATIONS_TYPE.equals(ingredient.getBeeType())) MyriadJeiOutputs.addCaptions(b); }
}
