/*
 * Settings screen whose rows are rebuilt for the selected tab. Controls write straight into
 * DesignerPreferences and then call rebuild so the rows show the new values. Palette edits go into
 * a working copy held in custom and take effect only when applied. Theme imports and preference
 * saves report through callbacks that may run later. Each one captures sequence numbers, the page
 * generation and other state, and drops its result if any of these has changed. Closing saves
 * first when preferences are dirty and returns to the parent only after a successful save.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerSettingsScreen extends DesignerFormScreen {
    private final Screen parent;
    private String category = "appearance";
    /**
     * Reloaded whenever a theme is chosen, a stored custom theme is opened, defaults are reset or
     * an import succeeds.
     */
    private JsonObject custom = DesignerPreferences.palette().json();
    private String importPath = "";
    private boolean saving;
    /**
     * Incremented for each import, on close and on removal; an import callback acts only if the
     * value is unchanged.
     */
    private long themeImportSequence;
    /**
     * Incremented in removed, so callbacks can tell that this screen instance has been left.
     */
    private long pageGeneration;
    /**
     * Identifies the latest save, so only its callback clears the saving flag.
     */
    private long saveSequence;
    /**
     * Set while the UI scale slider is dragged; the rebuild it needs waits for the next mouse
     * release.
     */
    private boolean layoutChanged;
    /**
     * The custom theme group starts open when a custom theme is active.
     */
    private boolean customExpanded = DesignerPreferences.text("theme").startsWith("custom_");

    DesignerSettingsScreen(Screen parent) {
        super(tr("settings"));
        this.parent = parent;
        editorParent = parent;
    }

    @Override
    protected void init() {
        begin();
        // A problem reported by the preferences is shown only when no other status is pending.
        if (status.isBlank() && !DesignerPreferences.problem().isBlank())
            status = DesignerPreferences.problem();
        tabs(left, contentTop, contentWidth, category,
                new String[] { "appearance", "interaction", "shortcuts", "installation", "files" },
                value -> true, value -> {
                    // Switching tabs goes back to the first page before rebuilding.
                    category = value;
                    page = 0;
                    rebuild();
                    animatePage();
                });
        // Reserves vertical space for the tab strip above the category rows.
        contentTop += 28;

        switch (category) {
            case "appearance" -> appearance();
            case "interaction" -> interaction();
            case "shortcuts" -> shortcuts();
            case "installation" -> installation();
            case "files" -> DesignerFileLocationsScreen.addLocations(this);
            // Reached only when category holds something other than the five tab names.
            default -> throw new IllegalStateException("Unknown settings category");
        }
        finishRows();

        // Three equal footer buttons with two 6-pixel gaps: a content width of 312 gives 100 each,
        // at offsets 0, 106 and 212.
        var actionWidth = (contentWidth - 12) / 3;
        primaryButton(left, footerY(), actionWidth, tr("settings_save"),
                () -> savePreferences(false));
        button(left + actionWidth + 6, footerY(), actionWidth, tr("settings_reset"), () -> {
            // Reset takes effect at once, and the working palette is reloaded so the custom editor
            // shows the default theme.
            DesignerPreferences.apply(DesignerPreferences.defaults());
            custom = DesignerPreferences.palette().json();
            status = "designer.status.preferences_reset";
            rebuild();
        });
        button(left + (actionWidth + 6) * 2, footerY(), actionWidth, Component.translatable("gui.done"),
                this::onClose);
    }

    private void appearance() {
        section("settings_appearance");
        preferenceChoice("settings_theme", "theme", "dark", "light", "ae_light", "ae_dark",
                "custom_dark", "custom_light");
        preferenceChoice("settings_skin", "skin", "smooth", "ae");
        preferenceChoice("settings_surface_material", "surface_material", "solid", "glass");
        preferenceChoice("settings_font_mode", "font_mode", "auto", "sdf", "vanilla");
        note("", tr("settings_font_help"));
        preferenceChoice("settings_density", "density", "compact", "comfortable", "spacious");
        preferenceChoice("settings_navigation_layout", "navigation_layout", "adaptive", "menus",
                "expanded");
        preferenceChoice("settings_field_layout", "field_layout", "adaptive", "single", "columns");
        preferenceChoice("settings_gene_layout", "gene_layout", "dropdown", "buttons");
        note("", tr("settings_gene_layout_help"));
        preferenceToggle("settings_collapse_sections", "collapse_sections");
        preferenceToggle("settings_catalog_help", "catalog_help");
        note("", tr("settings_responsive_help"));
        settingSlider("ui_scale", 0.85, 1.15);
        note("", tr("settings_scale_help"));
        settingSlider("backdrop", 0.10, 0.90);

        rows.add(new Row("", (x, y, width) -> addRenderableWidget(new DesignerTheme.GroupHeader(x, y, width,
                tr("settings_custom_theme"), customExpanded, () -> {
                    customExpanded = !customExpanded;
                    rebuild();
                }))));
        // With section collapsing turned off, the custom theme controls are always shown, whatever
        // the header state.
        if (customExpanded || !DesignerPreferences.enabled("collapse_sections"))
            customTheme();
    }

    private void customTheme() {
        note("", tr("settings_theme_help"));
        rows.add(new Row("", (x, y, width) -> {
            var half = (width - 6) / 2;
            button(x, y, half, tr("settings_custom_dark"), () -> editTheme("custom_dark"));
            button(x + half + 6, y, half, tr("settings_custom_light"),
                    () -> editTheme("custom_light"));
        }, 20, true));
        // This object is shared by the swatches, the inputs and the color screen, so edits made in
        // any of them land in custom.
        var colors = custom.getAsJsonObject("colors");
        try {
            var palette = DesignerPalette.parse(custom);
            // The weaker of the two text contrasts is reported; below 4.5:1, the WCAG AA minimum
            // for normal text, the note is marked as an error.
            var ratio = Math.min(DesignerPalette.contrastRatio(palette.text(), palette.panel()),
                    DesignerPalette.contrastRatio(palette.text(), palette.button()));
            note(ratio < 4.5 ? "error" : "", Component.translatable("designer.settings_contrast",
                    String.format(Locale.ROOT, "%.1f", ratio)));
        } catch (IllegalArgumentException problem) {
            note("error", statusMessage(problem.getMessage()));
        }
        for (var field : List.of("panel", "card", "input", "button", "hover", "text", "muted", "accent",
                "border", "error", "success")) {
            rows.add(new Row("theme.color." + field, (x, y, width) -> {
                // The swatch reads its color through a supplier, so it follows edits made after
                // the row was built.
                addRenderableWidget(new DesignerTheme.Swatch(x, y, 26, () -> colors.get(field).getAsString(),
                        () -> minecraft.setScreen(new DesignerColorScreen(this, colors, field))));
                var value = new DesignerTheme.Input(font, x + 38, y + 5, Math.max(20, width - 42), 20,
                        tr("theme.color." + field));
                // Seven characters fit a #rrggbb value.
                value.setMaxLength(7);
                value.setValue(colors.get(field).getAsString());
                value.setResponder(text -> {
                    // Malformed text is still stored and the input is only flagged, so a bad value
                    // reaches parsing and applying.
                    colors.addProperty(field, text);
                    value.invalid(!text.matches("#[0-9a-fA-F]{6}"));
                });
                addRenderableWidget(value);
            }));
        }
        rows.add(new Row("", (x, y, width) -> primaryButton(x, y, width,
                tr("settings_apply_theme"), () -> {
                    try {
                        // If applying throws, its message becomes the status and the edits stay in
                        // custom.
                        DesignerPreferences.theme(custom);
                        status = "designer.status.theme_applied";
                        rebuild();
                    } catch (RuntimeException problem) {
                        status = problem.getMessage();
                    }
                }), 20, true));

        section("settings_theme_files");
        text("settings_theme_path", importPath, value -> importPath = value);
        rows.add(new Row("", (x, y, width) -> {
            var size = (width - 12) / 3;
            button(x, y, size, tr("settings_import_theme"), () -> importTheme(importPath));
            // Export writes the applied palette from preferences, not unapplied edits held in
            // custom.
            button(x + size + 6, y, size, tr("settings_export_theme"),
                    () -> DesignerProjectFiles.exportTheme(DesignerPreferences.palette().json(),
                            path -> status = Component.translatable("designer.status.exported",
                                    path.toString()).getString(),
                            problem -> status = problem));
            button(x + (size + 6) * 2, y, size, tr("settings_theme_json"),
                    () -> minecraft.setScreen(new DesignerJsonScreen(this, custom,
                            tr("settings_theme_json").getString())));
        }, 20, true));
    }

    private void editTheme(String theme) {
        // Copies the stored custom_dark or custom_light palette into the working copy without
        // applying it.
        custom = DesignerPreferences.snapshot().getAsJsonObject(theme);
        status = "";
        rebuild();
    }

    private void interaction() {
        section("settings_animation");
        rows.add(new Row("motion_preset", (x, y, width) -> {
            var gap = 4;
            // Three buttons with two 4-pixel gaps share the row width.
            var size = (width - gap * 2) / 3;
            var presets = new String[] { "gentle", "snappy", "still" };
            for (var index = 0; index < presets.length; index++) {
                var presetName = presets[index];
                button(x + index * (size + gap), y, size, tr("motion_preset." + presetName),
                        () -> motionPreset(presetName));
            }
        }, 24, true));
        preferenceToggle("settings_animations", "animations");
        preferenceToggle("settings_reduce_motion", "reduce_motion");
        settingSlider("animation_ms", 80, 400);
        settingSlider("motion_amount", 0, 24);
        preferenceChoice("settings_motion_style", "motion_style", "responsive", "smooth");
        preferenceChoice("settings_motion_feedback", "motion_feedback", "subtle", "ripple", "none");
        preferenceChoice("settings_motion_transition", "motion_transition", "slide", "reveal", "none");
        preferenceToggle("settings_motion_menus", "motion_menus");
        preferenceToggle("settings_motion_selection", "motion_selection");

        section("settings_behavior");
        preferenceChoice("settings_inventory_visibility", "inventory_visibility", "inventory_auto",
                "inventory_always", "inventory_never");
        note("", tr("settings_inventory_help"));
        settingSlider("preview_sensitivity", 0.15, 1.50);
        settingSlider("tooltip_ms", 0, 1_500);
        preferenceToggle("settings_context_hints", "context_hints");
        preferenceToggle("settings_alternating_rows", "alternating_rows");
        preferenceToggle("settings_auto_save", "auto_save");
        settingSlider("auto_save_ms", 15_000, 600_000);
        note("", tr("settings_interaction_help"));
    }

    private void motionPreset(String selected) {
        // Applies one snapshot at once. still disables animations and sets feedback and transition
        // to none. snappy uses 130 ms, amount 6 and the responsive style. gentle and still use 220
        // ms, amount 3 and the smooth style.
        var value = DesignerPreferences.snapshot();
        value.addProperty("reduce_motion", selected.equals("still"));
        value.addProperty("animations", !selected.equals("still"));
        value.addProperty("animation_ms", selected.equals("snappy") ? 130 : 220);
        value.addProperty("motion_amount", selected.equals("snappy") ? 6 : 3);
        value.addProperty("motion_style", selected.equals("snappy") ? "responsive" : "smooth");
        value.addProperty("motion_feedback", selected.equals("still") ? "none" : "subtle");
        value.addProperty("motion_transition", selected.equals("still") ? "none" : "slide");
        DesignerPreferences.apply(value);
        status = "designer.motion_preset_applied";
        rebuild();
    }

    private void shortcuts() {
        section("settings_shortcuts");
        rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("tutorial_reopen"),
                () -> DesignerTutorialScreen.start(this))));
        for (var key : List.of("search", "save", "undo", "redo", "theme", "layout",
                "inventory", "settings", "pages", "selection", "drag", "number"))
            note("", tr("shortcut." + key));
    }

    private void installation() {
        section("settings_server");
        for (var key : List.of("creative", "permission", "apply", "datapack", "names",
                "kubejs", "restart"))
            note("", tr("installation." + key));
        note("", tr("editor_texture_credit"));
    }

    private void preferenceChoice(String label, String key, String... options) {
        rows.add(new Row(label, (x, y, width) -> selection(x, y, width,
                DesignerPreferences.text(key), options, value -> {
                    DesignerPreferences.set(key, value);
                    // Choosing a theme reloads the working palette, so the custom editor matches
                    // the newly selected theme.
                    if (key.equals("theme"))
                        custom = DesignerPreferences.palette().json();
                    rebuild();
                })));
    }

    private void preferenceToggle(String label, String key) {
        // The switch flips the value stored at click time, not the value read when the row was
        // built.
        rows.add(new Row(label, (x, y, width) -> addRenderableWidget(new DesignerTheme.Switch(x, y,
                Math.min(width, 90), DesignerPreferences.enabled(key),
                () -> DesignerPreferences.set(key, !DesignerPreferences.enabled(key)))),
                20, false, 90));
    }

    private void settingSlider(String key, double minimum, double maximum) {
        rows.add(new Row("settings_" + key, (x, y, width) -> {
            // Only the UI scale row gets a 48-pixel reset button after a 6-pixel gap; other
            // sliders take the full width.
            var resetWidth = key.equals("ui_scale") ? 48 : 0;
            var gap = resetWidth == 0 ? 0 : 6;
            var sliderWidth = key.equals("ui_scale") ? Math.max(40, width - resetWidth - gap) : width;
            // Stored values map linearly to a 0 to 1 fraction: a UI scale of 1.0 within 0.85 to
            // 1.15 gives 0.5, and 0.5 maps back to 1.0.
            slider(x, y, sliderWidth, (DesignerPreferences.number(key) - minimum) / (maximum - minimum),
                    fraction -> Component.translatable("designer.setting_value." + key,
                            display(key, minimum + fraction * (maximum - minimum))),
                    fraction -> {
                        DesignerPreferences.set(key, minimum + fraction * (maximum - minimum));
                        // A scale change alters the layout, so releaseContent rebuilds once after
                        // the drag instead of on every drag step.
                        layoutChanged |= key.equals("ui_scale");
                    });
            if (key.equals("ui_scale"))
                button(x + sliderWidth + gap, y, resetWidth, Component.literal("100%"), () -> {
                    DesignerPreferences.set("ui_scale", 1.0);
                    // The reset rebuilds at once, so any rebuild deferred from a drag is no longer
                    // needed.
                    layoutChanged = false;
                    rebuild();
                }).setTooltip(Tooltip.create(tr("settings_scale_reset")));
        }));
    }

    /**
     * Millisecond keys and motion_amount show the rounded raw value; the others show a percentage,
     * so a backdrop of 0.1 reads 10.
     */
    private static String display(String key, double value) {
        return key.endsWith("_ms") || key.equals("motion_amount")
                ? Long.toString(Math.round(value))
                : Long.toString(Math.round(value * 100));
    }

    private void importTheme(String value) {
        if (value.isBlank()) {
            status = "designer.error.settings_file";
            return;
        }
        // Captures the state at request time. The callbacks act only if no newer import started
        // and this screen is still the current one. Preferences and the working palette must also
        // be unchanged, so a late result cannot overwrite newer edits.
        var request = ++themeImportSequence;
        var generation = pageGeneration;
        var preferenceRevision = DesignerPreferences.revision();
        var paletteSnapshot = custom.toString();
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for a malformed path; that
            // and any other immediate failure become the generic settings file error.
            DesignerProjectFiles.importTheme(Path.of(value), theme -> {
                if (request != themeImportSequence || generation != pageGeneration
                        || minecraft.screen != this
                        || preferenceRevision != DesignerPreferences.revision()
                        || !paletteSnapshot.equals(custom.toString()))
                    return;
                try {
                    DesignerPreferences.theme(theme);
                    custom = DesignerPreferences.palette().json();
                    status = "designer.status.theme_applied";
                    rebuild();
                } catch (RuntimeException problem) {
                    status = problem.getMessage();
                }
            }, problem -> {
                if (request == themeImportSequence && generation == pageGeneration
                        && minecraft.screen == this
                        && preferenceRevision == DesignerPreferences.revision()
                        && paletteSnapshot.equals(custom.toString()))
                    status = problem;
            });
        } catch (RuntimeException problem) {
            status = "designer.error.settings_file";
        }
    }

    public void onFilesDrop(List<Path> files) {
        // Only a single dropped file is accepted; its path is also placed in the path field.
        if (files.size() == 1) {
            importPath = files.getFirst().toString();
            importTheme(importPath);
        } else {
            status = "designer.error.settings_file";
        }
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        var result = super.releaseContent(mouseX, mouseY, button);
        // Runs the UI scale rebuild deferred while the slider was dragged.
        if (layoutChanged) {
            layoutChanged = false;
            rebuild();
        }
        return result;
    }

    @Override
    public void onClose() {
        // Ignored while a save is in progress or the screen is already leaving.
        if (saving || isLeaving())
            return;
        // Cancels any pending theme import, so its callback cannot apply once closing has started.
        themeImportSequence++;
        if (!DesignerPreferences.dirty()) {
            minecraft.setScreen(parent);
            return;
        }
        // Dirty preferences are saved first, and the save callback does the return to the parent.
        savePreferences(true);
    }

    private void savePreferences(boolean leaveOnSave) {
        if (saving)
            return;
        saving = true;
        var request = ++saveSequence;
        var generation = pageGeneration;
        DesignerPreferences.save(result -> {
            // A callback from a superseded save is dropped.
            if (request != saveSequence)
                return;
            // Cleared before the screen checks, so the flag is released once the latest save
            // answers, even if the screen has been left.
            saving = false;
            if (generation != pageGeneration || minecraft.screen != this)
                return;
            // Leaves only when the save reported success and nothing became dirty while it ran;
            // otherwise the result is shown as the status and the screen stays open.
            if (leaveOnSave && result.equals("designer.status.preferences_saved")
                    && !DesignerPreferences.dirty())
                minecraft.setScreen(parent);
            else
                status = result;
        });
    }

    @Override
    public void removed() {
        // Pending save and import callbacks captured against the old generation now ignore their
        // results.
        pageGeneration++;
        themeImportSequence++;
        super.removed();
    }
}
