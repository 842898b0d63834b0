/*
 * Defines a designer colour theme made of eleven opaque ARGB colours, a display name and a
 * light/dark flag. It also provides the built-in presets, conversion to and from JSON, and colour
 * helpers for blending and contrast. parse checks its input strictly and throws
 * IllegalArgumentException whose message is a translation key, sometimes followed by "|" and the
 * offending field. Colours left out of the JSON fall back to the light or dark preset, chosen by
 * the "light" flag. json writes colours as #RRGGBB and parse restores full alpha, so only the RGB
 * part survives a round trip.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All colour components are ARGB ints. Presets and parse always set the top byte to 0xFF.
 */
record DesignerPalette(String name, boolean light, int panel, int card, int input, int button, int hover,
                       int text, int muted, int accent, int border, int error, int success) {
    /**
     * Matches the keys of values(). parse rejects any other key inside "colors".
     */
    private static final Set<String> COLOR_KEYS = Set.of("panel", "card", "input", "button",
            "hover", "text", "muted", "accent", "border", "error", "success");

    /**
     * Any name other than the three listed cases, "dark" included, yields Modern dark.
     */
    static DesignerPalette preset(String name) {
        return switch (name) {
            case "light" -> new DesignerPalette("Modern light",
                    true, 0xFFF5F6F8, 0xFFEAEDF2, 0xFFFFFFFF, 0xFFECEFF4, 0xFFDCE5F3,
                    0xFF253140, 0xFF657284, 0xFF536FD1, 0xFFD1D8E2, 0xFFBD3B42, 0xFF248263);
            case "ae_light" -> new DesignerPalette("AE light",
                    true, 0xFFCBCCD4, 0xFFBFC1D0, 0xFFADB0C4, 0xFF9A9EB5, 0xFFA2D3FC,
                    0xFF413F54, 0xFF535469, 0xFF655591, 0xFF878FA5, 0xFFA52E42, 0xFF286B48);
            case "ae_dark" -> new DesignerPalette("AE dark",
                    false, 0xFF343442, 0xFF3F4052, 0xFF252633, 0xFF55576E, 0xFF596F89,
                    0xFFF2F2F2, 0xFFB9BCCC, 0xFFB6A0E0, 0xFF79798F, 0xFFFF9CA6, 0xFF9DD6B4);
            default -> new DesignerPalette("Modern dark",
                    false, 0xFF151B24, 0xFF1E2733, 0xFF111720, 0xFF283344, 0xFF35445A,
                    0xFFE8ECF3, 0xFFA0ADC0, 0xFF93ACF6, 0xFF3A475A, 0xFFFF9298, 0xFF79CBA5);
        };
    }

    /**
     * Drops the alpha byte, so 0xFF536FD1 is written as "#536FD1". The version is always 1.
     */
    JsonObject json() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("name", name);
        root.addProperty("light", light);
        JsonObject colors = new JsonObject();
        values().forEach((key, value) -> colors
                .addProperty(key, String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF)));
        root.add("colors", colors);
        return root;
    }

    static DesignerPalette parse(JsonObject json) {
        // The version is optional, but if present it must be a number equal to exactly 1. "1.0"
        // passes. "1.5" or an out-of-range value makes intValueExact throw ArithmeticException,
        // which is rethrown as the same version error.
        if (json.has("version")) {
            try {
                if (!json.get("version").isJsonPrimitive()
                        || !json.getAsJsonPrimitive("version").isNumber()
                        || json.get("version").getAsBigDecimal().intValueExact() != 1) {
                    throw new IllegalArgumentException("designer.error.theme_version");
                }
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("designer.error.theme_version", e);
            }
        }
        // Any unknown top-level key is rejected, with its name appended after "|".
        for (String key : json.keySet()) {
            if (!Set.of("version", "name", "light", "colors").contains(key)) {
                throw new IllegalArgumentException("designer.error.theme_field|" + key);
            }
        }
        if (json.has("light") && (!json.get("light").isJsonPrimitive()
                || !json.getAsJsonPrimitive("light").isBoolean())) {
            throw new IllegalArgumentException("designer.error.theme_field|light");
        }
        if (json.has("name") && (!json.get("name").isJsonPrimitive()
                || !json.getAsJsonPrimitive("name").isString())) {
            throw new IllegalArgumentException("designer.error.theme_name");
        }
        if (json.has("colors") && !json.get("colors").isJsonObject()) {
            throw new IllegalArgumentException("designer.error.theme_field|colors");
        }
        // A missing "light" means a dark theme with the dark preset as its base.
        boolean light = json.has("light") && json.get("light").getAsBoolean();
        DesignerPalette base = preset(light ? "light" : "dark");
        JsonObject colors = json.has("colors") && json.get("colors").isJsonObject()
                ? json.getAsJsonObject("colors") : new JsonObject();
        // Validates every supplied colour key and value before building anything. The fallback 0
        // is never returned here because the key is known to exist.
        for (String key : colors.keySet()) {
            if (!COLOR_KEYS.contains(key)) {
                throw new IllegalArgumentException("designer.error.theme_field|" + key);
            }
            color(colors, key, 0);
        }
        // Defaults to "Custom theme". Names that are blank, longer than 64 characters or contain
        // ISO control characters are rejected.
        String name = json.has("name") ? json.get("name").getAsString() : "Custom theme";
        if (name.isBlank() || name.length() > 64 || name.chars()
                .anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("designer.error.theme_name");
        }
        return new DesignerPalette(name, light,
                color(colors, "panel", base.panel), color(colors, "card", base.card),
                color(colors, "input", base.input), color(colors, "button", base.button),
                color(colors, "hover", base.hover), color(colors, "text", base.text),
                color(colors, "muted", base.muted), color(colors, "accent", base.accent),
                color(colors, "border", base.border), color(colors, "error", base.error),
                color(colors, "success", base.success));
    }

    /**
     * Returns the fallback only when the key is absent. Otherwise the value must be "#" plus
     * exactly six hex digits, and "#10A0FF" becomes 0xFF10A0FF.
     */
    private static int color(JsonObject colors, String key, int fallback) {
        if (!colors.has(key)) {
            return fallback;
        }
        if (!colors.get(key).isJsonPrimitive() || !colors.getAsJsonPrimitive(key).isString()
                || !colors.get(key).getAsString().matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("designer.error.theme_color|" + key);
        }
        return 0xFF000000 | Integer.parseInt(colors.get(key).getAsString().substring(1), 16);
    }

    /**
     * Map.ofEntries gives no fixed iteration order, so the order of colours in json() output is
     * unspecified.
     */
    Map<String, Integer> values() {
        return Map.ofEntries(Map.entry("panel", panel), Map.entry("card", card),
                Map.entry("input", input), Map.entry("button", button), Map.entry("hover", hover),
                Map.entry("text", text), Map.entry("muted", muted), Map.entry("accent", accent),
                Map.entry("border", border), Map.entry("error", error), Map.entry("success", success));
    }

    /**
     * Tints the button colour toward the accent, by 18% for light themes and 24% for dark ones.
     */
    int selected() {
        return mix(button, accent, light ? 0.18F : 0.24F);
    }

    /**
     * Blends each channel linearly with the ratio clamped to 0..1 and forces alpha to opaque.
     * mix(0xFF000000, 0xFFFFFFFF, 0.5F) rounds 127.5 to 128 on each channel, giving 0xFF808080.
     */
    static int mix(int first, int second, float ratio) {
        float clamped = Math.max(0.0F, Math.min(1.0F, ratio));
        int red = Math.round(((first >> 16) & 0xFF) * (1 - clamped) + ((second >> 16) & 0xFF) * clamped);
        int green = Math.round(((first >> 8) & 0xFF) * (1 - clamped) + ((second >> 8) & 0xFF) * clamped);
        int blue = Math.round((first & 0xFF) * (1 - clamped) + (second & 0xFF) * clamped);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Weights raw 0-255 channels and picks dark text above 154, otherwise white. For 0xFF536FD1
     * the sum is about 17.6 + 79.4 + 15.1 = 112.1, so the result is white.
     */
    static int contrast(int rgb) {
        double luminance = ((rgb >> 16) & 0xFF) * 0.2126 + ((rgb >> 8) & 0xFF) * 0.7152
                + (rgb & 0xFF) * 0.0722;
        return luminance > 154 ? 0xFF17212C : 0xFFFFFFFF;
    }

    /**
     * Uses the WCAG ratio (lighter + 0.05) / (darker + 0.05), which ranges from 1 to 21. Black
     * against white gives 1.05 / 0.05 = 21.
     */
    static double contrastRatio(int first, int second) {
        double firstLuminance = luminance(first);
        double secondLuminance = luminance(second);
        return (Math.max(firstLuminance, secondLuminance) + 0.05)
                / (Math.min(firstLuminance, secondLuminance) + 0.05);
    }

    /**
     * Computes sRGB relative luminance in 0..1. Index 0 reads red (shift 16) and index 2 reads
     * blue (shift 0), and each channel is linearised before weighting.
     */
    private static double luminance(int rgb) {
        double result = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int index = 0; index < 3; index++) {
            double value = ((rgb >> (16 - index * 8)) & 0xFF) / 255.0;
            result += weights[index] * (value <= 0.04045
                    ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4));
        }
        return result;
    }

}
