// Stand-in for the bee mod's recipe-viewer category of what bees make in an advanced beehive: only the layout this mod's mixin targets.
package cy.jdkdigital.productivebees.compat.jei;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.network.chat.Component;

public class AdvancedBeehiveRecipeCategory implements IRecipeCategory<AdvancedBeehiveRecipe> {
    public static final RecipeType<AdvancedBeehiveRecipe> TYPE =
            RecipeType.create("productivebees", "advanced_beehive", AdvancedBeehiveRecipe.class);

    @Override
    public RecipeType<AdvancedBeehiveRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.productivebees.advanced_beehive");
    }

    @Override
    public int getWidth() {
        return 126;
    }

    @Override
    public int getHeight() {
        return 70;
    }

    @Override
    public IDrawable getIcon() {
        // This stub gives the category no icon, while the bee mod's category shows one.
        return null;
    }

    /** The bee, then each output in a grid three slots wide. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AdvancedBeehiveRecipe recipe, IFocusGroup focuses) {
        BeeIngredient bee = recipe.ingredient.get();
        if (bee != null) builder.addSlot(RecipeIngredientRole.INPUT, 5, 27).addIngredient(ProductiveBeesJeiPlugin.BEE_INGREDIENT, bee);
        int slot = 0;
        for (var output : recipe.getRecipeOutputs().keySet()) {
            builder.addSlot(RecipeIngredientRole.OUTPUT, 69 + slot % 3 * 18, 27 + slot / 3 * 18).addItemStack(output);
            slot++;
        }
    }
}
