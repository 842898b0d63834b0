/*
 * Converts crafting recipe JSON to and from a flat nine-cell array indexed row * 3 + column, and
 * lays out a grid editor over that array. read fills the cells from a shaped pattern and key or
 * from a shapeless ingredient list, and write rebuilds the recipe fields from the cells. In add,
 * every grid button and drop target shares one cells array, and each edit goes through change,
 * which rewrites the recipe immediately so the JSON follows the grid. mode draws the
 * shaped/shapeless toggle that DesignerCraftingScreen also uses.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Structured authoring for shaped and shapeless crafting families. A shaped recipe is a 3x3
 * alphabet plus pattern; shapeless editing produces an unordered ingredient list.
 */
final class DesignerCraftingGrid {
    private DesignerCraftingGrid() {
    }

    /**
     * Null cells mean empty. Pattern rows and columns past the third are ignored, and a pattern
     * character with no key entry, such as a space, gives null. For example, pattern ["AB", " A"]
     * fills cells 0, 1 and 4. When both shapes are present, pattern and key take priority over
     * ingredients, and a shapeless list fills cells 0 to 8 in order, dropping any extras.
     */
    static JsonElement[] read(JsonObject recipe) {
        var cells = new JsonElement[9];
        if (recipe.has("pattern") && recipe.has("key")) {
            var pattern = recipe.getAsJsonArray("pattern");
            var key = recipe.getAsJsonObject("key");
            for (int row = 0; row < Math.min(3, pattern.size()); row++) {
                String text = pattern.get(row).getAsString();
                for (int column = 0; column < Math.min(3, text.length()); column++) {
                    var value = key.get(Character.toString(text.charAt(column)));
                    cells[row * 3 + column] = value == null ? null : value.deepCopy();
                }
            }
        } else if (recipe.has("ingredients")) {
            var ingredients = recipe.getAsJsonArray("ingredients");
            for (int index = 0; index < Math.min(9, ingredients.size()); index++) {
                cells[index] = ingredients.get(index).deepCopy();
            }
        }
        return cells;
    }

