// Stand-in for the bee mod's cy.jdkdigital.productivebees.compat.jei.ProductiveBeesJeiPlugin: the bee mod's recipe-viewer plugin (its bee ingredient type and the categories this mod's mixins target), only the members this mod calls (or its mixins target).
package cy.jdkdigital.productivebees.compat.jei;

import java.util.List;
import java.util.Map;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory;
import cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe;
import cy.jdkdigital.productivebees.compat.jei.ingredients.BeeIngredientHelper;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import com.mojang.serialization.Codec;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IModIngredientRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

@JeiPlugin
public class ProductiveBeesJeiPlugin implements IModPlugin {
    public static final IIngredientType<BeeIngredient> BEE_INGREDIENT = () -> BeeIngredient.class;

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("productivebees", "jei_plugin");
    }

    /** Registers every known bee (deprecated ones left out) as a bee ingredient. */
    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        Map<String, BeeIngredient> bees = BeeIngredientFactory.getOrCreateList(true);
        registration.register(BEE_INGREDIENT, List.copyOf(bees.values()), new BeeIngredientHelper(), new IIngredientRenderer<>() {
            // The renderer draws nothing in this stub, while the bee mod's own renderer draws the
            // bee in its slot.
            @Override
            public void render(GuiGraphics graphics, BeeIngredient ingredient) {
            }

            @Override
            public List<Component> getTooltip(BeeIngredient ingredient, TooltipFlag tooltipFlag) {
                return List.of(BeeIngredientHelper.name(ingredient));
            }
        }, Codec.STRING.xmap(name -> BeeIngredientFactory.getIngredient(name).get(), ingredient -> ingredient.getBeeType().toString()));
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Only these three categories are registered here; the bee mod's plugin registers many
        // more, such as those of its other machines.
        registration.addRecipeCategories(new AdvancedBeehiveRecipeCategory(), new CentrifugeRecipeCategory(),
                new BeeFloweringRecipeCategory());
    }

    /** The world's advanced beehive and centrifuge recipes, and one flowering entry per listed bee. */
    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        RecipeManager recipes = Minecraft.getInstance().level.getRecipeManager();
        registration.addRecipes(AdvancedBeehiveRecipeCategory.TYPE, recipes.getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())
                .stream().map(RecipeHolder::value).toList());
        registration.addRecipes(CentrifugeRecipeCategory.TYPE, recipes.getAllRecipesFor(ModRecipeTypes.CENTRIFUGE_TYPE.get())
                .stream().map(RecipeHolder::value).toList());
        registration.addRecipes(BeeFloweringRecipeCategory.TYPE,
                BeeIngredientFactory.getOrCreateList(true).values().stream().map(BeeFloweringRecipe::new).toList());
    }
}
