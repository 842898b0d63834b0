/*
 * Builds the form rows that edit one world-conversion JSON object in place. The "type" field picks
 * the layout: an item layout with an input ingredient, a result and a quantity, or a block layout
 * with a block-state or ingredient matcher plus a target state. Every row callback writes straight
 * into the given JsonObject, so the form and the object share state. The ingredient and state
 * helpers each register an anchor before adding their row, and both layouts end with the same
 * chance and pollination rows.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;

final class DesignerConversionFields {
    private DesignerConversionFields() {}

    /**
     * Precondition: conversion has a string "type" member, because get returns null for a missing
     * key and getAsString would then fail. The second note lists the bees that own this
     * conversion, joined with ", ".
     */
    static void add(DesignerFormScreen form, JsonObject conversion) {
        Minecraft minecraft = Minecraft.getInstance();
        form.note("", DesignerFormScreen.tr("conversion_help"));
        form.note("conversion_bees", Component.literal(String.join(", ", BeeDesignerWorldConversions.owners(conversion))));
        // Only this exact type gets the item layout; every other type value falls through to the
        // block-state layout.
        if (conversion.get("type").getAsString().equals("productivebees:item_conversion")) {
            ingredient(form, conversion, "ingredients", "conversion_input");
            form.anchor("result");
            form.rows.add(new DesignerFormScreen.Row("conversion_output",
                    (x, y, width) -> form.virtualItem(x, y, width, DesignerStackButton.decode(conversion.get("result")),
                            DesignerFormScreen.tr("pick_item").getString(), selection -> {
                        // The chosen selection is resolved against the open level's registries, so
                        // a level must be loaded. The "stack" object is deep-copied before the
                        // count is added, which keeps the stored result separate from the
                        // selection data.
                        var item = BeeDesignerSelections.item(selection, minecraft.level.registryAccess())
                                .getAsJsonObject("stack").deepCopy();
                        var result = conversion.get("result");
                        // Picking a new item keeps the current count, or uses 1 if none was set
                        // (a result given as an item id has none), so changing the item never
                        // resets the quantity.
                        item.add("count", result.isJsonObject() && result.getAsJsonObject().has("count")
                                ? result.getAsJsonObject().get("count").deepCopy() : new JsonPrimitive(1));
                        conversion.add("result", item);
                    })));
            // A result given as an item id has no count to edit.
            if (conversion.get("result").isJsonObject())
                form.number("quantity", conversion.getAsJsonObject("result"), "count", "1",
                        DesignerNumberRange.of(1D, 99D, true));
        } else {
            // An input counts as present when the key exists and is either not an array or a
            // non-empty array. For example, "input": [] counts as no input, so the state matcher
            // is shown instead.
            boolean input = conversion.has("input")
                    && (!conversion.get("input").isJsonArray() || !conversion.getAsJsonArray("input").isEmpty());
            // Choosing ingredient mode seeds "input" with a copper block item so the ingredient
            // row has something to decode; choosing state mode removes "input" entirely. The
            // highlighted option comes from the input flag captured when the row was built.
            form.rows.add(new DesignerFormScreen.Row("conversion_match",
                    (x, y, width) -> form.selection(x, y, width, input ? "conversion_ingredient" : "conversion_state",
                            new String[] {"conversion_state", "conversion_ingredient"}, value -> {
                                if (value.equals("conversion_ingredient")) {
                                    var copper = new JsonObject();
                                    copper.addProperty("item", "minecraft:copper_block");
                                    conversion.add("input", copper);
                                } else conversion.remove("input");
                            })));
            // "from" is shown only when matching by block state, while "to" is shown in both
            // modes, since both produce a target state.
            if (input) ingredient(form, conversion, "input", "conversion_input");
            else state(form, conversion, "from", "conversion_from");
            state(form, conversion, "to", "conversion_to");
        }
        // These rows apply to both layouts: chance defaults to "1" and pollinates defaults to
        // false.
        form.number("chance", conversion, "chance", "1");
        form.toggle("conversion_pollinates", conversion, "pollinates", false);
    }

    /**
     * The button shows the decoded element stored under owner[key] and opens the ingredient
     * screen, which returns to this form. A null result from that screen leaves the stored value
     * as it was.
     */
    private static void ingredient(DesignerFormScreen form, JsonObject owner, String key, String label) {
        form.anchor(key);
        form.rows.add(new DesignerFormScreen.Row(label, (x, y, width) -> form.stackButton(
                x, y, width, DesignerStackButton.decode(owner.get(key)),
                DesignerFormScreen.tr("material").getString(),
                () -> Minecraft.getInstance().setScreen(new DesignerIngredientScreen(
                        form, owner, key, value -> { if (value != null) owner.add(key, value); }, false)))));
    }

    /**
     * The value is read as {"Name": id, "Properties": {...}}. A missing key gives a detached empty
     * object, so the id defaults to "minecraft:air", and the object is attached to owner only when
     * a property is edited.
     */
    private static void state(DesignerFormScreen form, JsonObject owner, String key, String label) {
        var state = owner.has(key) ? owner.getAsJsonObject(key) : new JsonObject();
        String blockId = BeeDesignerDocument.text(state, "Name", "minecraft:air");
        // A malformed id makes tryParse return null, and the button then shows an empty stack
        // while its label still shows the raw id text.
        var parsed = ResourceLocation.tryParse(blockId);
        var block = parsed == null ? null : BuiltInRegistries.BLOCK.get(parsed);
        form.anchor(key);
        form.rows.add(new DesignerFormScreen.Row(label, (x, y, width) -> form.stackButton(
                x, y, width, block == null ? ItemStack.EMPTY : block.asItem().getDefaultInstance(),
                blockId, () -> Minecraft.getInstance().setScreen(DesignerResourcePicker.open(form, "block", selection -> {
                    // Picking a block replaces the whole state with just the new Name, so
                    // properties set for the previous block are not carried over.
                    var parsedState = new JsonObject();
                    parsedState.add("Name", selection.get("id"));
                    owner.add(key, parsedState);
                })))));
        // The properties group is skipped when the block could not be resolved or its state has no
        // properties.
        if (block == null || block.getStateDefinition().getProperties().isEmpty()) return;
        form.group("conversion_properties_" + key, true, () -> {
            for (Property<?> property : block.getStateDefinition().getProperties()) {
                String name = property.getName();
                var properties = state.has("Properties") ? state.getAsJsonObject("Properties") : new JsonObject();
                // Each selection offers "conversion_default" first and then every serialized
                // value. An absent property key reads as the default entry.
                String current = BeeDesignerDocument.text(properties, name, "conversion_default");
                var values = new ArrayList<String>();
                values.add("conversion_default");
                property.getPossibleValues().forEach(value -> values.add(propertyValue(property, value)));
                form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                    form.fixedNote(Component.literal(name), x, y, 110, 20);
                    form.selection(x + 116, y, Math.max(50, width - 116), current, values.toArray(new String[0]), value -> {
                        // Choosing the default removes the key so the property is left
                        // unspecified. Both objects are then written back because either may still
                        // be detached, for example when the state or its Properties object was
                        // freshly created above.
                        if (value.equals("conversion_default")) properties.remove(name);
                        else properties.addProperty(name, value);
                        state.add("Properties", properties);
                        owner.add(key, state);
                    });
                }));
            }
        });
    }

    /**
     * The raw casts let getName accept the wildcard value. The values always come from the same
     * property's getPossibleValues, so the types match.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String propertyValue(Property<?> property, Comparable<?> value) {
        return ((Property) property).getName((Comparable) value);
    }

}
