package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;

import java.util.Collections;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

/**
 * JEI plugin of the bee designer: tells JEI where the designer's form sits, which area its
 * inventory panel covers and which fields take ingredients dragged out of JEI, and lets the
 * designer's key picker offer JEI's ingredients and its "view recipes" action open JEI's recipes
 * while a runtime is up.
 */
@JeiPlugin
public final class DesignerJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("productivebeesgenesis:designer");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        DesignerJeiGuiHandler.register(registration);
    }

    /**
     * Every ingredient of every type JEI lists, read again each time the picker asks; recipes are
     * shown for the product as output, or unfocused when there is no product.
     */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        IIngredientManager ingredients = runtime.getIngredientManager();
        BeeDesignerClient.externalIngredients(() -> ingredients.getRegisteredIngredientTypes().stream()
                .<Object>flatMap(type -> ingredients.getAllIngredients(type).stream()).iterator());
        BeeDesignerClient.recipeViewer((bee, product) -> {
            runtime.getRecipesGui().show(product.isEmpty() ? List.of() : List.of(runtime.getJeiHelpers().getFocusFactory()
                    .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, product)));
            return "";
        });
    }

    @Override
    public void onRuntimeUnavailable() {
        BeeDesignerClient.externalIngredients(Collections::emptyIterator);
        BeeDesignerClient.recipeViewer((bee, product) -> "designer.jei_unavailable");
    }
}
