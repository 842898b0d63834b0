/*
 * Builds the read-only summary rows shown under each saved recipe on the designer's recipes page
 * by appending notes and Row entries to a DesignerFormScreen. add chooses a layout for each
 * recipe. Machine recipes (those with a host) get a flow sentence, a time note and one button per
 * entry. Every other recipe is dispatched on its type string to the item, bee, block, biomes,
 * chance, inline and itemOutput helpers, each of which appends rows. Rows hold lambdas that create
 * widgets only when the screen lays them out, so the stacks, labels and widths computed here are
 * captured at summary time. Item, bee, block, fluid and machine-entry buttons receive
 * recipeChanged.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/** Summary rows for saved recipes on the recipes page. */
final class DesignerRecipeSummary {
    private DesignerRecipeSummary() {}

    /** Display name from the recorded machine source when available, otherwise the recipe's machine or type. */
    static Component machineName(JsonObject document, String key, JsonObject recipe) {
        // machine_sources is keyed by recipe id, and Gson's getAsJsonObject returns null for an
        // absent key, so source is null when either the container or this recipe's entry is
        // missing.
        JsonObject source = document.has("machine_sources") ? document.getAsJsonObject("machine_sources").getAsJsonObject(key) : null;
        // A recorded source whose picker name is blank falls through to the recipe's own fields
        // rather than showing an empty heading.
        if (source != null) { Component name = DesignerMachinePicker.machineName(source); if (!name.getString().isBlank()) return name; }
        // Tries "machine" first, then "type", then the empty string, and formats the chosen id
        // through the form's option label.
        return DesignerFormScreen.option(BeeDesignerDocument.text(recipe, "machine", BeeDesignerDocument.text(recipe, "type", "")));
    }

