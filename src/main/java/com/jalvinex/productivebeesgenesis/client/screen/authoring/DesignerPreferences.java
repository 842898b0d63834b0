/*
 * Keeps the bee designer's user preferences as one shared JSON object, checked against a fixed
 * schema, plus the colour palette taken from its theme. normalize lays raw input over the defaults
 * and throws an IllegalArgumentException carrying a "designer.error.preference_field|key" message
 * for unknown keys or bad values. apply, the set overloads and theme all route changes through
 * normalize, then bump revision and reapply the theme. load resets to defaults for the
 * bee-designer folder and reads through callbacks, and save writes a snapshot. Each callback
 * compares a captured revision and directory with the current ones and ignores results that are no
 * longer current, while dirty compares revision with savedRevision.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

final class DesignerPreferences {
    /**
     * Starts as the defaults so the getters work before load has run.
     */
    private static JsonObject values = defaults();
    private static DesignerPalette palette = DesignerPalette.preset("light");
    private static Path directory;
    /**
     * Counts resets and accepted changes; savedRevision holds the revision last reset or saved,
     * and dirty compares the two.
     */
    private static long revision;
    private static long savedRevision;
    /**
     * Last load or save error message, empty when there is none.
     */
    private static String problem = "";

    private DesignerPreferences() {
    }

    /**
     * Lists every key the schema accepts, since normalize rejects any key not present here; a new
     * preference needs an entry here and a matching check in normalize.
     */
    static JsonObject defaults() {
        JsonObject object = new JsonObject();
        object.addProperty("version", 1);
        object.addProperty("theme", "light");
        object.addProperty("density", "comfortable");
        object.addProperty("ui_scale", 1);
        object.addProperty("backdrop", 0.58D);
        object.addProperty("animations", true);
        object.addProperty("reduce_motion", false);
        object.addProperty("animation_ms", 180);
        object.addProperty("motion_amount", 8);
        object.addProperty("motion_style", "responsive");
        object.addProperty("tooltip_ms", 300);
        object.addProperty("preview_sensitivity", 0.6D);
        object.addProperty("auto_save", true);
        object.addProperty("auto_save_ms", 60_000);
        object.addProperty("context_hints", true);
        object.addProperty("inventory_visibility", "inventory_auto");
        object.addProperty("alternating_rows", true);
        object.addProperty("navigation_layout", "adaptive");
        object.addProperty("field_layout", "adaptive");
        object.addProperty("gene_layout", "dropdown");
        object.addProperty("collapse_sections", true);
        object.addProperty("catalog_help", true);
        object.addProperty("tutorial_seen", false);
        object.addProperty("skin", "smooth");
        object.addProperty("font_mode", "auto");
        object.addProperty("surface_material", "solid");
        object.addProperty("motion_feedback", "subtle");
        object.addProperty("motion_transition", "slide");
        object.addProperty("motion_menus", true);
        object.addProperty("motion_selection", true);
        object.add("custom_dark", DesignerPalette.preset("dark").json());
        object.add("custom_light", DesignerPalette.preset("light").json());
        return object;
    }

    /**
     * Returns a new object and leaves raw untouched: each raw value is deep-copied over fresh
     * defaults, so missing keys keep their default value.
     */
    static JsonObject normalize(JsonObject raw) {
        JsonObject result = defaults();
        for (String key : raw.keySet()) {
            if (!result.has(key)) throw new IllegalArgumentException("designer.error.preference_field|" + key);
            result.add(key, raw.get(key).deepCopy());
        }
        range(result, "version", 1, 1);
        choice(result, "theme", Set.of("dark", "light", "ae_light", "ae_dark", "custom_dark", "custom_light"));
        choice(result, "density", Set.of("compact", "comfortable", "spacious"));
        choice(result, "inventory_visibility", Set.of("inventory_auto", "inventory_always", "inventory_never"));
        choice(result, "navigation_layout", Set.of("adaptive", "menus", "expanded"));
        choice(result, "field_layout", Set.of("adaptive", "single", "columns"));
        choice(result, "gene_layout", Set.of("dropdown", "buttons"));
        choice(result, "skin", Set.of("smooth", "ae"));
        choice(result, "font_mode", Set.of("auto", "sdf", "vanilla"));
        choice(result, "surface_material", Set.of("solid", "glass"));
        choice(result, "motion_feedback", Set.of("subtle", "ripple", "none"));
        choice(result, "motion_transition", Set.of("slide", "reveal", "none"));
        range(result, "ui_scale", 0.85D, 1.15D);
        range(result, "backdrop", 0.10D, 0.90D);
        range(result, "animation_ms", 80D, 400D);
        range(result, "motion_amount", 0D, 24D);
        // The value "fluid" is rewritten to "responsive" before the choice check, so it is
        // accepted rather than rejected.
        if (result.get("motion_style").isJsonPrimitive()
                && result.getAsJsonPrimitive("motion_style").isString()
                && result.get("motion_style").getAsString().equals("fluid")) {
            result.addProperty("motion_style", "responsive");
        }
        choice(result, "motion_style", Set.of("responsive", "smooth"));
        range(result, "tooltip_ms", 0D, 1500D);
        range(result, "preview_sensitivity", 0.15D, 1.50D);
        // Short auto-save intervals are raised to the minimum instead of being rejected.
        if (raw.has("auto_save_ms")
                && raw.get("auto_save_ms").isJsonPrimitive()
                && raw.getAsJsonPrimitive("auto_save_ms").isNumber()) {
            // This reads raw, not result, so 5000 becomes 15000, while 500 is left alone and then
            // fails the range check below.
            double value = raw.get("auto_save_ms").getAsDouble();
            if (value >= 1_000D && value < 15_000D) result.addProperty("auto_save_ms", 15_000);
        }
        range(result, "auto_save_ms", 15_000D, 600_000D);
        // Flags must be real JSON booleans, so the string "true" is rejected.
        for (String key : List.of(
                "animations",
                "reduce_motion",
                "auto_save",
                "context_hints",
                "alternating_rows",
                "collapse_sections",
                "catalog_help",
                "tutorial_seen",
                "motion_menus",
                "motion_selection"
        )) {
            if (!result.get(key).isJsonPrimitive() || !result.getAsJsonPrimitive(key).isBoolean())
                throw new IllegalArgumentException("designer.error.preference_field|" + key);
        }
        // Each custom palette must parse, and its light flag must match its slot; a dark palette
        // stored under custom_light throws. Exceptions from parse propagate unchanged.
        for (String key : List.of("custom_dark", "custom_light")) {
            if (!result.get(key).isJsonObject()
                    || DesignerPalette.parse(result.getAsJsonObject(key)).light() != key.equals("custom_light"))
                throw new IllegalArgumentException("designer.error.preference_field|" + key);
        }
        return result;
    }

    private static void choice(JsonObject result, String key, Set<String> allowed) {
        if (!result.get(key).isJsonPrimitive()
                || !result.getAsJsonPrimitive(key).isString()
                || !allowed.contains(result.get(key).getAsString()))
            throw new IllegalArgumentException("designer.error.preference_field|" + key);
    }

    /**
     * Integers and fractions both pass, so the default ui_scale of 1 is accepted, while NaN and
     * infinities are rejected.
     */
    private static void range(JsonObject result, String key, double minimum, double maximum) {
        if (!result.get(key).isJsonPrimitive() || !result.getAsJsonPrimitive(key).isNumber())
            throw new IllegalArgumentException("designer.error.preference_field|" + key);
        double value = result.get(key).getAsDouble();
        if (!Double.isFinite(value) || value < minimum || value > maximum)
            throw new IllegalArgumentException("designer.error.preference_field|" + key);
    }

    /**
     * Does nothing when this directory is already active. Otherwise it resets to defaults first,
     * so a failed read leaves defaults in place, and it marks that reset state as saved.
     */
    static void load() {
        Path root = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("bee-designer").toAbsolutePath().normalize();
        if (root.equals(directory)) return;
        directory = root;
        values = defaults();
        palette = DesignerPalette.preset("light");
        problem = "";
        long generation = ++revision;
        savedRevision = generation;
        DesignerProjectFiles.readPreferences(root, loaded -> {
            // If apply ran while the read was pending, revision has moved on and the file contents
            // are dropped so they cannot overwrite the newer edit.
            if (generation != revision || !root.equals(directory)) return;
            try {
                values = normalize(loaded);
                refreshPalette();
                problem = "";
                DesignerTheme.apply();
                if (Minecraft.getInstance().screen instanceof DesignerFormScreen screen) screen.rebuild();
            } catch (RuntimeException exception) {
                problem = exception.getMessage();
            }
        }, message -> {
            if (generation == revision && root.equals(directory)) problem = message;
        });
    }

    /**
     * Callers get a deep copy, so their edits cannot skip normalize.
     */
    static JsonObject snapshot() {
        return values.deepCopy();
    }

    static void set(String key, String value) {
        JsonObject next = snapshot();
        next.addProperty(key, value);
        apply(next);
    }

    static void set(String key, double value) {
        JsonObject next = snapshot();
        next.addProperty(key, value);
        apply(next);
    }

    static void set(String key, boolean value) {
        JsonObject next = snapshot();
        next.addProperty(key, value);
        apply(next);
    }

    /**
     * normalize runs first, so an invalid object throws and leaves values, revision and palette
     * untouched.
     */
    static void apply(JsonObject raw) {
        values = normalize(raw);
        ++revision;
        refreshPalette();
        DesignerTheme.apply();
    }

    /**
     * The parsed palette's light flag picks the custom slot it is stored in, and the theme is
     * switched to that slot in the same apply.
     */
    static void theme(JsonObject rawPalette) {
        DesignerPalette next = DesignerPalette.parse(rawPalette);
        JsonObject next_values = snapshot();
        String key = next.light() ? "custom_light" : "custom_dark";
        next_values.add(key, next.json());
        next_values.addProperty("theme", key);
        apply(next_values);
    }

    /**
     * Custom themes read their palette from the stored JSON, and every other name is a preset.
     */
    private static void refreshPalette() {
        String name = text("theme");
        palette = name.startsWith("custom_")
                ? DesignerPalette.parse(values.getAsJsonObject(name))
                : DesignerPalette.preset(name);
    }

    static DesignerPalette palette() {
        return palette;
    }

    /**
     * These getters assume the key exists with the right type; Gson returns null for a missing
     * key, so the call then fails.
     */
    static String text(String key) {
        return values.get(key).getAsString();
    }

    static double number(String key) {
        return values.get(key).getAsDouble();
    }

    static boolean enabled(String key) {
        return values.get(key).getAsBoolean();
    }

    /**
     * For example, a width of 300 is compact under "adaptive" (below 480) but not under
     * "expanded", which only goes compact below 280.
     */
    static boolean compactNavigation(int width) {
        String mode = text("navigation_layout");
        return mode.equals("menus") || width < 280 || mode.equals("adaptive") && width < 480;
    }

    /**
     * Pixel gap for each density: 2 for compact, 6 for spacious, and 4 otherwise.
     */
    static int rowGap() {
        return switch (text("density")) {
            case "compact" -> 2;
            case "spacious" -> 6;
            default -> 4;
        };
    }

    static boolean animate() {
        return enabled("animations") && !enabled("reduce_motion");
    }

    static String problem() {
        return problem;
    }

    static long revision() {
        return revision;
    }

    static boolean dirty() {
        return revision != savedRevision;
    }

    /**
     * Loads first if no directory has been resolved. On success the revision is marked saved only
     * if nothing changed during the write, otherwise "preferences_changed" is reported. Errors
     * always reach the callback but are recorded in problem only while still current.
     */
    static void save(Consumer<String> callback) {
        if (directory == null) load();
        JsonObject current = snapshot();
        long generation = revision;
        Path root = directory;
        DesignerProjectFiles.savePreferences(root, current, () -> {
            if (generation == revision && root.equals(directory)) {
                problem = "";
                savedRevision = generation;
                callback.accept("designer.status.preferences_saved");
            } else {
                callback.accept("designer.status.preferences_changed");
            }
        }, message -> {
            if (generation == revision && root.equals(directory)) problem = message;
            callback.accept(message);
        });
    }
}
