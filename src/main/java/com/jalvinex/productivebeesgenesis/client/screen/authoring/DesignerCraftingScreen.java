/*
 * Provides a standalone crafting-grid page that edits a private copy of the cells and a mode flag,
 * writing into the caller's recipe JSON only on commit. A draft string built from the mode and
 * cells is compared with the string captured at construction to detect edits, and the save,
 * draft-snapshot and window-close paths all use that comparison. Committing rebuilds the recipe on
 * a deep copy and parses it with Recipe.CODEC against the loaded level's registries. A parse
 * failure leaves the recipe untouched and shows the exception message as status.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

final class DesignerCraftingScreen extends DesignerFormScreen {
    private final Screen parent;
    private final JsonObject recipe;
    /**
     * Holds only "mode". Keeping it as JSON lets its text form be part of the draft string.
     */
    private final JsonObject options = new JsonObject();
    private final String initial;

    private final JsonElement[] slots;

    DesignerCraftingScreen(Screen parent, JsonObject recipe) {
        super(tr("crafting_grid"));
        this.parent = parent;
        editorParent = parent;
        this.recipe = recipe;
        slots = DesignerCraftingGrid.read(recipe);
        // Any type ending in "shaped" counts as shaped; "minecraft:crafting_shapeless" does not
        // match because it ends in "less".
        boolean shaped = recipe.get("type").getAsString().endsWith("shaped");
        options.addProperty("mode", shaped ? "shaped" : "shapeless");
        // Taken after slots and mode are set, so an unedited page compares equal.
        initial = draftState();
    }

    @Override
    protected boolean showsInventory() { return true; }

    @Override
    protected void init() {
        begin();
        // A mode switch changes only the draft flag; the recipe is untouched until commit.
        DesignerCraftingGrid.mode(this, options.get("mode").getAsString().equals("shaped"), shaped -> {
            options.addProperty("mode", shaped ? "shaped" : "shapeless");
            rebuild();
        });

        // Cells here may grow to 40 px, clamped from a third of the height left after a 50 px
        // reserve.
        int dimension = Math.max(24, Math.min(40, (editorBottom() - contentTop - 50) / 3));
        for (int row = 0; row < 3; row++) {
            int rowIndex = row;
            rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                int size = Math.min(dimension, (width - 8) / 3);
                int left = x + (width - size * 3 - 8) / 2;
                for (int column = 0; column < 3; column++) {
                    int index = rowIndex * 3 + column;
                    int px = left + column * (size + 4);
                    // Unlike the inline grid, picks and drops here change only slots, never the
                    // recipe.
                    addRenderableWidget(new DesignerStackButton(px, y, size,
                            DesignerStackButton.decode(slots[index]), tr("empty_slot").getString(),
                            () -> minecraft.setScreen(new DesignerIngredientScreen(
                                    this, slots[index], value -> slots[index] = value))).square());
                    ghost(px, y, size, size, value -> value instanceof ItemStack,
                            value -> slots[index] = BeeDesignerSelections.ingredient(
                                    selection(value), minecraft.level.registryAccess(), true));
                }
            }, dimension + 4));
        }
        rows.add(new DesignerFormScreen.Row("", (x, y, width) -> button(
                x, y, width, tr("clear_grid"), () -> {
                    // Clearing empties the draft only; nothing is saved until Done.
                    Arrays.fill(slots, null);
                    rebuild();
                })));
        note("grid_help", tr("grid_help_text"));
        finishRows();
        button(left, footerY(), 90, Component.translatable("gui.done"), this::save);
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
    }

    private void save() {
        if (commitChanges()) minecraft.setScreen(parent);
    }

    /**
     * With no edits this returns true without validating. On success the recipe object is emptied
     * and refilled in place, so anything holding this JsonObject sees the new contents.
     */
    private boolean commitChanges() {
        if (initial.equals(draftState())) return true;
        try {
            var updated = draftRecipe();
            Recipe.CODEC.parse(minecraft.level.registryAccess()
                    .createSerializationContext(JsonOps.INSTANCE), updated).getOrThrow();
            // Clearing first drops keys the rebuilt recipe no longer has, such as pattern and key
            // after switching to shapeless.
            recipe.keySet().clear();
            updated.entrySet().forEach(entry -> recipe.add(entry.getKey(), entry.getValue()));
            return true;
        } catch (RuntimeException exception) {
            status = exception.getMessage();
            return false;
        }
    }

    private JsonObject draftRecipe() {
        // The draft is built on a deep copy so that a failed validation leaves the caller's recipe
        // unchanged.
        var updated = recipe.deepCopy();
        DesignerCraftingGrid.write(updated, slots, options.get("mode").getAsString().equals("shaped"));
        return updated;
    }

    private String draftState() { return options + "\n" + Arrays.toString(slots); }

    /**
     * An empty string signals that there are no pending edits.
     */
    @Override protected String pendingDraftState() {
        String state = draftState();
        return initial.equals(state) ? "" : state;
    }

    @Override protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
        if (initial.equals(draftState())) return;
        var updated = draftRecipe();
        snapshot.replace(recipe, updated);
    }

    /**
     * Returns false so the close waits for the dialog. Committing closes only if validation passes
     * and otherwise resumes the page, discarding closes directly, and the third choice resumes the
     * page.
     */
    @Override protected boolean prepareWindowClose() {
        minecraft.setScreen(new DesignerConfirmationScreen(tr("close_page_edits"), tr("close_page_edits_help"),
                () -> resumePage(() -> { if (commitChanges()) continueWindowClose(); }),
                this::continueWindowClose, () -> resumePage(() -> {}))); return false;
    }

    /**
     * Leaving through close returns to the parent without committing the draft.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
}
