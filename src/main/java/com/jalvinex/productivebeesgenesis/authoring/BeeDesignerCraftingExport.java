/*
 * Turns crafting recipe JSON into KubeJS script lines for a recipe event. Shaped recipes are first
 * compacted so their key symbols run A, B, C in order of first use. When a recipe holds only plain
 * shaped or shapeless fields with simple item or tag ingredients, it is written as an event.shaped
 * or event.shapeless call, with extra metadata merged. Any other recipe is written as event.custom
 * with its full JSON and a one-line comment giving the reason.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Converts crafting recipes to KubeJS script declarations. */
public final class BeeDesignerCraftingExport {
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * The complete set of top-level keys that the short shaped or shapeless form can express.
     */
    private static final Set<String> FIELDS = Set.of("type", "result", "pattern", "key", "ingredients",
            "group", "category", "show_notification", "productivebeesgenesis:designer_recipe");
    /**
     * The fields, other than the ingredients and result, that the short form carries over through
     * merge.
     */
    private static final List<String> METADATA = List.of("group", "category", "show_notification",
            "productivebeesgenesis:designer_recipe");

    /**
     * Returns a deep copy, so the caller's recipe is never changed; anything that is not a shaped
     * recipe with both a pattern and a key is returned copied but otherwise unchanged.
     */
    public static JsonObject compact(JsonObject recipe) {
        JsonObject result = recipe.deepCopy();
        String type = BeeDesignerDocument.text(result, "type", "");
        if (!type.equals("minecraft:crafting_shaped") || !result.has("pattern") || !result.has("key"))
            return result;
        JsonObject oldKey = result.getAsJsonObject("key");
        // Maps each distinct ingredient to its new symbol; JsonElement equality compares
        // structure, so two old symbols with equal ingredients merge.
        Map<JsonElement, String> symbols = new LinkedHashMap<>();
        JsonObject key = new JsonObject();
        JsonArray pattern = new JsonArray();
        for (JsonElement row : result.getAsJsonArray("pattern")) {
            StringBuilder compacted = new StringBuilder();
            for (char symbol : row.getAsString().toCharArray()) {
                // Spaces stay as gaps; every other character must have an entry in the old key.
                if (symbol == ' ') compacted.append(' ');
                else {
                    JsonElement ingredient = oldKey.get(Character.toString(symbol));
                    // The next letter is 'A' plus the number of symbols already assigned; e.g.
                    // pattern ["XY","YX"] where X and Y both name the same ingredient gives
                    // ["AA","AA"] with the single key A.
                    String replacement = symbols.computeIfAbsent(ingredient,
                            ignored -> Character.toString((char) ('A' + symbols.size())));
                    compacted.append(replacement);
                    key.add(replacement, ingredient.deepCopy());
                }
            }
            pattern.add(compacted.toString());
        }
        // Symbols in the old key that never appear in the pattern are dropped from the new key.
        result.add("pattern", pattern);
        result.add("key", key);
        return result;
    }

