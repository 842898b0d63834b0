/*
 * Builds the designer's overview page by appending rows to a DesignerFormScreen from one bee's
 * JSON document, in the order they should appear. add walks the bee in a fixed sequence: the
 * identity button, then the appearance, attribute and gene fields (left out for bees that
 * recipesOnly flags), then acquisition recipes, then production nodes with the recipes they link,
 * and last any production recipes that no node links. Each heading carries a callback that hands a
 * path such as "recipes/<id>" or "production_nodes/<id>" to the edit consumer. screen.scope is
 * switched before each group.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Static-only helper, so it has no instances.
 */
final class DesignerOverviewPage {
    private DesignerOverviewPage() {}

    /**
     * Rows appear in the order they are added, so reordering these calls reorders the page. The
     * bee needs an "id" string and a "recipes" object. "disabled_recipes" and "production_nodes"
     * are optional.
     */
    static void add(DesignerFormScreen screen, JsonObject bee,
                    Consumer<String> edit) {
        JsonObject definition = bee.getAsJsonObject("definition");
        screen.note("", DesignerFormScreen.tr("overview_help"));
        String id = bee.get("id").getAsString();
        screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) ->
                screen.beeButton(x, y, w, id, () -> edit.accept("definition"))));
        // When recipesOnly is true, a single help note replaces every appearance, attribute, gene
        // and trait field, and the page goes straight to acquisition.
        if (BeeDesignerNativeBees.recipesOnly(bee)) {
            screen.note("", DesignerFormScreen.tr("native_bee_help"));
        } else {
            heading(screen, "appearance", () -> edit.accept("definition/renderer"));
            if (screen instanceof BeeDesignerScreen designer) {
                designer.identityField();
            }
            screen.scope("names");
            JsonObject names = BeeDesignerDocument.object(bee, "names");
            screen.field("name_zh", names, "zh_cn", "");
            screen.field("name_en", names, "en_us", "");
            screen.scope("definition");
            DesignerBeeModels.add(screen, definition);
            for (String color : List.of("primaryColor", "secondaryColor", "particleColor", "tertiaryColor")) {
                screen.field(color, definition, color, "#FFFFFF");
            }
            screen.number("size", definition, "size", "1");
            // The default follows the current size text, so a bee with size "2" and no
            // pollinatedSize shows "2" here.
            screen.number("pollinatedSize", definition, "pollinatedSize", BeeDesignerDocument.text(definition, "size", "1"));
            screen.toggle("colorCycle", definition, "colorCycle", false);
            // The glow layer defaults to on only when the renderer text is exactly
            // "default_crystal".
            screen.toggle("useGlowLayer", definition, "useGlowLayer",
                    BeeDesignerDocument.text(definition, "renderer", "default").equals("default_crystal"));
            screen.toggle("createComb", definition, "createComb", true);
            heading(screen, "attributes", () -> edit.accept("definition/speed"));
            screen.number("speed", definition, "speed", "1");
            screen.number("attack", definition, "attack", "2");
            DesignerBeeFields.breedingFood(screen, definition);
            screen.number("breedingItemCount", definition, "breedingItemCount", "1");
            // Only flower keys already present in the definition get an editor, in this list's
            // order. flowerFluid takes the final branch and gets a plain text field.
            for (String flower : List.of("flowerItem", "flowerBlock", "flowerTag", "flowerFluid", "flowerResource")) {
                if (!definition.has(flower)) {
                    continue;
                }
                if (flower.equals("flowerResource")) {
                    DesignerResourceFields.add(screen, definition.getAsJsonObject(flower), true);
                } else if (flower.equals("flowerItem")) {
                    screen.item("flower", definition, flower, "minecraft:poppy");
                } else if (flower.equals("flowerBlock")) {
                    screen.blockFlower(definition);
                } else if (flower.equals("flowerTag")) {
                    DesignerBeeFields.flowerTag(screen, definition);
                } else {
                    screen.field("flower", definition, flower, "");
                }
            }
            // Gene values are read and written on the definition object itself, not on a nested
            // object.
            JsonObject genes = definition;
            screen.gene("weatherTolerance", genes, "weather_tolerance", "weather_tolerance.none", "weather_tolerance.rain", "weather_tolerance.any");
            screen.gene("temper", genes, "temper", "temper.passive", "temper.normal", "temper.hostile", "temper.aggressive");
            screen.gene("behavior", genes, "behavior", "behavior.diurnal", "behavior.nocturnal", "behavior.metaturnal");
            screen.gene("endurance", genes, "endurance", "endurance.weak", "endurance.normal", "endurance.medium", "endurance.strong");
            screen.gene("productivity", genes, "productivity", "productivity.normal", "productivity.medium", "productivity.high", "productivity.very_high");
            for (String trait : List.of("selfbreed", "waterproof", "fireproof", "coldResistant", "selfheal", "irradiated", "withered", "blinding", "draconic", "slimy", "teleporting", "munchies", "redstoned", "stringy", "stingless", "translucent")) {
                // selfbreed is the only trait that defaults to on.
                screen.toggle(trait, definition, trait, trait.equals("selfbreed"));
            }
            DesignerBeeFields.specialBehavior(screen, definition);
        }
        // The scope goes back to "" so the acquisition heading is not added under the "definition"
        // scope left by the branch above.
        screen.scope("");
        heading(screen, "acquisition", () -> edit.accept("acquisition"));
        JsonObject recipes = bee.getAsJsonObject("recipes");
        Set<String> disabled = new HashSet<>();
        // Each entry must be a string id. A disabled recipe is still listed, with only an extra
        // note added.
        if (bee.has("disabled_recipes")) {
            bee.getAsJsonArray("disabled_recipes").forEach(element -> disabled.add(element.getAsString()));
        }
        // First pass: recipes that production() rejects. Production recipes are handled under
        // their nodes, or in the last loop.
        for (var entry : recipes.entrySet()) {
            JsonObject recipe = entry.getValue().getAsJsonObject();
            if (DesignerFieldNavigation.production(recipe)) {
                continue;
            }
            String recipeId = entry.getKey();
            Runnable open = () -> edit.accept("recipes/" + recipeId);
            screen.scope("overview/recipes/" + recipeId);
            // Recipes whose host is null are titled by their type's option label. Machine-hosted
            // recipes use the machine name instead.
            heading(screen, BeeDesignerMachineRecipes.host(recipe) == null
                    ? DesignerFormScreen.option(recipe.get("type").getAsString())
                    : DesignerRecipeSummary.machineName(bee, recipeId, recipe), open);
            if (disabled.contains(recipeId)) {
                screen.note("", DesignerFormScreen.tr("overview_disabled"));
            }
            DesignerOverviewEditing.recipe(screen, bee, recipeId, recipe, open);
        }

        heading(screen, "production", () -> edit.accept("production"));
        screen.scope("");
        // Collects every id that a node references, including ids missing from recipes, so the
        // last loop skips them.
        Set<String> linkedRecipes = new HashSet<>();
        JsonObject nodes = bee.has("production_nodes")
                ? bee.getAsJsonObject("production_nodes") : new JsonObject();
        for (var entry : nodes.entrySet()) {
            String nodeId = entry.getKey();
            JsonObject node = entry.getValue().getAsJsonObject();
            screen.scope("production_nodes/" + nodeId);
            Runnable open = () -> edit.accept("production_nodes/" + nodeId);
            heading(screen, DesignerFormScreen.option(BeeDesignerDocument.text(node, "route", "direct")), open);
            screen.note("", DesignerFormScreen.tr(BeeDesignerDocument.text(node, "route", "direct")
                    .equals("direct") ? "flow_direct" : "flow_centrifuge"));
            DesignerOverviewEditing.productionTime(screen, bee, nodeId, node);
            // Each node must carry a "recipe_ids" array. An id with no matching recipe is still
            // recorded in linkedRecipes but adds no rows.
            for (JsonElement recipeElement : node.getAsJsonArray("recipe_ids")) {
                String recipeId = recipeElement.getAsString();
                linkedRecipes.add(recipeId);
                if (recipes.has(recipeId)) {
                    JsonObject recipe = recipes.getAsJsonObject(recipeId);
                    DesignerRecipeSummary.add(screen, bee, recipeId, recipe, open);
                    // Ids ending in "/comb" get only the summary, without the production field
                    // editors.
                    if (!recipeId.endsWith("/comb")) {
                        DesignerOverviewEditing.productionFields(screen, recipeId, recipe);
                    }
                }
            }
            // Opens the full production editor for this node, passing this screen along with the
            // bee.
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) ->
                    screen.button(x, y, w, DesignerFormScreen.tr("overview_edit_production"), () ->
                            Minecraft.getInstance().setScreen(new DesignerProductionScreen(screen, bee, nodeId)))));
        }
        // Last pass: production recipes no node referenced. If a node lists "a" and the recipes
        // hold production recipes "a" and "b", only "b" is added here.
        for (var entry : recipes.entrySet()) {
            String recipeId = entry.getKey();
            JsonObject recipe = entry.getValue().getAsJsonObject();
            if (!DesignerFieldNavigation.production(recipe) || linkedRecipes.contains(recipeId)) {
                continue;
            }
            Runnable open = () -> edit.accept("recipes/" + recipeId);
            screen.scope("overview/recipes/" + recipeId);
            heading(screen, DesignerFormScreen.option(recipe.get("type").getAsString()), open);
            DesignerOverviewEditing.recipe(screen, bee, recipeId, recipe, open);
        }
    }

    /**
     * Translates the key with tr, then delegates to the Component overload.
     */
    private static void heading(DesignerFormScreen screen, String translationKey, Runnable open) {
        heading(screen, DesignerFormScreen.tr(translationKey), open);
    }

    private static void heading(DesignerFormScreen screen, Component text, Runnable open) {
        screen.overviewHeading(text, open);
    }
}
