// Stand-in for the bee mod's recipe-viewer category of centrifuge recipes: only the layout this mod's mixin targets.
package cy.jdkdigital.productivebees.compat.jei;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.network.chat.Component;

public class CentrifugeRecipeCategory implements IRecipeCategory<CentrifugeRecipe> {
    public static final RecipeType<CentrifugeRecipe> TYPE = RecipeType.create("productivebees", "centrifuge", CentrifugeRecipe.class);

    @Override
    public RecipeType<CentrifugeRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.productivebees.centrifuge");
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
        return null;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, CentrifugeRecipe recipe, IFocusGroup focuses) {
        setRecipe(builder, recipe, focuses, false);
    }

    /** The comb, then each item output in a row. */
    protected void setRecipe(IRecipeLayoutBuilder builder, CentrifugeRecipe recipe, IFocusGroup focuses, boolean isFuel) {
        // Only the comb and the item outputs get slots here, so a recipe's fluid output is never
        // shown, while the bee mod's centrifuge category also shows the fluid.
        builder.addSlot(RecipeIngredientRole.INPUT, 5, 27).addItemStacks(List.of(recipe.ingredient.getItems()));
        int x = 69;
        for (var output : recipe.getRecipeOutputs().keySet()) {
            builder.addSlot(RecipeIngredientRole.OUTPUT, x, 27).addItemStack(output);
            x += 18;
        }
    }
}