    static String script(JsonObject recipe, String id) {
        JsonObject compacted = compact(recipe);
        String custom = customReason(compacted);
        // A non-empty reason means the short form would lose data, so the whole compacted JSON is
        // emitted instead.
        if (!custom.isEmpty())
            return "  // " + custom + "\n" + "  event.custom(" + json(compacted) + ").id(" + quote(id) + ");\n";
        JsonObject result = compacted.getAsJsonObject("result");
        String output;
        // A result with components is passed as JSON so the components survive; otherwise the item
        // comes from "id", falling back to "item", with a count of 1 when none is given.
        if (result.has("components")) {
            output = "Item.of(" + json(result) + ")";
        } else {
            String item = BeeDesignerDocument.text(result, "id",
                    BeeDesignerDocument.text(result, "item", ""));
            int count = result.has("count") ? result.get("count").getAsInt() : 1;
            output = "Item.of(" + quote(item) + ", " + count + ")";
        }

        StringBuilder text = new StringBuilder("  event.");
        if (compacted.get("type").getAsString().equals("minecraft:crafting_shaped")) {
            text.append("shaped(\n    ").append(output).append(",\n    ")
                    .append(PRETTY.toJson(compacted.get("pattern")));
            text.append(",\n    {\n");
            int index = 0;
            for (Map.Entry<String, JsonElement> entry :
                    compacted.getAsJsonObject("key").entrySet()) {
                if (index++ > 0) text.append(",\n");
                // A null from ingredient() cannot reach here, because customReason has already
                // sent any such recipe to the custom branch.
                text.append("      ").append(quote(entry.getKey())).append(": ")
                        .append(ingredient(entry.getValue()));
            }
            text.append("\n    }\n  )");
        } else {
            text.append("shapeless(\n    ").append(output).append(",\n    [\n");
            int index = 0;
            for (JsonElement value : compacted.getAsJsonArray("ingredients")) {
                if (index++ > 0) text.append(",\n");
                text.append("      ").append(ingredient(value));
            }
            text.append("\n    ]\n  )");
        }

        JsonObject metadata = new JsonObject();
        for (String field : METADATA)
            if (compacted.has(field)) metadata.add(field, compacted.get(field).deepCopy());
        // Written only when at least one metadata field is present, e.g. ".merge(JSON.parse(...))"
        // when only "group" is set.
        if (!metadata.isEmpty()) text.append(".merge(").append(json(metadata)).append(")");
        return text.append(".id(").append(quote(id)).append(");\n").toString();
    }

    /**
     * Returns an empty string only when the type, the top-level keys, the result keys and every
     * ingredient all fit the short form; the first check that fails gives the reason.
     */
    private static String customReason(JsonObject recipe) {
        String type = BeeDesignerDocument.text(recipe, "type", "");
        if (!type.equals("minecraft:crafting_shaped") && !type.equals("minecraft:crafting_shapeless"))
            return "Full JSON preserves this recipe serializer and its fields.";
        if (!FIELDS.containsAll(recipe.keySet()))
            return "Full JSON preserves recipe conditions or additional fields.";
        JsonObject result = recipe.getAsJsonObject("result");
        if (!Set.of("id", "item", "count", "components").containsAll(result.keySet()))
            return "Full JSON preserves additional result data.";
        Iterable<JsonElement> values = type.equals("minecraft:crafting_shaped")
                ? recipe.getAsJsonObject("key").asMap().values()
                : recipe.getAsJsonArray("ingredients");
        for (JsonElement value : values)
            if (ingredient(value) == null)
                return "Full JSON preserves exact component or alternative ingredients.";
        return "";
    }

    /**
     * Accepts only an object whose single key is "item" or "tag" and holds a primitive; a tag gets
     * a "#" prefix, e.g. {"tag":"c:ingots"} becomes "#c:ingots". Anything else returns null.
     */
    private static String ingredient(JsonElement value) {
        if (value.isJsonObject() && value.getAsJsonObject().size() == 1) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("item") && object.get("item").isJsonPrimitive())
                return quote(object.get("item").getAsString());
            if (object.has("tag") && object.get("tag").isJsonPrimitive())
                return quote("#" + object.get("tag").getAsString());
        }
        return null;
    }

    private static String quote(String value) {
        // Gson's string literal, with the line and paragraph separator characters also escaped so
        // they stay inside the script string.
        return new JsonPrimitive(value).toString()
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    private static String json(JsonElement value) {
        // Wraps the pretty JSON in the marker character, doubling each escape character and
        // escaping each marker and each "${", so JSON.parse gets back the exact text.
        String escape = Character.toString((char) 92);
        String marker = Character.toString((char) 96);
        return "JSON.parse(" + marker + PRETTY.toJson(value).replace(escape, escape + escape)
                .replace(marker, escape + marker).replace("${", escape + "${") + marker + ")";
    }
    private BeeDesignerCraftingExport() {}
}
