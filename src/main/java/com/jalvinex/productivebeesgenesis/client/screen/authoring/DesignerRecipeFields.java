/*
 * Builds the designer form rows for one recipe JSON object, choosing the fields from its "type"
 * string and writing each edit straight back into that same object. add() sets the screen scope to
 * the recipe's path, appends rows for the type, then rows for raw JSON and conditions, and resets
 * the scope to empty. Each row carries a callback that receives x, y and width, so widgets read
 * the recipe's current state each time they are placed. Pickers and sub-screens receive the owning
 * screen so they can return to it after an edit.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;

import java.math.BigDecimal;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerRecipeFields {
    private final DesignerFormScreen screen;
    /**
     * Client singleton; the pickers and ingredient encoding use its current level's registry
     * access when they run.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    private final JsonObject recipe;
    private final String id;

    DesignerRecipeFields(DesignerFormScreen screen, JsonObject recipe, String id) {
        this.screen = screen;
        this.recipe = recipe;
        this.id = id;
    }

    void add() {
        // The scope is set before any anchor and must be reset to empty on every exit, which both
        // return paths in this method do.
        screen.scope("recipes/" + id);
        screen.anchor("type");
        String type = recipe.get("type").getAsString();
        // Shared conversions get only a read-only notice and a JSON view opened with the extra
        // true flag; the type fields and the advanced and conditions rows are skipped.
        if (BeeDesignerWorldConversions.shared(recipe)) {
            screen.note("", DesignerFormScreen.tr("conversion_shared_readonly"));
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(x, y, width, DesignerFormScreen.tr("runtime_data"),
                    () -> minecraft.setScreen(new DesignerJsonScreen(screen, recipe, id, true)))));
            screen.scope("");
            return;
        }
        switch (type) {
            case "productivebees:bottler" -> {
                ingredient("ingredient", recipe, "ingredient");
                screen.rows.add(new DesignerFormScreen.Row("fluid", (x, y, width) -> screen.addRenderableWidget(
                        new DesignerResourceButton(x, y, width, recipe.getAsJsonObject("fluid"), true, () -> minecraft.setScreen(
                                DesignerResourcePicker.open(screen, "fluid", selected -> {
                                    // A rejected selection leaves "fluid" unchanged and shows the
                                    // exception message in the screen status instead of closing
                                    // with an error.
                                    try {
                                        recipe.add("fluid", BeeDesignerSelections.bottlerFluid(
                                                selected, recipe.getAsJsonObject("fluid"), minecraft.level.registryAccess()));
                                    } catch (IllegalArgumentException exception) {
                                        screen.status = exception.getMessage();
                                    }
                                }))))));
                // The amount lives inside the fluid object, defaults to 250, and is limited to the
                // range 1 to Integer.MAX_VALUE.
                screen.number("fluid_amount", recipe.getAsJsonObject("fluid"), "amount", "250",
                        DesignerNumberRange.of(1.0, Integer.MAX_VALUE, true));
                // The result is decoded again each time the row is placed, so the button shows
                // whatever the egg screen last stored under "result".
                screen.rows.add(new DesignerFormScreen.Row("egg_output", (x, y, width) -> screen.stackButton(
                        x, y, width, DesignerStackButton.decode(recipe.get("result")), "",
                        () -> minecraft.setScreen(new DesignerEggScreen(screen, recipe.getAsJsonObject("result"),
                                value -> recipe.add("result", value))))));
                screen.note("", DesignerFormScreen.tr("bottler_help"));
            }
            // Both conversion kinds are handled entirely by DesignerConversionFields.
            case "productivebees:item_conversion", "productivebees:block_conversion" ->
                    DesignerConversionFields.add(screen, recipe);
            case "productivebees:bee_breeding" -> {
                screen.bee("parent1", recipe, "parent1", "minecraft:bee");
                screen.bee("parent2", recipe, "parent2", "minecraft:bee");
                screen.bee("offspring", recipe, "offspring", "minecraft:bee");
                // A parent death chance defaults to "0" when the key is absent.
                screen.number("parent_death", recipe, "parentDeathChance", "0");
                screen.note("", DesignerFormScreen.tr("industrial_breeding_help"));
            }
            case "productivebees:bee_conversion" -> {
                screen.bee("conversionSource", recipe, "source", "minecraft:bee");
                screen.bee("conversionResult", recipe, "result", "minecraft:bee");
                ingredient("conversionItem", recipe, "item");
                screen.number("chance", recipe, "chance", "1");
            }
            case "productivebees:bee_spawning" -> {
                ingredient("spawningNest", recipe, "ingredient");
                ingredient("spawn_item", recipe, "spawn_item");
                biomes();
            }
            case "productivebees:bee_fishing" -> {
                biomes();
                screen.number("chance", recipe, "chance", "0.05");
            }
            case "minecraft:crafting_shapeless", "minecraft:crafting_shaped" -> {
                DesignerCraftingGrid.add(screen, recipe);
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(
                        x, y, width, DesignerFormScreen.tr("crafting_expand_grid"),
                        () -> minecraft.setScreen(new DesignerCraftingScreen(screen, recipe)))));
                screen.anchor("result");
                screen.rows.add(new DesignerFormScreen.Row("egg_output", (x, y, width) -> screen.stackButton(
                        x, y, width, DesignerStackButton.decode(recipe.get("result")),
                        DesignerFormScreen.tr("egg_output").getString(),
                        () -> minecraft.setScreen(new DesignerEggScreen(screen, recipe.getAsJsonObject("result"),
                                value -> recipe.add("result", value))))));
            }
            // Any other type, such as centrifuge or advanced beehive recipes, is treated as a
            // production recipe with an output list.
            default -> production(type);
        }
        // These rows follow every type branch, so each editable recipe can still be edited as raw
        // JSON or given conditions.
        screen.anchor("advanced");
        screen.rows.add(new DesignerFormScreen.Row("advanced", (x, y, width) -> screen.button(
                x, y, width, DesignerFormScreen.tr("edit_json"),
                () -> minecraft.setScreen(new DesignerJsonScreen(screen, recipe, id)))));
        screen.anchor("neoforge:conditions");
        screen.rows.add(new DesignerFormScreen.Row("conditions", (x, y, width) -> screen.button(
                x, y, width, DesignerFormScreen.tr("edit_conditions"),
                () -> minecraft.setScreen(new DesignerConditionsScreen(screen, recipe, "neoforge:conditions")))));
        screen.scope("");
    }

    private void biomes() {
        screen.anchor("biomes");
        screen.rows.add(new DesignerFormScreen.Row("biomes", (x, y, width) -> screen.button(
                x, y, width, DesignerFormScreen.tr("choose_biomes"),
                () -> minecraft.setScreen(new DesignerBiomeScreen(screen, recipe)))));
    }

    /**
     * Types with the "productivebeesgenesis:" prefix are industrial, which uses snake_case keys
     * and energy outputs. For example, "productivebees:advanced_beehive" reads "results", while
     * any other type reads "outputs".
     */
    private void production(String type) {
        boolean industrial = type.startsWith("productivebeesgenesis:");
        String key = type.equals("productivebees:advanced_beehive") ? "results" : "outputs";
        // When the key is absent, a detached empty array is used and is only attached to the
        // recipe once the add button stores a first output.
        JsonArray outputs = recipe.has(key) ? recipe.getAsJsonArray(key) : new JsonArray();
        // "productivebees:centrifuge" gets the default-time switch. Other types ending in
        // centrifuge or centrifuging get a plain number defaulting to 200, stored under
        // processing_time if industrial and processingTime otherwise.
        if (type.endsWith("centrifuging") || type.endsWith("centrifuge")) {
            if (type.equals("productivebees:centrifuge")) {
                defaultCentrifugeTime();
            } else {
                screen.number("processing_time", recipe, industrial ? "processing_time" : "processingTime", "200");
            }
        }
        // Only resource centrifuging types offer this toggle, which is off when the key is
        // missing.
        if (type.endsWith("resource_centrifuging")) {
            screen.toggle("include_pb_outputs", recipe, "include_pb_outputs", false);
        }
        if (type.equals("productivebees:centrifuge")) {
            screen.anchor("fluid");
            screen.rows.add(new DesignerFormScreen.Row("fluid", (x, y, width) -> {
                // Leaves room for the 22 px clear button and its 4 px gap.
                int widget = Math.min(width - 26, 230);
                // A picked fluid is stored as a fluid output with a starting amount of 1000.
                Runnable picker = () -> minecraft.setScreen(DesignerResourcePicker.open(
                        screen, "fluid", selected -> recipe.add("fluid", BeeDesignerSelections.fluidOutput(
                                selected, minecraft.level.registryAccess(), 1000))));
                if (recipe.has("fluid")) {
                    screen.addRenderableWidget(new DesignerResourceButton(x, y, widget,
                            recipe.getAsJsonObject("fluid"), true, picker));
                } else {
                    screen.button(x, y, widget, DesignerFormScreen.tr("pick_fluid"), picker);
                }
                // A FluidStack dragged onto the row goes through the same conversion as the
                // picker.
                screen.ghost(x, y, widget, value -> value instanceof FluidStack, value -> recipe.add("fluid",
                        BeeDesignerSelections.fluidOutput(DesignerFormScreen.selection(value),
                                minecraft.level.registryAccess(), 1000)));
                // The clear button sits right after the widget. With width 300, the widget is 230
                // wide and the button starts at x + 234. Clearing rebuilds the form so the amount
                // row disappears.
                screen.button(x + widget + 4, y, 22,
                        Component.literal("×"), () -> { recipe.remove("fluid"); screen.rebuild(); });
            }));
            // The amount row edits the fluid object itself, so it is added only once a fluid
            // exists.
            if (recipe.has("fluid")) {
                screen.number("fluid_amount", recipe.getAsJsonObject("fluid"), "amount", "1000");
            }
        }
        // Each output gets its own scope ending in its index, so anchors inside it refer to that
        // array element.
        for (int index = 0; index < outputs.size(); index++) {
            screen.scope("recipes/" + id + "/" + key + '/' + index);
            screen.anchor("");
            JsonObject output = outputs.get(index).getAsJsonObject();
            // Industrial outputs are never decoded as items. They, and item outputs that decode to
            // an empty stack, take their heading from the "kind" option, defaulting to "output".
            var stack = industrial ? ItemStack.EMPTY : DesignerStackButton.decode(output.get("item"));
            var name = stack.isEmpty() ? DesignerFormScreen.option(
                    BeeDesignerDocument.text(output, "kind", "output")) : stack.getHoverName();
            // Headings count from 1 while the array index counts from 0.
            screen.outputHeading(Component.translatable("designer.output_numbered", index + 1, name), outputs, output);
            DesignerOutputScreen.addFields(screen, output, industrial, outputs);
        }
        // The scope returns to the recipe itself so the add button anchors at the array key.
        screen.scope("recipes/" + id);
        screen.anchor(key);
        screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(
                x, y, width, DesignerFormScreen.tr("add_output"), () -> {
                    // At 16 outputs, a further click only sets the status key and adds nothing.
                    if (outputs.size() >= 16) {
                        screen.status = "designer.error.outputs";
                        return;
                    }
                    JsonObject output;
                    // New industrial outputs start as 1000 FE of energy with chance 1, and others
                    // start as a diamond item output.
                    if (industrial) {
                        output = new JsonObject();
                        output.addProperty("kind", "energy");
                        output.addProperty("energy_type", "FE");
                        output.addProperty("amount", "1000");
                        output.addProperty("chance", 1);
                    } else {
                        JsonObject item = new JsonObject();
                        item.addProperty("item", "minecraft:diamond");
                        output = BeeDesignerDocument.itemOutput(item);
                    }
                    outputs.add(output);
                    // This attaches a freshly created array. For an existing array, it stores the
                    // same object again.
                    recipe.add(key, outputs);
                    screen.rebuild();
                })));
    }

    /**
     * The switch shows the state read when the row was built. With processingTime absent or "0",
     * signum is 0, so the default is on and the note shows the configured value and that value
     * divided by 20. For example, 400 gives 20.0. Turning it off writes the configured value;
     * turning it on removes the key.
     */
    private void defaultCentrifugeTime() {
        String current = BeeDesignerDocument.text(recipe, "processingTime", "0");
        // A non-positive processing time means the configured default applies.
        boolean useDefault = false;
        try {
            // Text that is not a number leaves the default off, and the number field shows it for
            // editing.
            useDefault = new BigDecimal(current).signum() <= 0;
        } catch (NumberFormatException ignored) {
        }
        // Copied into a new local because the lambda below needs a variable that is never
        // reassigned.
        boolean defaultTime = useDefault;
        int defaultValue = ProductiveBeesConfig.GENERAL.centrifugeProcessingTime.get();
        screen.anchor("processingTime");
        screen.rows.add(new DesignerFormScreen.Row("follow_default_time", (x, y, width) -> screen.addRenderableWidget(
                new DesignerTheme.Switch(x, y, Math.min(width, 100), defaultTime, () -> {
                    if (defaultTime) {
                        recipe.addProperty("processingTime", defaultValue);
                    } else {
                        recipe.remove("processingTime");
                    }
                    screen.rebuild();
                }))));
        if (defaultTime) {
            screen.note("processing_time", Component.translatable(
                    "designer.world_default_time", defaultValue, defaultValue / 20.0));
        } else {
            screen.number("processing_time", recipe, "processingTime", Integer.toString(defaultValue));
        }
    }

    /**
     * The id parameter hides the field of the same name. It labels the row and, when it is
     * "spawningNest", sets the flag passed to the ingredient screen. A null result from that
     * screen removes the key.
     */
    private void ingredient(String id, JsonObject owner, String key) {
        screen.anchor(key);
        screen.rows.add(new DesignerFormScreen.Row(id, (x, y, width) -> {
            screen.stackButton(x, y, width, DesignerStackButton.decode(owner.get(key)),
                    DesignerFormScreen.tr("material").getString(), () -> minecraft.setScreen(new DesignerIngredientScreen(screen, owner, key,
                            value -> { if (value == null) owner.remove(key); else owner.add(key, value); },
                            id.equals("spawningNest"))));
            // An ItemStack dragged onto the row is stored as an encoded ingredient.
            screen.ghost(x, y, width, value -> value instanceof ItemStack,
                    value -> owner.add(key, encodeIngredient((ItemStack) value)));
        }));
    }

    /**
     * Encodes a component-matching ingredient for the stack to JSON with the level's registries.
     * getOrThrow throws if encoding fails, so nothing is stored in that case.
     */
    private JsonElement encodeIngredient(ItemStack stack) {
        return Ingredient.CODEC.encodeStart(minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                DataComponentIngredient.of(true, stack)).getOrThrow();
    }
}
