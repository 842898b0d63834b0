/*
 * Fills the designer screen with either the production tab or the acquisition tab, chosen by the
 * production flag. Production lists route nodes (unless the document is recipes-only) and records
 * their recipe ids, so that the later individual-recipe list skips recipes a node owns.
 * Acquisition wraps add buttons for the ACQUISITION types into rows, lists the non-production
 * recipes, and then adds a machine-recipe section with add, import and export buttons. Each saved
 * recipe's heading calls edit with the recipe id. Removal calls remove with the id and a deferred
 * mutation, so the caller decides when the document actually changes.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProduction;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Production routes, direct/native recipes, and generic machine recipes. */
final class DesignerRecipesPage {
    /** Recipe types offered as add buttons on the acquisition page. */
    private static final String[] ACQUISITION = new String[] {
            "minecraft:crafting_shaped", "minecraft:crafting_shapeless",
            "productivebees:bee_breeding", "productivebees:bee_conversion",
            "productivebees:bee_spawning", "productivebees:bee_fishing",
            "productivebees:bottler"
    };
    private DesignerRecipesPage() {}

    static void add(BeeDesignerScreen screen, JsonObject document, boolean production, Consumer<String> edit,
            BiConsumer<String, Runnable> remove) {
        Minecraft minecraft = Minecraft.getInstance();
        // Must be filled by the node loop before the recipe loop below reads it.
        Set<String> productionRecipeIds = new HashSet<>();
        if (production) {
            if (!BeeDesignerNativeBees.recipesOnly(document)) {
                screen.section("production_nodes");
                screen.note("", DesignerFormScreen.tr("production_nodes_help"));
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.primaryButton(x, y, width, DesignerFormScreen.tr("add_production"),
                        () -> minecraft.setScreen(new DesignerProductionScreen(screen, document, "node_" + UUID.randomUUID().toString().substring(0, 8))))));
                int routeNumber = 0;
                JsonObject nodesContainer = document.has("production_nodes") ? document.getAsJsonObject("production_nodes") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : nodesContainer.entrySet()) {
                    String nodeId = entry.getKey(); JsonObject node = entry.getValue().getAsJsonObject();
                    // Each node is expected to carry a "recipe_ids" array and a "route" string;
                    // both are read without checks.
                    node.getAsJsonArray("recipe_ids").forEach(recipeId -> productionRecipeIds.add(recipeId.getAsString()));
                    routeNumber++;
                    // The heading is the route's label plus a 1-based counter, so the third node
                    // reads "<route> · 3".
                    screen.recipeHeading(DesignerFormScreen.option(node.get("route").getAsString()).copy().append(" · " + routeNumber), nodeId,
                            () -> minecraft.setScreen(new DesignerProductionScreen(screen, document, nodeId)),
                            () -> remove.accept(nodeId, () -> BeeDesignerProduction.remove(document, nodeId)));
                    screen.note("", DesignerFormScreen.tr(node.get("route").getAsString().equals("direct") ? "flow_direct" : "flow_centrifuge"));
                }
            }

            screen.section("individual_recipes");
            if (BeeDesignerNativeBees.recipesOnly(document)) screen.note("", DesignerFormScreen.tr("native_bee_help"));
            screen.note("", DesignerFormScreen.tr("individual_recipes_help"));
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(x, y, width, DesignerFormScreen.tr("add_individual_recipe"),
                    () -> minecraft.setScreen(new RecipeTypeScreen(screen, document, true)))));
        } else {
            screen.section("acquisition_recipes");
            // Greedy wrapping: index advances only inside the inner loop. A type is always placed
            // on an empty row, so a label wider than the content still makes progress.
            for (int index = 0; index < ACQUISITION.length;) {
                List<String> row = new ArrayList<>();
                int width = 0;
                while (index < ACQUISITION.length) {
                    String type = ACQUISITION[index];
                    // Layout measures the bare type label plus 36 px with a 6 px gap, while the
                    // button drawn below measures "+ " plus the label plus 24 px.
                    int needed = DesignerFonts.body().width(DesignerFormScreen.option(type)) + 36;
                    if (!row.isEmpty() && width + needed + 6 > screen.contentWidth) break;
                    row.add(type); width += needed + 6; index++;
                }
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, availableWidth) -> {
                    int offset = 0;
                    for (String type : row) {
                        Component label = Component.literal("+ ").append(DesignerFormScreen.option(type));
                        // A button is clipped to the width left on the row, so the last one can be
                        // narrower than its label.
                        int buttonWidth = Math.min(availableWidth - offset, DesignerFonts.body().width(label) + 24);
                        // addRecipe returns the new recipe's id, which is passed straight to edit
                        // to open it.
                        screen.button(x + offset, y, buttonWidth, label, () -> edit.accept(BeeDesignerDocument.addRecipe(document, type)));
                        offset += buttonWidth + 6;
                    }
                }, 24, true));
            }
        }

        for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("recipes").entrySet()) {
            String recipeId = entry.getKey(); JsonObject recipe = entry.getValue().getAsJsonObject();
            String type = recipe.get("type").getAsString();
            // A recipe counts as production by type: beehive, centrifuge, genesis namespace, or a
            // type that world conversions support. It is listed only on the matching tab, and
            // never if a production node already owns it.
            boolean productionRecipe = type.endsWith("advanced_beehive") || type.endsWith("centrifuge")
                    || type.startsWith("productivebeesgenesis:") || BeeDesignerWorldConversions.supports(type);
            if (productionRecipe != production || productionRecipeIds.contains(recipeId)) continue;
            // Machine recipes are left to the machine section below.
            if (BeeDesignerMachineRecipes.host(recipe) != null) continue;
            // Shared conversions get a heading with an edit action but no remove action, plus a
            // read-only note.
            if (BeeDesignerWorldConversions.shared(recipe)) {
                screen.overviewHeading(DesignerFormScreen.option(type), () -> edit.accept(recipeId));
                screen.note("", DesignerFormScreen.tr("conversion_shared_readonly"));
            } else screen.recipeHeading(DesignerFormScreen.option(type), recipeId, () -> edit.accept(recipeId),
                    () -> remove.accept(recipeId, () -> document.getAsJsonObject("recipes").remove(recipeId)));
            DesignerRecipeSummary.add(screen, document, recipeId, recipe, () -> edit.accept(recipeId));
        }

        if (!production) {
            screen.section("machine_recipes");
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                // Three equal buttons with two 4 px gaps; width 308 gives 100 px each.
                int button = (width - 8) / 3;
                screen.button(x, y, button, DesignerFormScreen.tr("machine_add"), () -> minecraft.setScreen(new DesignerMachinePicker(screen, document)));
                screen.button(x + button + 4, y, button, DesignerFormScreen.tr("machine_import"), () -> minecraft.setScreen(new DesignerMachineImportScreen(screen, document)));
                // Export writes the saved path, or an error status string, into screen.status.
                screen.button(x + (button + 4) * 2, y, button, DesignerFormScreen.tr("machine_export"), () -> DesignerProjectFiles.exportMachines(document,
                        path -> screen.status = Component.translatable("designer.status.exported", path.toString()).getString(), status -> screen.status = status));
            }));
            for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("recipes").entrySet()) {
                String recipeId = entry.getKey();
                if (BeeDesignerMachineRecipes.host(entry.getValue().getAsJsonObject()) == null) continue;
                JsonObject recipe = entry.getValue().getAsJsonObject();
                screen.recipeHeading(DesignerRecipeSummary.machineName(document, recipeId, recipe), recipeId, () -> edit.accept(recipeId),
                        () -> remove.accept(recipeId, () -> { document.getAsJsonObject("recipes").remove(recipeId);
                            if (document.has("machine_sources")) document.getAsJsonObject("machine_sources").remove(recipeId); }));
                screen.note("", DesignerRecipeSummary.machineFlow(recipe));
            }
        }
        // A closing help note for whichever tab was built.
        screen.note("", DesignerFormScreen.tr(production ? "production_help" : "acquisition_help"));
    }
}
