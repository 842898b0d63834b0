/*
 * Builds an editing form for one machine recipe held as a JsonObject, where each widget writes
 * straight into that object. init first resolves which machine host the recipe targets and stops
 * with only an error status if there is none. The host then picks the processing-time key, whether
 * eu or priority is shown, and whether the canvas group appears. materials runs once for inputs
 * and once for outputs, giving each entry its own row and ending with a row of add buttons. add
 * and append send new materials through pickers before appending them, and edits that reshape the
 * list call rebuild so the rows match the recipe again.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerMachineRecipeScreen extends DesignerFormScreen {
    private final Screen parent;
    private final JsonObject recipe;
    private final JsonObject source;
    private final String id;

    DesignerMachineRecipeScreen(Screen parent, JsonObject recipe, String id, JsonObject source) {
        super(tr("machine_recipe"));
        this.parent = parent;
        this.recipe = recipe;
        this.id = id;
        // A missing source becomes an empty object, so the has and text lookups in the source
        // group and the add row need no null checks.
        this.source = source == null ? new JsonObject() : source;
        this.editorParent = parent;
    }

    @Override
    protected boolean showsInventory() {
        return true;
    }

    @Override
    protected void init() {
        begin();
        scope("recipes/" + id);
        anchor("type");
        anchor("machine");
        // When host returns null the form stops here with only the error status, because every
        // field key below depends on the host.
        var host = BeeDesignerMachineRecipes.host(recipe);
        if (host == null) {
            status = "designer.error.machine_type";
            return;
        }
        section("machine_settings");
        note("", DesignerMachinePicker.machineName(source));
        rows.add(new Row("", (x, y, width) -> {
            // Two buttons share the row with a 6-pixel gap; a width of 200 gives each (200 - 6) /
            // 2 = 97.
            int narrow = (width - 6) / 2;
            button(x, y, narrow, tr("view_jei"), () -> DesignerOverviewEditing.viewJei(this, id, recipe));
            // The replace button appears only under a BeeDesignerScreen parent, because the
            // machine picker needs that screen's editing document.
            if (parent instanceof BeeDesignerScreen designer) {
                button(x + narrow + 6, y, narrow, tr("machine_replace"),
                        () -> minecraft.setScreen(new DesignerMachinePicker(designer, designer.editingDocument(), id)));
            }
        }));
        // MMR recipes store the processing time under time and every other host under duration,
        // both defaulting to 20.
        number("machine_processing_time", recipe, host == BeeDesignerMachineRecipes.Host.MMR ? "time" : "duration", "20");
        if (host == BeeDesignerMachineRecipes.Host.MI) {
            number("machine_eu", recipe, "eu", "1");
        } else {
            number("machine_priority", recipe, "priority", "0");
        }
        materials(true);
        materials(false);
        if (host == BeeDesignerMachineRecipes.Host.MMR) {
            group("machine_canvas", true, () -> {
                number("machine_width", recipe, "width", "256");
                number("machine_height", recipe, "height", "256");
                toggle("machine_render_progress", recipe, BeeDesignerMachineRecipes.fieldName(recipe, "renderProgress"), true);
                String key = BeeDesignerMachineRecipes.fieldName(recipe, "progressData");
                // progress and position start as fresh objects when absent and are attached to the
                // recipe only by write, so just opening the form adds no progressData.
                JsonObject progress = recipe.has(key) ? recipe.getAsJsonObject(key) : new JsonObject();
                var position = progress.has("position") ? progress.getAsJsonObject("position") : new JsonObject();
                Runnable write = () -> recipe.add(key, progress);
                // Fills any missing x or y with its default before attaching, so editing only x to
                // 30 still stores a complete position of x 30, y 8.
                var writePosition = (Consumer<String>) ignored -> {
                    if (!position.has("x")) position.addProperty("x", 74);
                    if (!position.has("y")) position.addProperty("y", 8);
                    progress.add("position", position);
                    write.run();
                };
                // The allowed range is 0 to width - 1 of the canvas; with the default width of 256
                // that is 0 to 255.
                number("machine_progress_x", position, "x", "74",
                        DesignerNumberRange.of(0.0, dimension("width") - 1, true), writePosition);
                number("machine_progress_y", position, "y", "8",
                        DesignerNumberRange.of(0.0, dimension("height") - 1, true), writePosition);
                choice("machine_progress_direction", progress, "direction", "left", write,
                        "left", "right", "up", "down");
                field("machine_progress_empty", progress, BeeDesignerMachineRecipes.fieldName(progress, "emptyTexture"),
                        "modular_machinery_reborn:textures/gui/empty_arrow.png", write);
                field("machine_progress_filled", progress, BeeDesignerMachineRecipes.fieldName(progress, "filledTexture"),
                        "modular_machinery_reborn:textures/gui/filled_arrow.png", write);
            });
        }
        group("machine_source", true, () -> {
            note("", Component.literal(id));
            // Reads as host · version · machine, where version falls back from host_version to
            // version to empty, and machine falls back to the recipe's type.
            note("", Component.literal(host.name() + " · "
                    + BeeDesignerDocument.text(source, "host_version", BeeDesignerDocument.text(source, "version", ""))
                    + " · " + BeeDesignerDocument.text(recipe, "machine", recipe.get("type").getAsString())));
            // The origin line appears only when a file or pack is known, with :line appended when
            // a line number is present.
            if (source.has("source_file") || source.has("source_pack")) {
                note("", Component.literal(BeeDesignerDocument.text(source, "source_file",
                        BeeDesignerDocument.text(source, "source_pack", "")) + (source.has("line") ? ":" + source.get("line").getAsString() : "")));
            }
            rows.add(new Row("advanced", (x, y, width) -> button(x, y, width, tr("edit_json"),
                    () -> minecraft.setScreen(new DesignerJsonScreen(this, recipe, id)))));
            rows.add(new Row("conditions", (x, y, width) -> button(x, y, width, tr("edit_conditions"),
                    () -> minecraft.setScreen(new DesignerConditionsScreen(this, recipe, "neoforge:conditions")))));
        });
        note("", tr("machine_apply_help"));
        finishRows();
        button(left, footerY(), 72, Component.translatable("gui.done"), this::onClose);
        // validateStructure reports a problem by throwing; the exception message becomes the
        // status, otherwise the success key is shown.
        button(left + 80, footerY(), 100, tr("machine_check_structure"), () -> {
            try {
                BeeDesignerMachineRecipes.validateStructure(recipe, minecraft.level.registryAccess());
                status = "designer.machine_structure_valid";
            } catch (RuntimeException exception) {
                status = exception.getMessage();
            }
        });
    }

    /**
     * Adds one section listing the entries whose input flag matches inputs, then a row of add
     * buttons for the kinds this host and source allow.
     */
    private void materials(boolean inputs) {
        section(inputs ? "machine_inputs" : "machine_outputs");
        for (var entry : BeeDesignerMachineRecipes.entries(recipe)) {
            if (entry.input() != inputs) continue;
            // The scope key is field/index, and for MBD2 it gets an inputs/ or outputs/ prefix
            // because those hosts keep both directions in one structure.
            String scopeKey = entry.field() + "/" + entry.index();
            if (entry.host() == BeeDesignerMachineRecipes.Host.MBD2) {
                scopeKey = (entry.input() ? "inputs/" : "outputs/") + scopeKey;
            }
            scope("recipes/" + id + "/" + scopeKey);
            anchor("");
            anchor(entry.amountKey());
            anchor(entry.chanceKey());
            var supported = BeeDesignerMachineRecipes.supported(entry.host(), entry.kind());
            // Kinds the host does not support get no quantity or chance fields, and their select
            // button is not switched to identity-only.
            List<DesignerInlineNumber> fields = supported ? List.of(
                    new DesignerInlineNumber("quantity", entry.value(), entry.amountKey(), "1", DesignerNumberRange.forMachine(entry)),
                    DesignerInlineNumber.probability(entry.node(), entry.chanceKey())
            ) : List.of();
            var select = new DesignerMachineEntryButton(0, 0, Math.max(104, contentWidth - 76), entry,
                    () -> minecraft.setScreen(new DesignerMachineMaterialScreen(this, entry)));
            if (supported) select.identityOnly();
            select.fitted();
            // The numbers share the button's row only when they fit with 100 pixels to spare; a
            // 150-wide button with 60 pixels of fields in a 300-wide area needs 310, so the fields
            // wrap below.
            boolean sameRow = select.getWidth() + DesignerInlineNumber.totalWidth(fields) + 100 <= contentWidth;
            // A wrapped layout adds 24 pixels per row that flow needs at contentWidth - 8.
            int height = sameRow || fields.isEmpty() ? 24 : 24 + DesignerInlineNumber.rows(fields, contentWidth - 8) * 24;
            rows.add(new Row("", (x, y, width) -> {
                select.setX(x);
                select.setY(y);
                addRenderableWidget(select);
                int valueX = sameRow ? x + select.getWidth() + 12 : x + 4;
                DesignerInlineNumber.flow(this, fields, valueX, y + (sameRow ? 0 : 24),
                        width - (valueX - x) - (sameRow ? 76 : 4));
                // Dropping a stack of the entry's kind onto the button replaces the material in
                // place and then rebuilds.
                ghost(x, y, select.getWidth(), selected -> accepts(entry.kind(), selected), selected -> {
                    BeeDesignerMachineRecipes.replaceMaterial(entry, BeeDesignerMachineRecipes.material(
                            selection(selected), minecraft.level.registryAccess()));
                    rebuild();
                });
                button(x + width - 66, y, 20, Component.literal("↑"), () -> {
                    entry.move(-1);
                    rebuild();
                }).active = entry.index() > 0;
                button(x + width - 44, y, 20, Component.literal("↓"), () -> {
                    entry.move(1);
                    rebuild();
                }).active = entry.index() + 1 < entry.siblings().size();
                button(x + width - 22, y, 20, Component.literal("×"), () -> {
                    entry.remove();
                    rebuild();
                });
            }, height, true));
            // The per-tick toggle is shown only for supported MBD2 entries and writes perTick on
            // the entry node, defaulting to false.
            if (supported && entry.host() == BeeDesignerMachineRecipes.Host.MBD2) {
                toggle("machine_per_tick", entry.node(), "perTick", false);
            }
        }
        // Resets the scope from the last entry back to the recipe so the add row is not filed
        // under that entry.
        scope("recipes/" + id);
        rows.add(new Row("", (x, y, width) -> {
            // A kind is offered when the host supports it and the source flag such as item_input
            // is absent or true.
            String[] kinds = List.of("item", "fluid", "chemical", "energy").stream()
                    .filter(kind -> BeeDesignerMachineRecipes.supported(BeeDesignerMachineRecipes.host(recipe), kind))
                    .filter(kind -> !source.has(kind + (inputs ? "_input" : "_output"))
                            || source.get(kind + (inputs ? "_input" : "_output")).getAsBoolean())
                    .toArray(String[]::new);
            // Buttons share the width with 4-pixel gaps; width 200 and three kinds give (200 - 8)
            // / 3 = 64 each, and Math.max keeps an empty kind list from dividing by zero.
            int itemWidth = (width - (kinds.length - 1) * 4) / Math.max(1, kinds.length);
            for (int index = 0; index < kinds.length; index++) {
                String kind = kinds[index];
                button(x + index * (itemWidth + 4), y, itemWidth, Component.literal("+ ").append(option(kind)),
                        () -> add(kind, inputs));
            }
        }));
    }

    /**
     * Energy needs no picker and is appended at once with amount 1; items use the item picker, and
     * fluids and chemicals use the resource picker.
     */
    private void add(String kind, boolean inputs) {
        if (kind.equals("energy")) {
            JsonObject value = new JsonObject();
            value.addProperty("amount", 1);
            BeeDesignerMachineRecipes.append(recipe, kind, inputs, value);
            rebuild();
            return;
        }
        if (kind.equals("item")) {
            minecraft.setScreen(new BeeDesignerItemPicker(this, item -> append(
                    BeeDesignerSelections.item(item, minecraft.level.registryAccess()), inputs)));
            return;
        }
        minecraft.setScreen(DesignerResourcePicker.open(this, kind, value -> append(value, inputs)));
    }

    /**
     * The picked value names its own kind, which selects the list it is appended to after
     * conversion through material.
     */
    private void append(JsonObject value, boolean inputs) {
        String kind = value.get("kind").getAsString();
        JsonObject material = BeeDesignerMachineRecipes.material(value, minecraft.level.registryAccess());
        BeeDesignerMachineRecipes.append(recipe, kind, inputs, material);
    }

    /**
     * Only item, fluid and chemical kinds accept a dragged stack, so an energy entry never accepts
     * a drop.
     */
    static boolean accepts(String kind, Object value) {
        return kind.equals("item") && value instanceof ItemStack
                || kind.equals("fluid") && value instanceof FluidStack
                || kind.equals("chemical") && value instanceof ChemicalStack;
    }

    /**
     * Falls back to 256 both when the key is absent and when integer rejects the stored value, so
     * the progress ranges always have a usable bound.
     */
    private int dimension(String key) {
        try {
            return BeeDesignerMachineRecipes.integer(recipe, key, 256);
        } catch (IllegalArgumentException exception) {
            return 256;
        }
    }

    /**
     * Returns to the screen that opened the form rather than closing the GUI.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
