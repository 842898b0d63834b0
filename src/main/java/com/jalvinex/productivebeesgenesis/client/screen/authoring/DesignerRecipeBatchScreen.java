/*
 * Copies one recipe from a chosen template document into many target bee documents and writes the
 * results as project drafts. The constructor parses every target and keeps as templates only those
 * with recipes that `BeeDesignerRecipeTemplates.supports` accepts. The user then picks a source
 * and a recipe from dropdowns, may edit that recipe in a recipe screen, and saves. `save` builds a
 * plan and hands its drafts to `DesignerProjectFiles.importBatch`, whose callbacks report the
 * outcome. The `writing` flag hides the form and blocks closing until one of those callbacks runs.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerRecipeTemplates;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class DesignerRecipeBatchScreen extends DesignerFormScreen {
    private final DesignerFormScreen parent;
    /**
     * Target id mapped to its JSON text; `Map.copyOf` makes it unmodifiable and gives no iteration
     * order, so the review list may not follow the caller's order.
     */
    private final Map<String, String> documents;
    /**
     * Templates and their supported recipe keys are filled by iterating the caller's map, so their
     * order follows the caller's order.
     */
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();
    private final Map<String, String[]> recipes = new LinkedHashMap<>();
    private final JsonObject options = new JsonObject();
    private String sourceId = "";
    private String recipeId = "";
    private boolean writing;
    private String savedState = "";

    DesignerRecipeBatchScreen(DesignerFormScreen parent,
                              Map<String, String> documents) {
        super(tr("recipe_batch"));
        this.parent = parent;
        editorParent = parent;
        this.documents = Map.copyOf(documents);
        options.addProperty("replace", false);
        for (Map.Entry<String, String> entry : documents.entrySet()) {
            JsonObject document = BeeDesignerProtocol.parse(entry.getValue());
            String[] candidates = document.getAsJsonObject("recipes").entrySet().stream()
                    .filter(recipe -> BeeDesignerRecipeTemplates.supports(
                            recipe.getValue().getAsJsonObject()))
                    .map(Map.Entry::getKey)
                    .toArray(String[]::new);
            if (candidates.length > 0) {
                templates.put(entry.getKey(), document);
                recipes.put(entry.getKey(), candidates);
            }
        }
        // Defaults to the first template and its first supported recipe; a template is kept only
        // when it has at least one candidate, so index 0 always exists.
        if (!templates.isEmpty()) {
            sourceId = templates.keySet().iterator().next();
            recipeId = recipes.get(sourceId)[0];
        }
    }

    @Override
    protected boolean showsInventory() {
        return true;
    }

    @Override
    protected void init() {
        begin();
        note("", tr("recipe_batch_help"));
        note("", Component.translatable("designer.recipe_batch_targets",
                documents.size()));
        // While a save is running, only the two notes are built, so no control can change the
        // selection.
        if (writing) {
            finishRows();
            return;
        }
        if (templates.isEmpty()) {
            note("", tr("recipe_batch_no_template"));
        } else {
            section("recipe_batch_template");
            rows.add(new Row("recipe_batch_source", (x, y, width) ->
                    dropdown(x, y, width, sourceId,
                            templates.keySet().toArray(String[]::new), next -> {
                        // A new source resets the recipe to that source's first candidate, because
                        // recipe keys differ between documents.
                        sourceId = next;
                        recipeId = recipes.get(sourceId)[0];
                        rebuild();
                    })));
            note("", DesignerCollectionScreen.localizedName(
                    templates.get(sourceId)));
            rows.add(new Row("recipe_batch_recipe", (x, y, width) ->
                    dropdown(x, y, width, recipeId, recipes.get(sourceId),
                            next -> {
                                recipeId = next;
                                rebuild();
                            })));
            JsonObject document = templates.get(sourceId);
            JsonObject recipe = document.getAsJsonObject("recipes")
                    .getAsJsonObject(recipeId);
            DesignerRecipeSummary.add(this, document, recipeId, recipe,
                    this::editTemplate);
            rows.add(new Row("", (x, y, width) ->
                    button(x, y, width, tr("recipe_batch_edit"),
                            this::editTemplate).active = !writing));
            // The replace flag lives in `options`, which is also part of the save signature, so
            // toggling it allows another save.
            toggle("recipe_batch_replace", options, "replace", false);
            note("", tr("recipe_batch_replace_help"));
        }
        section("recipe_batch_review");
        // Review buttons only list the targets and do nothing when pressed.
        for (Map.Entry<String, String> entry : documents.entrySet()) {
            String target = entry.getKey();
            rows.add(new Row("", (x, y, width) ->
                    addRenderableWidget(new DesignerBeeButton(
                            x, y, width, target,
                            BeeDesignerClient.beeName(target), false,
                            () -> {
                            }))));
        }
        finishRows();
        int width = (contentWidth - 6) / 2;
        // Saving needs a template, because `save` reads the selected source's recipe.
        primaryButton(left, footerY(), width, tr("recipe_batch_save"),
                this::save).active = !writing && !templates.isEmpty();
        button(left + width + 6, footerY(), width, tr("back"),
                this::onClose).active = !writing;
    }

    private void editTemplate() {
        JsonObject document = templates.get(sourceId);
        JsonObject recipe = document.getAsJsonObject("recipes")
                .getAsJsonObject(recipeId);
        // Recipes with a machine host open the machine editor together with their
        // `machine_sources` entry, or null when the document has none.
        if (BeeDesignerMachineRecipes.host(recipe) != null) {
            JsonObject source = document.has("machine_sources")
                    ? document.getAsJsonObject("machine_sources")
                    .getAsJsonObject(recipeId) : null;
            minecraft.setScreen(new DesignerMachineRecipeScreen(
                    this, recipe, recipeId, source));
        } else {
            minecraft.setScreen(new DesignerRecipeScreen(
                    this, recipe, recipeId));
        }
    }

    private void save() {
        // Skip saving when nothing changed since the last successful save.
        String signature = options + "\n" + sourceId + "\n" + recipeId + "\n"
                + templates.get(sourceId).getAsJsonObject("recipes")
                .get(recipeId);
        if (savedState.equals(signature)) {
            return;
        }
        try {
            // If planning throws, its message becomes the status and `writing` stays false, so the
            // form stays usable.
            BeeDesignerRecipeTemplates.Plan plan = BeeDesignerRecipeTemplates.plan(
                    templates.get(sourceId), recipeId, documents,
                    options.get("replace").getAsBoolean());
            // `writing` is set before the import starts, and both callbacks clear it; only the
            // success callback records the signature.
            writing = true;
            this.status = "designer.status.exporting";
            DesignerProjectFiles.importBatch(plan.drafts(), () -> {
                writing = false;
                savedState = signature;
                status = Component.translatable(
                        "designer.recipe_batch_saved",
                        documents.size(), plan.replaced()).getString();
                if (minecraft.screen == this) {
                    rebuild();
                }
            }, message -> {
                writing = false;
                status = message;
                if (minecraft.screen == this) {
                    rebuild();
                }
            });
        } catch (RuntimeException e) {
            status = e.getMessage();
        }
        // The immediate rebuild shows the exporting status and hides the form while the import
        // runs.
        rebuild();
    }

    @Override
    public void onClose() {
        // Closing is ignored until the running import reports back.
        if (!writing) {
            minecraft.setScreen(parent);
        }
    }
}