    static void add(DesignerFormScreen form, JsonObject recipe) {
        var cells = read(recipe);
        boolean shaped = recipe.get("type").getAsString().equals("minecraft:crafting_shaped");
        // Switching mode rewrites the recipe from the same cells, so going from shaped to
        // shapeless keeps the non-empty cells in row-major order before the form rebuilds.
        mode(form, shaped, value -> {
            write(recipe, cells, value);
            form.rebuild();
        });
        var minecraft = Minecraft.getInstance();
        // The cell size is a third of the height left after a 40 px reserve, clamped to 24 to 32.
        // For example, a 130 px editor area gives (130 - 40) / 3 = 30.
        int dimension = Math.max(24, Math.min(32, (form.editorBottom() - form.contentTop - 40) / 3));
        // All three anchors point at the single grid row, so a jump to any of these recipe keys
        // lands on it.
        form.anchor("ingredients");
        form.anchor("pattern");
        form.anchor("key");
        form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
            // Width also caps the size: three cells plus two 4 px gaps. For example, width 100
            // gives size (100 - 8) / 3 = 30 and a centring offset of (100 - 98) / 2 = 1.
            int size = Math.min(dimension, (width - 8) / 3);
            int left = x + (width - (size * 3 + 8)) / 2;
            for (int row = 0; row < 3; row++) {
                int rowY = y + row * (size + 4);
                for (int column = 0; column < 3; column++) {
                    int index = row * 3 + column;
                    int px = left + column * (size + 4);
                    // The clear action rebuilds the form only when change reports that the cell
                    // actually held something.
                    form.addRenderableWidget(new DesignerStackButton(px, rowY, size,
                            DesignerStackButton.decode(cells[index]), DesignerFormScreen.tr("empty_slot").getString(),
                            () -> minecraft.setScreen(new DesignerIngredientScreen(form, cells[index],
                                    value -> change(recipe, cells, index, value)))).square().clearable(
                            () -> { if (change(recipe, cells, index, null)) form.rebuild(); }));
                    // Dropping an ItemStack on a cell turns it into ingredient JSON through the
                    // same change path as the picker.
                    form.ghost(px, rowY, size, size, cells[index] != null, value -> value instanceof ItemStack,
                            value -> change(recipe, cells, index, BeeDesignerSelections.ingredient(
                                    DesignerFormScreen.selection(value), minecraft.level.registryAccess(), true)));
                }
            }
        }, dimension * 3 + 8, true));
        form.note("grid_help", DesignerFormScreen.tr("grid_inline_help"));
    }

    /**
     * Two buttons are drawn, with the current mode marked primary. Clicking the mode that is
     * already active does nothing, so select runs only on a real switch.
     */
    static void mode(DesignerFormScreen form, boolean shaped, Consumer<Boolean> select) {
        form.anchor("crafting_mode");
        form.rows.add(new DesignerFormScreen.Row("crafting_mode", (x, y, width) -> {
            Component shapeless = DesignerFormScreen.tr("crafting_mode_shapeless");
            Component ordered = DesignerFormScreen.tr("crafting_mode_shaped");
            var body = DesignerFonts.body();
            // Each button fits the longer label plus 16 px with a 48 px minimum, but never exceeds
            // half the row minus the 4 px gap.
            int button = Math.min((width - 4) / 2, Math.max(
                    48, Math.max(body.width(shapeless), body.width(ordered)) + 16));
            var left = new DesignerTheme.Action(x, y, button, ordered, () -> { if (!shaped) select.accept(true); });
            left.setTooltip(Tooltip.create(DesignerFormScreen.tr("crafting_mode_shaped_help")));
            if (shaped) left.primary();
            form.addRenderableWidget(left);
            var right = new DesignerTheme.Action(x + button + 4, y, button, shapeless, () -> { if (shaped) select.accept(false); });
            right.setTooltip(Tooltip.create(DesignerFormScreen.tr("crafting_mode_shapeless_help")));
            if (!shaped) right.primary();
            form.addRenderableWidget(right);
            // The hint uses the width left after both buttons and gaps and appears only if at
            // least 32 px remain. For example, width 300 with 80 px buttons leaves 128.
            int text = width - button * 2 - 12;
            if (text >= 32) {
                var hint = new DesignerTheme.InlineText(x + button * 2 + 12, y, text, 20,
                        DesignerFormScreen.tr(shaped ? "crafting_mode_shaped_hint" : "crafting_mode_shapeless_hint"));
                hint.setColor(DesignerTheme.colors().muted());
                hint.setTooltip(Tooltip.create(DesignerFormScreen.tr(
                        shaped ? "crafting_mode_shaped_help" : "crafting_mode_shapeless_help")));
                form.addRenderableWidget(hint);
            }
        }, 24, true));
    }

    /**
     * The equality check is Gson's structural equality, so storing an identical ingredient returns
     * false and skips the rewrite. Otherwise the recipe is rewritten in its current mode, as read
     * from "type".
     */
    private static boolean change(JsonObject recipe, JsonElement[] cells, int index, JsonElement value) {
        if (Objects.equals(cells[index], value)) return false;
        cells[index] = value;
        write(recipe, cells, recipe.get("type").getAsString().equals("minecraft:crafting_shaped"));
        return true;
    }

    static void write(JsonObject recipe, JsonElement[] cells, boolean shaped) {
        // All three shape keys are cleared first so that switching modes never leaves fields from
        // the other shape behind.
        recipe.remove("ingredients");
        recipe.remove("key");
        recipe.remove("pattern");
        if (!shaped) {
            var ingredients = new JsonArray();
            for (var cell : cells) if (cell != null) ingredients.add(cell.deepCopy());
            recipe.addProperty("type", "minecraft:crafting_shapeless");
            recipe.add("ingredients", ingredients);
            return;
        }

        // Each distinct ingredient gets a letter in first-seen order, and structurally equal cells
        // share one. For example, cells X, Y, empty, X, ... give the first rows "AB " and "A..".
        // Empty cells become spaces, so the pattern is always three rows of three characters, and
        // nine cells use at most the letters A to I.
        var alphabet = new LinkedHashMap<JsonElement, Character>();
        var key = new JsonObject();
        var pattern = new JsonArray();
        for (int row = 0; row < 3; row++) {
            var line = new StringBuilder();
            for (int column = 0; column < 3; column++) {
                var cell = cells[row * 3 + column];
                if (cell == null) line.append(' ');
                else {
                    char symbol = alphabet.computeIfAbsent(cell, ignored -> (char) ('A' + alphabet.size()));
                    line.append(symbol);
                    key.add(Character.toString(symbol), cell.deepCopy());
                }
            }
            pattern.add(line.toString());
        }
        recipe.addProperty("type", "minecraft:crafting_shaped");
        recipe.add("pattern", pattern);
        recipe.add("key", key);
    }
}
