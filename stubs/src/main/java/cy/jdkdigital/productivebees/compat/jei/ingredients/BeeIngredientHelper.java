// Stand-in for the bee mod's cy.jdkdigital.productivebees.compat.jei.ingredients.BeeIngredientHelper: how the recipe viewer names and identifies bee ingredients, only the members this mod calls (or its mixins target).
package cy.jdkdigital.productivebees.compat.jei.ingredients;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.compat.jei.ProductiveBeesJeiPlugin;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class BeeIngredientHelper implements IIngredientHelper<BeeIngredient> {
    @Override
    public IIngredientType<BeeIngredient> getIngredientType() {
        return ProductiveBeesJeiPlugin.BEE_INGREDIENT;
    }

    /** The bee's name as the component's text form. */
    @Override
    public String getDisplayName(BeeIngredient ingredient) {
        MutableComponent name = name(ingredient);
        return name.toString();
    }

    /** A configurable bee's type name key, else its entity type's name. */
    public static MutableComponent name(BeeIngredient ingredient) {
        return Component.translatable(ingredient.isConfigurable() ? ConfigurableBee.nameKey(ingredient.getBeeType())
                : ingredient.getBeeEntity().getDescriptionId());
    }

    @Override
    public String getUniqueId(BeeIngredient ingredient, UidContext context) {
        return "bee:" + ingredient.getBeeType();
    }

    @Override
    public ResourceLocation getResourceLocation(BeeIngredient ingredient) {
        return ingredient.getBeeType();
    }

    @Override
    public BeeIngredient copyIngredient(BeeIngredient ingredient) {
        return ingredient;
    }

    @Override
    public String getErrorInfo(BeeIngredient ingredient) {
        return ingredient == null ? "null" : ingredient.toString();
    }
}
