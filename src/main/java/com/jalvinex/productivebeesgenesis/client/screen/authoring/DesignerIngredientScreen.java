/*
 * Lets the user edit a single recipe ingredient on a form page that is opened with the current
 * JSON and a callback that takes the result. The constructor decodes the ingredient into a stack
 * and picks a match mode, and the options object then holds that mode and the tag text; init()
 * reads it to decide which rows to build. Done checks a tag against the level's registries before
 * it passes JSON to the callback, and clearing the slot passes null. Draft tracking compares the
 * current state with the state recorded at construction, and snapshotDraft writes the in-progress
 * value into a snapshot, either under the owning object's field or in place of the original
 * element.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

final class DesignerIngredientScreen extends DesignerFormScreen {
    private final Screen parent;
    private final Consumer<JsonElement> chosen;
    private final JsonObject options = new JsonObject();
    private ItemStack stack;
    private final boolean nestsFirst;
    /**
     * draftOwner and draftField are set only by the owner/key constructor; they let snapshotDraft
     * write to that field of the snapshot.
     */
    private JsonObject draftOwner;
    private String draftField;
    private final JsonElement originalIngredient;
    private String initial;

    DesignerIngredientScreen(Screen parent, JsonElement ingredient,
            Consumer<JsonElement> chosen) {
        this(parent, ingredient, chosen, false);
    }

    DesignerIngredientScreen(Screen parent, JsonElement ingredient,
            Consumer<JsonElement> chosen, boolean nestsFirst) {
        super(tr("material"));
        this.parent = parent;
        this.editorParent = parent;
        this.chosen = chosen;
        this.nestsFirst = nestsFirst;
        originalIngredient = ingredient;
        stack = DesignerStackButton.decode(ingredient);
        // A stack with component changes starts in "components" mode and one without starts in
        // "item" mode; any JSON object with a "tag" key then overrides this with "tag".
        var mode = stack.getComponentsPatch().isEmpty() ? "item" : "components";
        if (ingredient != null && ingredient.isJsonObject()
                && ingredient.getAsJsonObject().has("tag")) {
            mode = "tag";
        }
        options.addProperty("mode", mode);
        options.addProperty("tag", ingredient != null && ingredient.isJsonObject()
                ? BeeDesignerDocument.text(ingredient.getAsJsonObject(), "tag", "") : "");
        // Recorded after options is filled, so a page the user has not touched reports no pending
        // draft.
        initial = draftState();
    }

    DesignerIngredientScreen(Screen parent, JsonObject owner, String key,
            Consumer<JsonElement> chosen, boolean nestsFirst) {
        this(parent, owner.get(key), chosen, nestsFirst);
        draftOwner = owner;
        draftField = key;
    }

    private String draftState() {
        // Any change to the options JSON, the stack's text form or its component changes marks the
        // page dirty.
        return options + "\n" + stack + "\n" + stack.getComponentsPatch();
    }

    @Override
    protected String pendingDraftState() {
        var current = draftState();
        // An empty string means there are no unsaved changes.
        return initial.equals(current) ? "" : current;
    }

    @Override
    protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
        var element = options.get("mode").getAsString().equals("tag")
                ? (JsonElement) new JsonObject()
                : null;
        if (element == null) {
            if (stack.isEmpty()) {
                return;
            }
            element = BeeDesignerSelections.ingredient(selection(stack),
                    minecraft.level.registryAccess(),
                    options.get("mode").getAsString().equals("components"));
        } else {
            element.getAsJsonObject().addProperty("tag", options.get("tag").getAsString());
        }
        var owner = draftOwner == null ? null : snapshot.target(draftOwner);
        if (owner != null) {
            owner.add(draftField, element);
        } else {
            snapshot.replaceValue(originalIngredient, element);
        }
    }

    @Override
    protected boolean showsInventory() {
        return true;
    }

    @Override
    protected void init() {
        begin();
        rows.add(new Row("bee_material", (x, y, w) -> button(x, y, w,
                tr("choose_bee_egg"), () -> minecraft.setScreen(new DesignerBeePicker(this, egg -> {
                    // Picking a bee egg replaces the stack and switches to components mode.
                    stack = BeeDesignerEggs.egg(egg);
                    options.addProperty("mode", "components");
                })))));
        choice("match_mode", options, "mode", "components",
                "item", "components", "tag");
        // Which rows appear depends on the mode at the time init() runs.
        if (options.get("mode").getAsString().equals("tag")) {
            rows.add(new Row("tag_id", (x, y, w) -> button(x, y, w,
                    Component.literal(options.get("tag").getAsString()),
                    () -> minecraft.setScreen(DesignerResourcePicker.open(this,
                            "item_tag", value -> options.add("tag", value.get("id")))))));
            field("tag_id", options, "tag", "");
        } else {
            rows.add(new Row("material", (x, y, w) -> virtualItem(
                    x, y, w, stack, tr("pick_item").getString(), value -> {
                        // The count is forced to 1. A stack with component changes switches to
                        // components mode, but a plain stack never switches back.
                        stack = value.copyWithCount(1);
                        if (!stack.getComponentsPatch().isEmpty()) {
                            options.addProperty("mode", "components");
                        }
                    }, nestsFirst)));
        }
        rows.add(new Row("", (x, y, w) -> button(x, y, w,
                tr("clear_slot"), () -> {
                    // Clearing the slot skips every check and passes null to the callback.
                    chosen.accept(null);
                    minecraft.setScreen(parent);
                })));
        note("components", tr("component_material_help"));
        finishRows();
        button(left, footerY(), 90, Component.translatable("gui.done"), () -> {
            try {
                JsonElement element;
                // Tag mode parses {"tag": ...} with Ingredient.CODEC using registry-aware ops. An
                // unparsable id makes getOrThrow throw, and a tag that matches no items throws
                // with the "designer.error.empty_tag" message.
                if (options.get("mode").getAsString().equals("tag")) {
                    var ingredient = new JsonObject();
                    ingredient.addProperty("tag", options.get("tag").getAsString());
                    var ingredients = Ingredient.CODEC.parse(
                            minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                            ingredient).getOrThrow();
                    if (ingredients.getItems().length == 0) {
                        throw new IllegalArgumentException("designer.error.empty_tag");
                    }
                    element = ingredient;
                } else {
                    element = BeeDesignerSelections.ingredient(selection(stack),
                            minecraft.level.registryAccess(),
                            options.get("mode").getAsString().equals("components"));
                }
                chosen.accept(element);
                minecraft.setScreen(parent);
            } catch (RuntimeException exception) {
                // On any runtime failure the message is shown as the status and the page stays
                // open without calling the callback.
                status = exception.getMessage();
            }
        });
        button(left + contentWidth - 80, footerY(), 80,
                Component.translatable("gui.cancel"), this::onClose);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    protected boolean prepareWindowClose() {
        // Returning false holds the window close while a confirmation offers three outcomes: save
        // then close, close without saving, or return to the page. Saving here does not check that
        // the tag exists, unlike Done; a failure sets the status and leaves the page open.
        minecraft.setScreen(new DesignerConfirmationScreen(tr("close_page_edits"),
                tr("close_page_edits_help"), () -> resumePage(() -> {
                    try {
                        JsonElement element;
                        if (options.get("mode").getAsString().equals("tag")) {
                            var tag = new JsonObject();
                            tag.addProperty("tag", options.get("tag").getAsString());
                            element = tag;
                        } else {
                            element = BeeDesignerSelections.ingredient(selection(stack),
                                    minecraft.level.registryAccess(),
                                    options.get("mode").getAsString().equals("components"));
                        }
                        chosen.accept(element);
                        continueWindowClose();
                    } catch (RuntimeException exception) {
                        status = exception.getMessage();
                    }
                }), this::continueWindowClose, () -> resumePage(() -> {
                })));
        return false;
    }
}
