/*
 * Reports, for each bee in a bundle of designer files, why the bundle needs Productive Bees
 * Genesis. It gathers every identifier the bundle itself defines, then checks each envelope's
 * definition and recipes. A nested walk over the JSON flags references into the
 * productivebeesgenesis namespace, skipping any that name the bundle's own output. Each bee keeps
 * at most one detail per reason, and the flat list of requirements becomes an immutable report.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Lists the features of a bundle that require Productive Bees Genesis. */
public final class BeeDesignerCompatibility {
    /**
     * Keys whose string values, or the strings in their arrays, are read as resource ids; strings
     * under any other key are never checked.
     */
    private static final Set<String> REFERENCES = Set.of("id", "item", "items", "block", "fluid", "fluids",
            "entity", "type", "renderer", "model", "texture", "textures", "flowerItem", "flowerBlock",
            "flowerTag", "breedingItem");

    /**
     * One finding: the bee id, a reason key such as "container" or "reference", and the path or
     * value that caused it.
     */
    public record Requirement(String bee, String reason, String detail) {}
    public record Report(List<Requirement> requirements) {
        /**
         * Copies the list into an immutable one, so the report cannot change after it is built.
         */
        public Report { requirements = List.copyOf(requirements); }
        public boolean requiresGenesis() { return !requirements.isEmpty(); }
    }

    /**
     * Each value must parse to a JSON object with "id", "definition" and "recipes", or parsing or
     * the lookups below fail.
     */
    public static Report describe(Map<String, String> files) {
        // The bundle's own ids, filled from every file before any bee is checked, so a bee's
        // reference to another bee in the same bundle can still count as self output.
        Set<String> local = new HashSet<>(files.keySet());
        List<JsonObject> envelopes = new ArrayList<>();
        for (String text : files.values()) {
            JsonObject object = JsonParser.parseString(text).getAsJsonObject();
            envelopes.add(object);
            local.add(BeeDesignerDocument.text(object, "definition_path",
                    object.get("id").getAsString()));
            local.addAll(object.getAsJsonObject("recipes").keySet());
            if (object.has("identity_aliases"))
                local.addAll(object.getAsJsonObject("identity_aliases").keySet());
        }

        List<Requirement> requirements = new ArrayList<>();
        for (JsonObject envelope : envelopes) {
            // Keyed by reason in insertion order, so each bee reports a reason at most once; put
            // replaces the detail, while putIfAbsent keeps the first one found.
            Map<String, String> reasons = new LinkedHashMap<>();
            JsonObject definition = envelope.getAsJsonObject("definition");
            if (definition.has("flowerResource") || !BeeDesignerDocument.text(definition, "flowerFluid", "").isBlank())
                reasons.put("container", "definition/" + (definition.has("flowerResource") ? "flowerResource" : "flowerFluid"));
            if (envelope.has("identity_aliases") && !envelope.getAsJsonObject("identity_aliases").isEmpty())
                reasons.put("migration", "identity_aliases");
            if (BeeDesignerLifecycle.deleted(envelope))
                reasons.put("retired", "_editor_lifecycle");
            String beeId = envelope.get("id").getAsString();
            if (beeId.equals(PBConstants.MYRIADCREATIONS_TYPE_STRING)
                    || BeeDesignerMyriad.recipesOnly(envelope))
                reasons.put("myriad", beeId);
            references(definition, "definition", "", local, reasons);
            for (Map.Entry<String, JsonElement> entry :
                    envelope.getAsJsonObject("recipes").entrySet()) {
                JsonObject recipe = entry.getValue().getAsJsonObject();
                // A recipe whose own type is in the Genesis namespace records "resources" with the
                // first such recipe key.
                if (BeeDesignerDocument.text(recipe, "type", "")
                        .startsWith("productivebeesgenesis:"))
                    reasons.putIfAbsent("resources", entry.getKey());
                // Walks the whole recipe so references inside results and ingredients are found
                // too.
                references(recipe, "recipes/" + entry.getKey(), "", local, reasons);
            }
            reasons.forEach((reason, detail) ->
                    requirements.add(new Requirement(beeId, reason, detail)));
        }
        return new Report(requirements);
    }

    /**
     * The value's path in the envelope drives the detail text; name is the key that holds the
     * value, and arrays pass their parent's name down to their elements.
     */
    private static void references(JsonElement value, String path, String name,
            Set<String> local, Map<String, String> reasons) {
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                // Editor metadata and the designer marker are skipped, as is a recipe's top-level
                // Genesis type once "resources" is recorded, so it is not reported again as a
                // reference.
                if (key.startsWith("_editor_") || key.equals("productivebeesgenesis:designer_recipe")
                        || (key.equals("type") && name.isEmpty() && path.startsWith("recipes/")
                        && reasons.containsKey("resources") && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsString().startsWith("productivebeesgenesis:"))) continue;
                if (key.startsWith("productivebeesgenesis:"))
                    reasons.putIfAbsent("reference", path + "/" + key);
                references(entry.getValue(), path + "/" + key, key, local, reasons);
            }
        } else if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray())
                references(child, path, name, local, reasons);
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && REFERENCES.contains(name)) {
            String raw = value.getAsString();
            // A leading "#" marks a tag; it is stripped so the namespace can be read.
            String id = raw.startsWith("#") ? raw.substring(1) : raw;
            ResourceLocation resource = ResourceLocation.tryParse(id);
            // Example: a recipe keyed "productivebeesgenesis:my_bee" whose "id" is that same local
            // id gives path "recipes/productivebeesgenesis:my_bee/id", so it is treated as self
            // output and not flagged.
            boolean selfOutput = local.contains(id) && (path.endsWith("/minecraft:entity_data/type")
                    || path.equals("recipes/" + id + "/id"));
            // A null from tryParse, meaning unparsable text, is ignored, so malformed strings
            // never raise a requirement.
            if (resource != null && resource.getNamespace().equals("productivebeesgenesis")
                    && !selfOutput)
                reasons.putIfAbsent("reference", path + " = " + raw);
        }
    }

    private BeeDesignerCompatibility() {}
}
