/*
 * A form for editing one input or output of a machine recipe, changing the Entry's JSON in place.
 * init builds rows by host and kind: unsupported combinations get only a raw JSON editor, and
 * supported ones get a material button, amount and chance fields, item and egg pickers, and extra
 * option groups for MBD2 and MMR. Every picker opened from here reports back through replace or a
 * direct write, and replace stores the new material through BeeDesignerMachineRecipes. It rebuilds
 * only while this screen is shown. Done and onClose return to the opening screen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerMachineMaterialScreen extends DesignerFormScreen {
    private final Screen parent;
    private final BeeDesignerMachineRecipes.Entry entry;

    DesignerMachineMaterialScreen(Screen parent, BeeDesignerMachineRecipes.Entry entry) {
        // The title depends on whether the entry is an input or an output.
        super(tr(entry.input() ? "machine_input" : "machine_output"));
        this.parent = parent;
        editorParent = parent;
        this.entry = entry;
    }

    /**
     * The inventory panel appears only for supported, non-energy kinds, the cases where init adds
     * a material row to drop onto.
     */
    @Override protected boolean showsInventory() {
        return BeeDesignerMachineRecipes.supported(entry.host(), entry.kind())
                && !entry.kind().equals("energy");
    }

    @Override protected void init() {
        begin();
        section("machine_material");
        // Unsupported host/kind pairs return early with just a note, the JSON editor and Done, so
        // no typed field touches content this code cannot read.
        if (!BeeDesignerMachineRecipes.supported(entry.host(), entry.kind())) {
            note("", tr("machine_unknown_content"));
            rows.add(new DesignerFormScreen.Row("advanced", (x, y, w) -> button(x, y, w, tr("edit_json"),
                    () -> minecraft.setScreen(new DesignerJsonScreen(this, entry.node(),
                            tr("machine_material").getString())))));
            finishRows();
            button(left, footerY(), 72, Component.translatable("gui.done"), this::onClose);
            return;
        }
        if (!entry.kind().equals("energy")) {
            // The drop area takes the fitted button's width; resources that pass accepts for this
            // kind become a selection and go through replace, the same path as clicking and
            // picking.
            rows.add(new DesignerFormScreen.Row("material", (x, y, w) -> ghost(x, y, addRenderableWidget(
                    new DesignerMachineEntryButton(x, y, w, entry, this::choose).fitted()).getWidth(),
                    resource -> DesignerMachineRecipeScreen.accepts(entry.kind(), resource),
                    resource -> replace(selection(resource)))));
        }
        // Amount is stored in the material value under amountKey and chance in the node under
        // chanceKey, matching where the entry button reads them.
        number("machine_amount", entry.value(), entry.amountKey(), "1",
                DesignerNumberRange.forMachine(entry));
        number("chance", entry.node(), entry.chanceKey(), "1");
        if (entry.kind().equals("item")) {
            // Only item inputs may be a full ingredient, such as a tag, rather than a single
            // stack.
            if (entry.input()) rows.add(new DesignerFormScreen.Row("", (x, y, w) -> button(x, y, w,
                    tr("machine_item_or_tag"), () -> {
                // MMR nests the ingredient under "ingredient"; other hosts keep it as the value
                // itself.
                JsonElement materialJson = entry.host() == BeeDesignerMachineRecipes.Host.MMR
                        ? entry.value().get("ingredient") : entry.value();
                minecraft.setScreen(new DesignerIngredientScreen(this, materialJson, ingredient -> {
                    // A null or non-object result is rejected by throwing before anything is
                    // written to the entry.
                    if (ingredient == null || !ingredient.isJsonObject()) {
                        throw new IllegalArgumentException("designer.error.machine_output_item");
                    }
                    BeeDesignerMachineRecipes.replaceMaterial(entry, ingredient.getAsJsonObject());
                }));
            })));
            // Picking a species stores that species' egg item as the material.
            rows.add(new DesignerFormScreen.Row("", (x, y, w) -> button(x, y, w, tr("choose_bee_egg"),
                    () -> minecraft.setScreen(
                    new DesignerBeePicker(this, species -> replace(BeeDesignerSelections.item(
                            BeeDesignerEggs.egg(species), minecraft.level.registryAccess())))))));
            // Egg components are offered only for outputs whose current item identity resolves to
            // a bee.
            if (!entry.input() && BeeDesignerEggs.bee(BeeDesignerMachineRecipes.itemIdentity(entry)) != null) {
                rows.add(new DesignerFormScreen.Row("", (x, y, w) -> button(x, y, w, tr("egg_components"), () -> {
                    // The egg JSON carries the recipe amount as "count" (copied, default 1) so the
                    // egg editor shows and edits it.
                    JsonObject egg = BeeDesignerMachineRecipes.itemIdentity(entry);
                    egg.add("count", entry.value().has(entry.amountKey())
                            ? entry.value().get(entry.amountKey()).deepCopy() : new JsonPrimitive(1));
                    minecraft.setScreen(new DesignerEggScreen(this, egg, edited -> {
                        BeeDesignerMachineRecipes.replaceMaterial(entry,
                                BeeDesignerMachineRecipes.itemMaterial(edited));
                        // After the material is replaced, the edited count is written back as the
                        // recipe amount, defaulting to 1.
                        entry.value().add(entry.amountKey(), edited.has("count")
                                ? edited.get("count").deepCopy() : new JsonPrimitive(1));
                    }));
                })));
            }
        }
        // MBD2 options are stored as plain fields on the entry node, with the defaults shown when
        // absent.
        if (entry.host() == BeeDesignerMachineRecipes.Host.MBD2) {
            group("machine_content_options", true, () -> {
                toggle("machine_per_tick", entry.node(), "perTick", false);
                number("machine_tier_chance", entry.node(), "tierChanceBoost", "0");
                field("machine_slot_name", entry.node(), "slotName", "");
                field("machine_ui_name", entry.node(), "uiName", "");
            });
        }
        if (entry.host() == BeeDesignerMachineRecipes.Host.MMR) {
            group("machine_position", true, () -> {
                // A missing position starts as a detached object; it joins the node only through
                // create, so merely opening the group adds nothing.
                JsonObject position = entry.node().has("position")
                        ? entry.node().getAsJsonObject("position") : new JsonObject();
                // Stores the position object with both coordinates once either one is edited
                Consumer<String> create = value -> {
                    if (!position.has("x")) position.addProperty("x", 0);
                    if (!position.has("y")) position.addProperty("y", 0);
                    entry.node().add("position", position);
                };
                number("machine_x", position, "x", "0", DesignerNumberRange.forField(
                        "machine_x", "x"), create);
                number("machine_y", position, "y", "0", DesignerNumberRange.forField(
                        "machine_y", "y"), create);
                note("", tr("machine_position_help"));
            });
        }
        rows.add(new DesignerFormScreen.Row("advanced", (x, y, w) -> button(x, y, w, tr("edit_json"),
                () -> minecraft.setScreen(new DesignerJsonScreen(this, entry.node(),
                        tr("machine_material").getString())))));
        finishRows();
        button(left, footerY(), 72, Component.translatable("gui.done"), this::onClose);
    }

    /**
     * Items use the item picker and every other kind uses the resource picker, but both end in
     * replace.
     */
    private void choose() {
        if (entry.kind().equals("item")) {
            minecraft.setScreen(new BeeDesignerItemPicker(this, stack -> replace(
                    BeeDesignerSelections.item(stack, minecraft.level.registryAccess()))));
            return;
        }
        minecraft.setScreen(DesignerResourcePicker.open(this, entry.kind(), this::replace));
    }

    /**
     * material() turns a picker selection into the entry's stored form using the level's
     * registries.
     */
    private void replace(JsonObject material) {
        BeeDesignerMachineRecipes.replaceMaterial(entry,
                BeeDesignerMachineRecipes.material(material, minecraft.level.registryAccess()));
        // If a picker is still showing, the rebuild is skipped; init runs again when this screen
        // is set back.
        if (minecraft.screen == this) rebuild();
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
