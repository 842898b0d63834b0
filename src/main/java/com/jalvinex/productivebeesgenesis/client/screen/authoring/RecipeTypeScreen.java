/*
 * Offers one button for each recipe type that fits the document, showing either the production
 * types or the acquisition types depending on the production flag. Choosing a type adds a recipe
 * of that type to the document and opens an editor for it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RecipeTypeScreen extends DesignerFormScreen {
    private final Screen parent;

    private final JsonObject document;

    private final boolean production;

    RecipeTypeScreen(Screen parent, JsonObject document, boolean production) {
        super(tr("add_recipe"));
        this.parent = parent;
        this.editorParent = parent;
        this.document = document;
        this.production = production;
    }

    @Override
    protected void init() {
        begin();
        for (String type : new String[]{
                "productivebees:advanced_beehive",
                "productivebees:centrifuge",
                "productivebees:item_conversion",
                "productivebees:block_conversion",
                "productivebeesgenesis:resource_production",
                "productivebeesgenesis:resource_centrifuging",
                "productivebees:bee_breeding",
                "productivebees:bee_conversion",
                "productivebees:bee_spawning",
                "productivebees:bee_fishing",
                "minecraft:crafting_shapeless",
                "minecraft:crafting_shaped"
        }) {
            // Production types are the advanced beehive, the centrifuge, both
            // productivebeesgenesis types and any type BeeDesignerWorldConversions accepts; the
            // rest, such as breeding or crafting, are acquisition recipes.
            boolean recipe = type.endsWith("advanced_beehive")
                    || type.endsWith("centrifuge")
                    || type.startsWith("productivebeesgenesis:")
                    || BeeDesignerWorldConversions.supports(type);
            // A type is listed only when its group matches the flag, and, for a document that
            // BeeDesignerNativeBees limits to recipes, only when the recipe for that type is
            // supported.
            if (recipe == production
                    && (!BeeDesignerNativeBees.recipesOnly(document)
                            || BeeDesignerNativeBees.supportsRecipe(BeeDesignerDocument.recipe(type)))) {
                rows.add(new Row("", (x, y, width) -> button(left, y, contentWidth,
                        option(type), () -> {
                    String id = BeeDesignerDocument.addRecipe(document, type);
                    // addRecipe returns the key of the new entry under recipes, and the editor is
                    // given this screen's parent rather than this chooser as its parent.
                    minecraft.setScreen(new DesignerRecipeScreen(
                            parent, document.getAsJsonObject("recipes").getAsJsonObject(id), id));
                })));
            }
        }
        finishRows();
        button(left, footerY(), 100, Component.translatable("gui.cancel"), this::onClose);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