    /** One readable sentence describing the machine recipe's input-to-output conversion. */
    static Component machineFlow(JsonObject recipe) {
        // Each entry gets a throwaway button at 0,0 with width 200 and a no-op callback, only so
        // its summary text can be reused; it is never added to the screen.
        List<String> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
            DesignerMachineEntryButton button = new DesignerMachineEntryButton(0, 0, 200, entry, () -> {});
            (entry.input() ? inputs : outputs).add(button.summary().getString());
        }
        // Energy is listed as an extra input only when "eu" is present and is not the literal
        // string "0"; for example "eu":"32" adds "32 EU/t".
        if (recipe.has("eu") && !recipe.get("eu").getAsString().equals("0")) inputs.add(recipe.get("eu").getAsString() + " EU/t");
        // For example, inputs [A, B] and no outputs give "A + B → " followed by the translated
        // no_materials text.
        return Component.literal(join(inputs) + " → " + join(outputs));
    }

    private static String join(List<String> values) {
        // An empty side shows the no_materials text instead of nothing, so the arrow never has a
        // blank side.
        return values.isEmpty() ? DesignerFormScreen.tr("no_materials").getString() : String.join(" + ", values);
    }

    /**
     * Appends the summary rows for one saved recipe; recipeChanged is handed to every editable
     * button so a click can report or open an edit of this recipe.
     */
    static void add(DesignerFormScreen screen, JsonObject document, String key, JsonObject recipe, Runnable recipeChanged) {
        String type = BeeDesignerDocument.text(recipe, "type", "");
        // A non-null host marks a machine recipe. The early return skips the type switch and also
        // the conditions note at the end.
        if (BeeDesignerMachineRecipes.host(recipe) != null) {
            screen.note("", machineFlow(recipe));
            // The time shown prefers "time", then "duration", and defaults to "20" when neither is
            // present.
            screen.note("", Component.translatable("designer.recipe_time", BeeDesignerDocument.text(recipe, "time", BeeDesignerDocument.text(recipe, "duration", "20"))));
            for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
                // Each entry gets its own row labelled by direction, and its button is built later
                // with the real layout position and width.
                screen.rows.add(new DesignerFormScreen.Row(entry.input() ? "machine_inputs" : "machine_outputs",
                        (x, y, width) -> screen.addRenderableWidget(new DesignerMachineEntryButton(x, y, width, entry, recipeChanged).fitted())));
            }
            return;
        }
        switch (type) {
            // Crafting shows the grid and the result button; the count control (1 to 64) is added
            // only when the result is an object that can hold a count.
            case "minecraft:crafting_shaped", "minecraft:crafting_shapeless" -> {
                DesignerCraftingGrid.add(screen, recipe);
                item(screen, "egg_output", recipe.get("result"), recipeChanged);
                if (recipe.has("result") && recipe.get("result").isJsonObject())
                    inline(screen, new DesignerInlineNumber("quantity", recipe.getAsJsonObject("result"), "count", "1", DesignerNumberRange.of(1.0, 64.0, true)));
            }
            case "productivebees:item_conversion" -> {
                item(screen, "conversion_input", recipe.get("ingredients"), recipeChanged);
                item(screen, "conversion_output", recipe.get("result"), recipeChanged);
                // Shared world conversions get no quantity control, and chance() shows their
                // chance as a plain note.
                if (!BeeDesignerWorldConversions.shared(recipe) && recipe.has("result") && recipe.get("result").isJsonObject())
                    inline(screen, new DesignerInlineNumber("quantity", recipe.getAsJsonObject("result"), "count", "1", DesignerNumberRange.of(1.0, 99.0, true)));
                chance(screen, recipe);
            }
            case "productivebees:block_conversion" -> {
                // An item input is used when "input" exists and is either not an array or a
                // non-empty array; otherwise the "from" block state is shown, and block() treats a
                // missing one as air.
                if (recipe.has("input") && (!recipe.get("input").isJsonArray() || !recipe.getAsJsonArray("input").isEmpty()))
                    item(screen, "conversion_input", recipe.get("input"), recipeChanged);
                else block(screen, "conversion_from", recipe.getAsJsonObject("from"), recipeChanged);
                block(screen, "conversion_to", recipe.getAsJsonObject("to"), recipeChanged);
                chance(screen, recipe);
            }
            case "productivebees:bee_conversion" -> {
                // bee() falls back to minecraft:bee when the source or result field is missing.
                bee(screen, "conversionSource", recipe, "source", recipeChanged);
                item(screen, "conversionItem", recipe.get("item"), recipeChanged);
                bee(screen, "conversionResult", recipe, "result", recipeChanged);
                chance(screen, recipe);
            }
            case "productivebees:bee_breeding" -> {
                bee(screen, "parent1", recipe, "parent1", recipeChanged);
                bee(screen, "parent2", recipe, "parent2", recipeChanged);
                bee(screen, "offspring", recipe, "offspring", recipeChanged);
                screen.note("", DesignerFormScreen.tr("overview_breeding_help"));
            }
            case "productivebees:bee_spawning" -> {
                item(screen, "spawningNest", recipe.get("ingredient"), recipeChanged);
                item(screen, "spawn_item", recipe.get("spawn_item"), recipeChanged);
                biomes(screen, recipe.get("biomes")); screen.note("", DesignerFormScreen.tr("overview_spawn_help"));
            }
            case "productivebees:bee_fishing" -> {
                screen.note("", DesignerFormScreen.tr("overview_fishing_help")); biomes(screen, recipe.get("biomes")); chance(screen, recipe);
            }
            case "productivebees:bottler" -> {
                item(screen, "ingredient", recipe.get("ingredient"), recipeChanged);
                // The fluid button is passed true, and its amount defaults to 250 with a range of
                // 1 up to Integer.MAX_VALUE.
                screen.rows.add(new DesignerFormScreen.Row("fluid", (x, y, width) -> screen.addRenderableWidget(new DesignerResourceButton(x, y, width, recipe.getAsJsonObject("fluid"), true, recipeChanged).fitted())));
                inline(screen, new DesignerInlineNumber("fluid_amount", recipe.getAsJsonObject("fluid"), "amount", "250", DesignerNumberRange.of(1.0, Integer.MAX_VALUE, true)));
                item(screen, "egg_output", recipe.get("result"), recipeChanged);
            }
            default -> {
                // The default branch picks one of four flow notes from two flags; for example
                // "productivebeesgenesis:x_centrifuge" sets both flags and gives
                // flow_resource_centrifuge.
                boolean centrifuge = type.endsWith("centrifuge") || type.endsWith("centrifuging");
                boolean resource = type.startsWith("productivebeesgenesis:");
                screen.note("", DesignerFormScreen.tr(centrifuge ? (resource ? "flow_resource_centrifuge" : "flow_pb_centrifuge")
                        : (resource ? "flow_resource_direct" : "flow_pb_direct")));
                if (recipe.has("ingredient")) {
                    // An advanced beehive whose ingredient is a plain string treats it as a bee
                    // species and shows a bee button; every other ingredient is shown as an item.
                    if (type.equals("productivebees:advanced_beehive") && recipe.get("ingredient").isJsonPrimitive())
                        screen.rows.add(new DesignerFormScreen.Row("bee", (x, y, width) -> screen.beeButton(x, y, width, recipe.get("ingredient").getAsString(), recipeChanged)));
                    else item(screen, "ingredient", recipe.get("ingredient"), recipeChanged);
                }
                // Advanced beehive recipes store their outputs under "results", the other types
                // under "outputs".
                String outputsField = type.endsWith("advanced_beehive") ? "results" : "outputs";
                if (recipe.has(outputsField)) for (JsonElement value : recipe.getAsJsonArray(outputsField)) {
                    JsonObject output = value.getAsJsonObject();
                    // Genesis resource outputs get a resource button plus a chance control per
                    // output; other outputs get the combined item, quantity and chance row.
                    if (type.startsWith("productivebeesgenesis:")) {
                        screen.rows.add(new DesignerFormScreen.Row("output", (x, y, width) -> screen.addRenderableWidget(
                                new DesignerResourceButton(x, y, width, output, false, recipeChanged))));
                        chance(screen, output);
                    } else itemOutput(screen, output, recipeChanged);
                }
                if (recipe.has("fluid")) {
                    // A throwaway fluid button at width 260 is fitted only to measure its width,
                    // which becomes the row's preferred width and, through fieldWidth, its flow
                    // width.
                    int fluidWidth = new DesignerResourceButton(0, 0, 260, recipe.getAsJsonObject("fluid"), true, recipeChanged).fitted().getWidth();
                    screen.rows.add(new DesignerFormScreen.Row("fluid", (x, y, width) -> screen.addRenderableWidget(new DesignerResourceButton(x, y, width, recipe.getAsJsonObject("fluid"), true, recipeChanged).fitted()), 24, false, fluidWidth).flow(fieldWidth("fluid", fluidWidth)));
                    inline(screen, new DesignerInlineNumber("fluid_amount", recipe.getAsJsonObject("fluid"), "amount", "1000", DesignerNumberRange.forField("fluid_amount", "amount")));
                }
                if (recipe.has("processingTime") || recipe.has("processing_time")) {
                    // When both spellings exist, the snake_case key "processing_time" is the one
                    // edited.
                    String time = recipe.has("processing_time") ? "processing_time" : "processingTime";
                    inline(screen, new DesignerInlineNumber("processing_time", recipe, time, "200", DesignerNumberRange.forField("processing_time", time)));
                }
                // Only the exact text "true" shows the note about including outputs.
                if (BeeDesignerDocument.text(recipe, "include_pb_outputs", "false").equals("true")) {
                    screen.note("", DesignerFormScreen.tr("overview_include_pb"));
                }
            }
        }
        // Machine recipes never reach this line because of the early return above.
        if (recipe.has("neoforge:conditions")) screen.note("conditions", DesignerFormScreen.tr("overview_conditional"));
    }

    /**
     * Puts one output's stack button and its quantity and chance controls into a single row, or
     * wraps the controls under the button when they do not fit.
     */
    private static void itemOutput(DesignerFormScreen screen, JsonObject output, Runnable recipeChanged) {
        ItemStack item = DesignerStackButton.decode(output.get("item"));
        String min = BeeDesignerDocument.text(output, "min", "1"), max = BeeDesignerDocument.text(output, "max", "1");
        List<DesignerInlineNumber> controls = new ArrayList<>();
        DesignerNumberRange quantity = DesignerNumberRange.forField("quantity", "min");
        // Equal min and max collapse into a single "quantity" control on "min", paired with "max";
        // different values get separate minimum and maximum controls with the same range.
        if (min.equals(max)) controls.add(new DesignerInlineNumber("quantity", output, "min", "1", quantity).paired("max"));
        else { controls.add(new DesignerInlineNumber("minimum_short", output, "min", "1", quantity));
            controls.add(new DesignerInlineNumber("maximum_short", output, "max", "1", quantity)); }
        controls.add(DesignerInlineNumber.probability(output, "chance"));
        // The button width is the name width plus 38, clamped to 104..260; a 50 px name gives 104,
        // a 100 px name 138, and a 300 px name 260.
        int itemWidth = Math.max(104, Math.min(260, DesignerFonts.body().width(BeeDesignerClient.itemName(item)) + 38));
        int controlWidth = DesignerInlineNumber.totalWidth(controls);
        // Button and controls share a line only if their widths plus a 24 px margin fit within the
        // screen's content width.
        boolean sameRow = itemWidth + controlWidth + 24 <= screen.contentWidth;
        // When they do not share a line, the row reserves one line for the button plus as many
        // lines as the controls wrap into within contentWidth - 8, at 24 px each.
        int displayedRows = sameRow ? 1 : 1 + DesignerInlineNumber.rows(controls, screen.contentWidth - 8);
        screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
            // On a shared line the button shrinks if needed to leave controlWidth + 20 px;
            // otherwise it spans the row minus an 8 px inset.
            Button button = screen.stackButton(x + 4, y, sameRow ? Math.min(itemWidth, width - controlWidth - 20) : width - 8, item, DesignerFormScreen.tr("output").getString(), recipeChanged);
            // The controls start 16 px right of the button on a shared line, or at a 4 px inset on
            // the next line (24 px lower).
            int controlX = sameRow ? button.getWidth() + 16 : 4;
            DesignerInlineNumber.flow(screen, controls, x + controlX, y + (sameRow ? 0 : 24), width - controlX - 4);
        }, 24 * displayedRows, true));
    }

    /**
     * Shows one item field. When the JSON cannot be decoded but is a plain id string naming a
     * registered non-air item, that item is used instead.
     */
    static void item(DesignerFormScreen screen, String name, JsonElement raw, Runnable recipeChanged) {
        ItemStack item = DesignerStackButton.decode(raw);
        if (item.isEmpty() && raw != null && raw.isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.tryParse(raw.getAsString());
            if (id != null && BuiltInRegistries.ITEM.containsKey(id) && BuiltInRegistries.ITEM.get(id) != Items.AIR)
                item = new ItemStack(BuiltInRegistries.ITEM.get(id));
        }
        ItemStack display = item;
        // Without a usable stack the label is the raw JSON text, such as a tag object printed as
        // JSON, or the translated field name when raw is null.
        Component label = display.isEmpty() ? Component.literal(raw == null ? DesignerFormScreen.tr(name).getString() : raw.toString()) : BeeDesignerClient.itemName(display);
        // Same 104..260 width clamp as in itemOutput, used as the row's preferred width and,
        // through fieldWidth, its flow width.
        int width = Math.max(104, Math.min(260, DesignerFonts.body().width(label) + 38));
        screen.rows.add(new DesignerFormScreen.Row(name, (left, top, availableWidth) -> {
            // An undecodable but present value becomes a plain text button; a null value still
            // gets a stack button, with an empty stack.
            if (display.isEmpty() && raw != null) screen.button(left, top, availableWidth, label, recipeChanged);
            else screen.stackButton(left, top, availableWidth, display, DesignerFormScreen.tr(name).getString(), recipeChanged);
        }, 24, false, width).flow(fieldWidth(name, width)));
    }

    private static void bee(DesignerFormScreen screen, String name, JsonObject recipe, String field, Runnable recipeChanged) {
        String species = BeeDesignerDocument.text(recipe, field, "minecraft:bee");
        int width = Math.max(104, Math.min(260, DesignerFonts.body().width(BeeDesignerClient.beeName(species)) + 38));
        screen.rows.add(new DesignerFormScreen.Row(name, (x, y, availableWidth) -> screen.addRenderableWidget(
                new DesignerBeeButton(x, y, availableWidth, species, recipeChanged).fitted()), 24, false, width).flow(fieldWidth(name, width)));
    }

    private static void block(DesignerFormScreen screen, String name, JsonObject blockJson, Runnable recipeChanged) {
        // A null block object or a missing "Name" both fall back to "minecraft:air".
        String id = blockJson == null ? "minecraft:air" : BeeDesignerDocument.text(blockJson, "Name", "minecraft:air");
        ResourceLocation location = ResourceLocation.tryParse(id);
        // block is null only when the id string fails to parse, and then the label is the raw id
        // and the button shows an empty stack.
        Block block = location == null ? null : BuiltInRegistries.BLOCK.get(location);
        MutableComponent label = block == null ? Component.literal(id) : block.getName();
        int width = Math.max(104, Math.min(260, DesignerFonts.body().width(label) + 38));
        screen.rows.add(new DesignerFormScreen.Row(name, (x, y, availableWidth) -> screen.stackButton(x, y, availableWidth,
                block == null ? ItemStack.EMPTY : block.asItem().getDefaultInstance(), label.getString(), recipeChanged), 24, false, width).flow(fieldWidth(name, width)));
    }

    private static void biomes(DesignerFormScreen screen, JsonElement raw) {
        // A missing field or an empty array both mean the recipe is not limited by biome.
        if (raw == null || (raw.isJsonArray() && raw.getAsJsonArray().isEmpty()))
            screen.note("biomes", DesignerFormScreen.tr("any_biome"));
        else {
            // A single non-array value is wrapped so that one loop handles both shapes.
            List<JsonElement> values = raw.isJsonArray() ? raw.getAsJsonArray().asList() : List.of(raw);
            List<String> names = new ArrayList<>();
            for (JsonElement value : values) {
                String id = value.getAsString();
                ResourceLocation location = ResourceLocation.tryParse(id);
                // Each id is shown through the key "biome.<namespace>.<path>" with the raw id as
                // fallback; "minecraft:plains" looks up "biome.minecraft.plains".
                names.add(location == null ? id : Component.translatableWithFallback(
                        "biome." + location.getNamespace() + "." + location.getPath(), id).getString());
            }
            screen.note("biomes", Component.literal(String.join(" · ", names)));
        }
    }

    private static void chance(DesignerFormScreen screen, JsonObject recipe) {
        // Shared conversions show their chance as fixed text, defaulting to "1"; all other recipes
        // get an editable probability control on "chance".
        if (BeeDesignerWorldConversions.shared(recipe))
            screen.note("chance", Component.literal(BeeDesignerDocument.text(recipe, "chance", "1")));
        else inline(screen, DesignerInlineNumber.probability(recipe, "chance"));
    }

    /** Adds a number control that joins the preceding row when space allows. */
    private static void inline(DesignerFormScreen screen, DesignerInlineNumber number) {
        // The control is inset 4 px on each side; its flow width (its own width plus 8) and
        // joined() let it sit beside the preceding row.
        screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> number.add(screen, x + 4, y, width - 8), 24, true)
                .flow(number.width() + 8).joined());
    }

    /**
     * The flow width is the translated label width, plus the control width, plus 14 px of spacing.
     */
    private static int fieldWidth(String name, int value) {
        return DesignerFonts.body().width(DesignerFormScreen.tr(name)) + value + 14;
    }
}
