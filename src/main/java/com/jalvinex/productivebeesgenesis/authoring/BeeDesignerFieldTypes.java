/*
 * Checks that the known fields of a bee definition JSON object hold the expected JSON kinds, and
 * throws on the first mismatch. validateDefinition sorts each top-level key into one of the three
 * name sets or the fixed object/array keys, then looks inside attributes, invulnerability and
 * conditions. require turns a failed matches check into an exception whose message names the field
 * path. Keys outside every set are never checked.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** Lightweight JSON type checks for the fields of a bee definition. */
public final class BeeDesignerFieldTypes {
    private static final Set<String> BOOLEANS = Set.of("selfbreed", "createComb", "fireproof", "waterproof",
        "coldResistant", "selfheal", "irradiated", "isSolitary", "isTranslucent", "isGlowing",
        "colorCycle", "useGlowLayer", "translucent", "withered", "blinding", "draconic", "slimy",
        "teleporting", "munchies", "redstoned", "stringy", "stingless", "inverseFlower");
    private static final Set<String> NUMBERS = Set.of("size", "pollinatedSize", "speed", "attack",
        "breedingItemCount");
    private static final Set<String> STRINGS = Set.of("primaryColor", "secondaryColor", "tertiaryColor",
        "particleColor", "glowColor", "flowerItem", "flowerBlock", "flowerTag", "flowerFluid",
        "flowerType", "breedingItem", "description", "beeTexture", "renderer", "model", "animation",
        "renderTransform", "attackResponse", "nestingPreference", "postPollination", "particleType");

    private BeeDesignerFieldTypes() {}

    /**
     * The top-level loop runs first, so attributes, invulnerability and conditions are already
     * known to be an object or array when they are cast below; e.g. "attributes": [] throws in the
     * loop rather than inside getAsJsonObject.
     */
    public static void validateDefinition(JsonObject json) {
        for (var entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            String expected = null;
            if (BOOLEANS.contains(key)) expected = "boolean";
            else if (NUMBERS.contains(key)) expected = "number";
            else if (STRINGS.contains(key)) expected = "string";
            else if (key.equals("attributes") || key.equals("flowerResource")) expected = "object";
            else if (key.equals("conditions") || key.equals("invulnerability")) expected = "array";
            if (expected != null) require(value, key, expected);
        }
        if (json.has("attributes")) {
            JsonObject attributes = json.getAsJsonObject("attributes");
            // Only these five attribute keys are checked, and each must be a string; any other
            // attribute key passes unchecked.
            for (String key : Set.of("weather_tolerance", "temper", "behavior", "endurance", "productivity")) {
                if (attributes.has(key)) require(attributes.get(key), "attributes/" + key, "string");
            }
        }
        if (json.has("invulnerability")) {
            for (JsonElement element : json.getAsJsonArray("invulnerability")) {
                require(element, "invulnerability", "string");
            }
        }
        if (json.has("conditions")) {
            for (JsonElement element : json.getAsJsonArray("conditions")) {
                require(element, "conditions", "object");
            }
        }
    }

    /**
     * A Java null element matches any expected name, even an unknown one, because the null test
     * comes before the switch. Number and boolean checks look at the primitive's own kind, so
     * "speed": "1.5" fails as a number while 1.5 passes.
     */
    public static boolean matches(JsonElement element, String expected) {
        if (element == null) return true;
        return switch (expected) {
            case "object" -> element.isJsonObject();
            case "array" -> element.isJsonArray();
            case "boolean" -> element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
            case "number" -> element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
            case "string" -> element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
            default -> throw new IllegalArgumentException("Unknown field type: " + expected);
        };
    }

    /**
     * The message is a pipe-separated key followed by its arguments, e.g.
     * designer.error.field_type|attributes/temper|string.
     */
    private static void require(JsonElement element, String path, String expected) {
        if (!matches(element, expected)) {
            throw new IllegalArgumentException("designer.error.field_type|" + path + "|" + expected);
        }
    }
}
