// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe: the recipe-viewer entry showing a bee's flowers, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

/** Shown in the recipe viewer only; it is no data-pack recipe. */
public record BeeFloweringRecipe(BeeIngredient bee) {
}
