/*
 * Edits a bee egg output, an item stack held as JSON. The constructor normalizes the incoming
 * output and copies its bee id into a scratch options object. The rows let the user pick an egg
 * from the inventory, pick a bee, type an id and apply it, set the count, or open the raw JSON.
 * Each of these replaces or changes `output`. Done and the save path on window close both
 * normalize and validate before handing the result to chosen. Any exception message goes to status
 * and the screen stays open. Draft tracking compares against the first normalized text.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class DesignerEggScreen extends DesignerFormScreen {
    private final Screen parent;
    private final Consumer<JsonObject> chosen;
    /**
     * This field is reassigned by the item picker and by retarget, so the lambdas read the field
     * rather than a captured object.
     */
    private JsonObject output;
    /**
     * Holds only the bee id for the text field. It is not part of the saved output.
     */
    private final JsonObject options = new JsonObject();
    private final JsonObject originalOutput;
    /**
     * The serialized normalized output at open, used by pendingDraftState.
     */
    private final String initial;

    DesignerEggScreen(Screen parent, JsonObject output, Consumer<JsonObject> chosen) {
        super(tr("egg_output"));
        this.parent = parent;
        this.editorParent = parent;
        this.chosen = chosen;
        originalOutput = output;
        this.output = BeeDesignerEggs.normalize(output);
        initial = this.output.toString();
        var bee = BeeDesignerEggs.bee(this.output);
        // An empty id is stored when the egg names no bee.
        options.addProperty("bee", bee == null ? "" : bee.toString());
    }

    @Override
    protected boolean showsInventory() { return true; }

    @Override
    protected void init() {
        begin();
        section("egg_identity");
        rows.add(new DesignerFormScreen.Row("egg_output", (x, y, width) -> virtualItem(
                x, y, width, DesignerStackButton.decode(output), tr("choose_bee_egg").getString(), stack -> {
                    ResourceLocation bee = BeeDesignerEggs.bee(stack);
                    if (bee == null) throw new IllegalArgumentException("designer.error.invalid_bee_egg");
                    // Encodes the picked stack with the level's registry-aware ops.
                    output = ItemStack.CODEC.encodeStart(minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack)
                            .getOrThrow().getAsJsonObject();
                    options.addProperty("bee", bee.toString());
                })));
        rows.add(new DesignerFormScreen.Row("bee_id", (x, y, width) -> button(x, y, width,
                BeeDesignerScreen.beeName(BeeDesignerDocument.text(options, "bee", "minecraft:bee")),
                () -> minecraft.setScreen(new DesignerBeePicker(this, bee -> {
                    // retarget returns a new object, which replaces output.
                    output = BeeDesignerEggs.retarget(output, bee);
                    options.addProperty("bee", bee);
                })))));
        // Typing changes only options.bee. Output follows only when "use bee id" is pressed.
        field("bee_id", options, "bee", "");
        rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("use_bee_id"), () -> {
            try {
                output = BeeDesignerEggs.retarget(output, options.get("bee").getAsString());
                // Rebuilds so rows reading output show the new egg.
                rebuild();
            } catch (RuntimeException exception) { status = exception.getMessage(); }
        })));
        // The count is edited directly inside output, shown as "1" when absent.
        number("egg_count", output, "count", "1");
        rows.add(new Row("components", (x, y, width) -> button(x, y, width, tr("edit_json"), () ->
                minecraft.setScreen(new DesignerJsonScreen(this, output, tr("egg_components").getString())))));
        note("", tr("egg_edit_help"));
        finishRows();
        primaryButton(left, footerY(), 100, Component.translatable("gui.done"), () -> {
            try {
                // chosen gets the normalized copy, not the working object.
                JsonObject normalized = BeeDesignerEggs.normalize(output);
                BeeDesignerEggs.validate(normalized, minecraft.level.registryAccess());
                chosen.accept(normalized);
                minecraft.setScreen(parent);
            } catch (RuntimeException exception) { status = exception.getMessage(); }
        });
        // Cancel returns without calling chosen, discarding edits.
        button(left + contentWidth - 90, footerY(), 90, Component.translatable("gui.cancel"), this::onClose);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    protected boolean prepareWindowClose() {
        // Offers save (the same normalize and validate as Done, then continue closing), discard,
        // or resume. Returning false holds the close until one is chosen.
        minecraft.setScreen(new DesignerConfirmationScreen(tr("close_page_edits"),
                tr("close_page_edits_help"), () -> resumePage(() -> {
                    try {
                        JsonObject normalized = BeeDesignerEggs.normalize(output);
                        BeeDesignerEggs.validate(normalized, minecraft.level.registryAccess());
                        chosen.accept(normalized);
                        continueWindowClose();
                    } catch (RuntimeException exception) {
                        status = exception.getMessage();
                    }
                }), this::continueWindowClose, () -> resumePage(() -> { })));
        return false;
    }

    @Override
    protected String pendingDraftState() {
        // An empty string means nothing has changed since the screen opened.
        return initial.equals(output.toString()) ? "" : output.toString();
    }

    @Override
    protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
        // When the screen got no original object, nothing is swapped into the snapshot.
        if (originalOutput != null) {
            snapshot.replace(originalOutput, output);
            snapshot.bind(output, snapshot.target(originalOutput));
        }
    }
}
