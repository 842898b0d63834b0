// Stand-in for the bee mod's recipe-viewer category of bee flowering (which flowers a bee needs): only the layout this mod's mixin targets.
package cy.jdkdigital.productivebees.compat.jei;

import cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.network.chat.Component;

public class BeeFloweringRecipeCategory implements IRecipeCategory<BeeFloweringRecipe> {
    public static final RecipeType<BeeFloweringRecipe> TYPE =
            RecipeType.create("productivebees", "bee_flowering", BeeFloweringRecipe.class);

    @Override
    public RecipeType<BeeFloweringRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.productivebees.bee_flowering");
    }

    @Override
    public int getWidth() {
        return 70;
    }

    @Override
    public int getHeight() {
        return 82;
    }

    @Override
    public IDrawable getIcon() {
        return null;
    }

    /** The bee alone; its flowers are not shown by this stand-in. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, BeeFloweringRecipe recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, 29, 12)
                .addIngredient(ProductiveBeesJeiPlugin.BEE_INGREDIENT, recipe.bee())
                .setSlotName("source");
    }
}
