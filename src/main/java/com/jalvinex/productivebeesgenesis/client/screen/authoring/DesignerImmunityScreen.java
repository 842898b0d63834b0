/*
 * Edits a definition's "invulnerability" list of damage-type message ids. Selected ids appear with
 * remove buttons above every damage type from the current level's registry. That list is filtered
 * by a search query and has a switch per type. Changes stay in `values` until Done writes them
 * back, and Cancel discards them. If the source value is malformed, Done is disabled and the raw
 * JSON editor is offered instead.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageType;

final class DesignerImmunityScreen extends DesignerFormScreen {
    private final DesignerFormScreen parent;
    private final JsonObject definition;
    /**
     * When true, an empty selection is stored as an empty array instead of removing the key.
     */
    private final boolean keepEmpty;
    private final List<String> values = new ArrayList<>();
    private String query = "";
    /**
     * Set when the stored value is not an array or holds a non-string element.
     */
    private boolean invalidSource;

    DesignerImmunityScreen(DesignerFormScreen parent, JsonObject definition) {
        this(parent, definition, false);
    }

    DesignerImmunityScreen(DesignerFormScreen parent, JsonObject definition, boolean keepEmpty) {
        super(tr("invulnerability"));
        this.parent = parent;
        this.editorParent = parent;
        this.definition = definition;
        this.keepEmpty = keepEmpty;
        // A missing key leaves the list empty and the source valid.
        if (!definition.has("invulnerability")) return;
        invalidSource = !definition.get("invulnerability").isJsonArray();
        if (invalidSource) return;
        for (JsonElement element : definition.getAsJsonArray("invulnerability")) {
            // Non-string elements are dropped but mark the source invalid; string elements before
            // and after them are still collected.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                values.add(element.getAsString());
            } else {
                invalidSource = true;
            }
        }
    }

    @Override
    protected void init() {
        begin();
        if (invalidSource) {
            note("error", tr("error.invulnerability"));
            rows.add(new DesignerFormScreen.Row("", (x, y, width) -> button(x, y, width,
                    tr("edit_definition"), () -> minecraft.setScreen(new DesignerJsonScreen(
                            parent, definition, "PB definition")))));
        }
        note("", tr("invulnerability_help"));

        // Typing only updates the query; the list is filtered again on rebuild, through the Search
        // button or Enter.
        text("search", query, value -> query = value);
        rows.add(new DesignerFormScreen.Row("", (x, y, width) -> button(x, y, width,
                tr("search"), this::rebuild)));

        if (!values.isEmpty()) {
            section("immunity_selected");
            // Loops over a copy; the remove buttons change `values` later, and rebuild then
            // recreates these rows.
            for (String value : List.copyOf(values)) {
                rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                    fixedNote(Component.literal(value), x, y, width - 28, 20);
                    button(x + width - 24, y, 24, Component.literal("×"), () -> {
                        values.remove(value);
                        rebuild();
                    });
                }));
            }
        }

        section("immunity_available");
        // Lowercased and stripped, so an empty query matches every damage type.
        String filter = query.toLowerCase(Locale.ROOT).strip();
        // Reads the client level's registry, so this screen needs a loaded level; distinct
        // collapses damage types that share a message id.
        minecraft.level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).stream()
                .map(DamageType::msgId)
                .distinct()
                .sorted()
                .filter(value -> value.toLowerCase(Locale.ROOT).contains(filter))
                .forEach(value -> rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                    // The label keeps at least 30px and leaves 88px for the 78px switch and its
                    // gap.
                    fixedNote(Component.literal(value), x, y,
                            Math.max(30, width - 88), 20);
                    addRenderableWidget(new DesignerTheme.Switch(x + width - 78, y, 78,
                            values.contains(value), () -> {
                                // Removes the value when it is present; otherwise it adds it only
                                // while fewer than 128 are selected, so further selections are
                                // ignored.
                                if (!values.remove(value) && values.size() < 128) values.add(value);
                                rebuild();
                            }));
                })));
        finishRows();

        int second = (contentWidth - 6) / 2;
        primaryButton(left, footerY(), second, Component.translatable("gui.done"), () -> {
            JsonArray result = new JsonArray();
            // Entries are written in the order they were selected.
            values.forEach(result::add);
            if (result.isEmpty() && !keepEmpty) definition.remove("invulnerability");
            else definition.add("invulnerability", result);
            minecraft.setScreen(parent);
        }).active = !invalidSource;
        button(left + second + 6, footerY(), second,
                Component.translatable("gui.cancel"), this::onClose);
    }

    @Override
    protected boolean keyContent(int keyCode, int scanCode, int modifiers) {
        // Enter runs the search again by rebuilding the list.
        if (keyCode == 257) {
            rebuild();
            return true;
        }
        return super.keyContent(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
