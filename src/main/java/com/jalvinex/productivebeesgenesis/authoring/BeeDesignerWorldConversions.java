/*
 * Checks and edits JSON rows for item and block conversion recipes. Each row is chosen by its
 * "type" string and owned by the bee ids in its "bees" array. owners reads that array and feeds
 * shared, validate and validateChanges; validateChanges refuses to let an edit add, remove or
 * alter any row with more than one owner. initialize seeds a new row for a single owner through
 * retarget. active builds a copy of a row without excluded owners, and block states are checked
 * against the built-in block registry.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Validates and edits Productive Bees item and block conversion records. */
public final class BeeDesignerWorldConversions {
    /**
     * Upper bound on distinct owners per row, enforced only in validate.
     */
    private static final int MAX_OWNERS = 128;

    private BeeDesignerWorldConversions() {}

    public static boolean supports(String type) {
        return type.equals("productivebees:item_conversion") || type.equals("productivebees:block_conversion");
    }

    /**
     * Returns an empty set for an unsupported type or a missing or non-array "bees". Non-string
     * entries are skipped and duplicates collapse, so ["a:x","a:x",3] yields {"a:x"}. The result
     * is immutable.
     */
    public static Set<String> owners(JsonObject row) {
        if (supports(BeeDesignerDocument.text(row, "type", "")) && row.has("bees") && row.get("bees").isJsonArray()) {
            Set<String> result = new LinkedHashSet<>();
            for (JsonElement owner : row.getAsJsonArray("bees")) {
                if (owner.isJsonPrimitive() && owner.getAsJsonPrimitive().isString()) result.add(owner.getAsString());
            }
            return Set.copyOf(result);
        }
        return Set.of();
    }

    /**
     * True only when at least two distinct string owners exist.
     */
    public static boolean shared(JsonObject row) { return owners(row).size() > 1; }

    /** Makes the given bee the row's only owner. */
    static void retarget(JsonObject row, String newOwner) {
        JsonArray owners = new JsonArray();
        owners.add(newOwner);
        row.add("bees", owners);
    }

    /**
     * Overwrites the owner list and sets chance 1 and pollinates false. Any type other than item
     * conversion gets the copper block "from"/"to" pair instead of the item ingredients and
     * result.
     */
    static void initialize(JsonObject row, String owner) {
        retarget(row, owner);
        row.addProperty("chance", 1);
        row.addProperty("pollinates", false);
        if (row.get("type").getAsString().equals("productivebees:item_conversion")) {
            JsonObject ingredients = new JsonObject(); ingredients.addProperty("item", "minecraft:raw_copper");
            row.add("ingredients", ingredients);
            JsonObject result = new JsonObject(); result.addProperty("id", "minecraft:copper_ingot"); result.addProperty("count", 1);
            row.add("result", result);
        } else {
            JsonObject from = new JsonObject(); from.addProperty("Name", "minecraft:copper_block");
            JsonObject to = new JsonObject(); to.addProperty("Name", "minecraft:exposed_copper");
            row.add("from", from); row.add("to", to);
        }
    }

    static void validate(JsonObject row, String owner) {
        Set<String> owners = owners(row);
        // Comparing against the raw array size rejects duplicates and non-strings: ["a:x","a:x",3]
        // gives set size 1 against array size 3. A missing "bees" fails the contains check first,
        // so getAsJsonArray is never reached.
        if (!owners.contains(owner) || owners.size() > MAX_OWNERS || owners.size() != row.getAsJsonArray("bees").size()) throw new IllegalArgumentException("designer.error.conversion_bees");
        // ResourceLocation.parse throws on a malformed id, rejecting the row.
        owners.forEach(ResourceLocation::parse);
        // "pollinates" is optional, but when present it must be a JSON boolean. The text after "|"
        // names the field.
        if (row.has("pollinates") && (!row.get("pollinates").isJsonPrimitive() || !row.getAsJsonPrimitive("pollinates").isBoolean()))
            throw new IllegalArgumentException("designer.error.field_boolean|pollinates");
        // "from" is optional for block conversions. A missing "to" reaches validateState as null
        // and is rejected.
        if (row.get("type").getAsString().equals("productivebees:block_conversion")) {
            if (row.has("from")) validateState(row.getAsJsonObject("from"));
            validateState(row.getAsJsonObject("to"));
        }
    }

    private static void validateState(JsonObject state) {
        if (state == null || !state.has("Name")) throw new IllegalArgumentException("designer.error.conversion_state");
        ResourceLocation id = ResourceLocation.parse(state.get("Name").getAsString());
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("designer.error.conversion_state");
        var block = BuiltInRegistries.BLOCK.get(id);
        if (state.has("Properties")) {
            for (var property : state.getAsJsonObject("Properties").entrySet()) {
                // Each key must name a property of that block, and its string value must parse for
                // that property.
                var value = block.getStateDefinition().getProperty(property.getKey());
                if (value == null || value.getValue(property.getValue().getAsString()).isEmpty()) throw new IllegalArgumentException("designer.error.conversion_state");
            }
        }
    }

    static void validateChanges(JsonObject original, JsonObject edited) {
        // A null original counts as an empty document, so every shared row in the edit is treated
        // as newly added and refused.
        JsonObject before = original == null ? new JsonObject() : original.getAsJsonObject("recipes");
        JsonObject after = edited.getAsJsonObject("recipes");
        for (var entry : before.entrySet()) if (shared(entry.getValue().getAsJsonObject()) && !entry.getValue().equals(after.get(entry.getKey())))
            throw new IllegalArgumentException("designer.error.shared_conversion|" + entry.getKey());
        for (var entry : after.entrySet()) if (shared(entry.getValue().getAsJsonObject()) && !entry.getValue().equals(before.get(entry.getKey())))
            throw new IllegalArgumentException("designer.error.shared_conversion|" + entry.getKey());
    }

    static JsonObject active(JsonObject row, Set<String> exclusions) {
        JsonArray owners = new JsonArray();
        // For bees [a,b] and exclusions {a}, the copy keeps [b]. When every owner is excluded,
        // null is returned so the caller can drop the row. The input row itself is never modified.
        for (JsonElement owner : row.getAsJsonArray("bees")) if (!exclusions.contains(owner.getAsString())) owners.add(owner.deepCopy());
        if (owners.isEmpty()) return null;
        JsonObject result = row.deepCopy(); result.add("bees", owners);
        return result;
    }
}
