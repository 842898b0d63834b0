/*
 * Edits a single output object in place: resource outputs get resource fields, and other outputs
 * get an item picker plus min, max and chance number fields. The static `addFields` is also used
 * by other screens. Passing the surrounding outputs array switches the picker to the output-list
 * variant with remove and drag actions.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class DesignerOutputScreen extends DesignerFormScreen {
private final Screen parent;
private final JsonObject output;
private final boolean resource;

DesignerOutputScreen(Screen parent, JsonObject output, boolean resource) {
    super(tr("output"));
    this.parent = parent;
    editorParent = parent;
    // Stored without copying, so every field edit writes straight into the caller's JSON.
    this.output = output;
    this.resource = resource;
}

@Override protected boolean showsInventory() {return true;}

@Override protected void init() {
    begin();
    addFields(this, output, resource);
    finishRows();
    button(left, footerY(), 100, Component.translatable("gui.done"), this::onClose);
}

static void addFields(DesignerFormScreen screen, JsonObject output, boolean resource) {addFields(screen, output, resource, null);}

static void addFields(DesignerFormScreen screen, JsonObject output, boolean resource, JsonArray outputs) {
    if (resource) {
    screen.note("", tr("compat.resource_help"));
    DesignerResourceFields.add(screen, output, false);
    } else {
    var minecraft = Minecraft.getInstance();
    screen.anchor("item");
    screen.rows.add(new Row("output_item", (x, y, w) -> {
        // The picked stack is turned into an ingredient JSON through the current level's registry
        // access and stored under "item".
        var picked = (Consumer<ItemStack>) stack -> output.add("item", BeeDesignerSelections.ingredient(
        BeeDesignerSelections.item(stack, minecraft.level.registryAccess()), minecraft.level.registryAccess(), true));
        // Without an outputs array the output cannot be removed or reordered from here, so a plain
        // item button is used.
        if (outputs == null) screen.virtualItem(x, y, w, DesignerStackButton.decode(output.get("item")), tr("pick_item").getString(), picked);
        else screen.virtualOutputItem(x, y, w, DesignerStackButton.decode(output.get("item")), tr("pick_item").getString(), picked, outputs, output);
    }));
    screen.number("minimum", output, "min", "1");
    screen.number("maximum", output, "max", "1");
    screen.number("chance", output, "chance", "1");
    }
}

@Override public void onClose() {minecraft.setScreen(parent);}
}
