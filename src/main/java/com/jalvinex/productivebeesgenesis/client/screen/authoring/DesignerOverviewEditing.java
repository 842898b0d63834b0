/*
 * Adds editor rows for the recipes and production nodes of a bee overview document. `recipe` uses
 * machine-recipe fields when a machine host is recognised and plain recipe fields otherwise.
 * `productionTime` makes one processing-time field drive every timed recipe of a node.
 * `productionFields` lists each output with a heading and its fields. Each method sets a scope
 * path before adding rows, and the machine path and the production helpers reset it to "" at the
 * end.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class DesignerOverviewEditing {
private DesignerOverviewEditing() {}

static void recipe(DesignerFormScreen screen, JsonObject overview, String id, JsonObject recipe, Runnable summary) {
    BeeDesignerMachineRecipes.Host host = BeeDesignerMachineRecipes.host(recipe);
    // Without a machine host, crafting recipes get a summary first and then the generic recipe
    // fields; the early return sets no scope.
    if (host == null) {
    if (recipe.get("type").getAsString().startsWith("minecraft:crafting_")) DesignerRecipeSummary.add(screen, overview, id, recipe, summary);
    new DesignerRecipeFields(screen, recipe, id).add();
    return;
    }
    var minecraft = Minecraft.getInstance();
    screen.scope("recipes/" + id);
    screen.note("", DesignerRecipeSummary.machineFlow(recipe));
    screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> screen.button(x, y, w, DesignerFormScreen.tr("view_jei"), () -> viewJei(screen, id, recipe))));
    // MMR recipes store the time under "time"; every other host uses "duration", defaulting to 20.
    screen.number("machine_processing_time", recipe, host == BeeDesignerMachineRecipes.Host.MMR ? "time" : "duration", "20");
    // Only MI recipes get an energy field.
    if (host == BeeDesignerMachineRecipes.Host.MI) screen.number("machine_eu", recipe, "eu", "1");
    for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
    screen.rows.add(new DesignerFormScreen.Row(entry.input() ? "machine_inputs" : "machine_outputs", (x, y, w) -> {
        screen.addRenderableWidget(new DesignerMachineEntryButton(x, y, w, entry,
        () -> minecraft.setScreen(new DesignerMachineMaterialScreen(screen, entry))));
        // Dropping a matching selection replaces this entry's material, then rebuilds so the
        // button shows the new value.
        screen.ghost(x, y, w, value -> DesignerMachineRecipeScreen.accepts(entry.kind(), value), value -> {
        BeeDesignerMachineRecipes.replaceMaterial(entry, BeeDesignerMachineRecipes.material(
        DesignerFormScreen.selection(value), minecraft.level.registryAccess()));
        screen.rebuild();
        });
    }));
    // Amount, chance and, for MBD2, per-tick fields appear only for host and kind pairs that
    // `supported` allows.
    if (BeeDesignerMachineRecipes.supported(host, entry.kind())) {
        screen.number("machine_amount", entry.value(), entry.amountKey(), "1", DesignerNumberRange.forMachine(entry));
        screen.number("chance", entry.node(), entry.chanceKey(), "1");
        if (host == BeeDesignerMachineRecipes.Host.MBD2) screen.toggle("machine_per_tick", entry.node(), "perTick", false);
    }
    }
    screen.scope("");
}

static void viewJei(DesignerFormScreen screen, String id, JsonObject recipe) {
    var minecraft = Minecraft.getInstance();
    // Show the recipes of the first item output, or all recipes when there is none
    for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
    // Inputs and non-item outputs are skipped, so the first item output decides which recipes are
    // shown.
    if (entry.input() || !entry.kind().equals("item")) continue;
    screen.status = BeeDesignerClient.viewRecipes(id, BeeDesignerMachineRecipes.decodeItem(entry,
    minecraft.level.registryAccess()));
    return;
    }
    screen.status = BeeDesignerClient.viewRecipes(id, ItemStack.EMPTY);
}

static void productionTime(DesignerFormScreen screen, JsonObject overview, String id, JsonObject party) {
    JsonObject optionsById = overview.getAsJsonObject("recipes");
    var timed = new ArrayList<JsonObject>();
    // Ids missing from the overview's "recipes" are skipped, and only recipes with either time key
    // are collected.
    for (var element : party.getAsJsonArray("recipe_ids")) if (optionsById.has(element.getAsString())) {
    JsonObject recipe = optionsById.getAsJsonObject(element.getAsString());
    if (recipe.has("processingTime") || recipe.has("processing_time")) timed.add(recipe);
    }
    if (timed.isEmpty()) return;
    JsonObject sharedRecipe = timed.getFirst();
    // The key spelling comes from the first timed recipe; each other recipe keeps its own spelling
    // when the value is copied.
    String timeKey = sharedRecipe.has("processingTime") ? "processingTime" : "processing_time";
    screen.scope("production_nodes/" + id);
    screen.anchor("time");
    // Edits to the first recipe's time are copied to every other timed recipe
    screen.number("processing_time", sharedRecipe, timeKey, "200",
        DesignerNumberRange.forField("processing_time", timeKey), typed -> {
    // If the first recipe has processingTime and another has processing_time, typing 300 sets the
    // other's processing_time to its own copy of 300.
    for (JsonObject option : timed) if (option != sharedRecipe) option.add(option.has("processingTime")
        ? "processingTime" : "processing_time", sharedRecipe.get(timeKey).deepCopy());
    });
}

static void productionFields(DesignerFormScreen screen, String id, JsonObject state) {
    String type = BeeDesignerDocument.text(state, "type", "");
    boolean resource = type.startsWith("productivebeesgenesis:");
    // A type in the productivebeesgenesis namespace means resource outputs; advanced beehive
    // recipes keep outputs under "results", all others under "outputs".
    String outputKey = type.equals("productivebees:advanced_beehive") ? "results" : "outputs";
    screen.scope("recipes/" + id);
    if (state.has(outputKey)) {
    JsonArray outputs = state.getAsJsonArray(outputKey);
    for (int index = 0; index < outputs.size(); index++) {
        JsonObject output = outputs.get(index).getAsJsonObject();
        // Each output gets its own scope path by index, so fields of different outputs do not
        // share keys.
        screen.scope("recipes/" + id + "/" + outputKey + "/" + index);
        ItemStack stack = resource ? ItemStack.EMPTY : DesignerStackButton.decode(output.get("item"));
        // When there is no item (resource outputs, or an empty decode), the label falls back to
        // the output's "kind", defaulting to "output".
        Component label = stack.isEmpty() ? DesignerFormScreen.option(BeeDesignerDocument.text(output, "kind", "output")) : stack.getHoverName();
        // Headings are numbered from 1, so the output at index 0 is shown as number 1.
        screen.outputHeading(Component.translatable("designer.output_numbered", index + 1, label), outputs, output);
        DesignerOutputScreen.addFields(screen, output, resource, outputs);
    }
    }
    if (state.has("fluid")) {
    screen.scope("recipes/" + id + "/fluid");
    screen.number("fluid_amount", state.getAsJsonObject("fluid"), "amount", "1000");
    }
    screen.scope("");
}
}
