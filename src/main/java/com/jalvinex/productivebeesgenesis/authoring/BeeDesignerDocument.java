/*
 * Static helpers that build, read, hash and copy a bee designer document held as a Gson
 * JsonObject. create makes a fresh document, and copyAs derives one from another bee under a new
 * ID, retargeting every recipe and remapping the sections keyed by recipe ID. text, object and
 * array read fields, and the latter two add an empty container when the key is absent. addRecipe
 * inserts template recipes under keys of the form namespace:bee_designer/path/N. fingerprint
 * hashes a key-sorted copy, so field order does not change the result.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Has only static members; the private constructor below stops instances from being made.
 */
public final class BeeDesignerDocument {

    private BeeDesignerDocument() {
    }

    /**
     * The namespace is dropped, and every "_bee" in the path is removed before one is appended. So
     * "a:iron" and "b:iron_bee" both give "entity.productivebees.iron_bee", and "x:honey_bee_farm"
     * gives "entity.productivebees.honey_farm_bee".
     */
    public static String translationKey(String beeId) {
        ResourceLocation parsed = ResourceLocation.parse(beeId);
        return "entity.productivebees." + parsed.getPath().replace("_bee", "") + "_bee";
    }

    /**
     * The ID is stored as given, not parsed, in both id and definition_path; names and recipes
     * start as empty objects and the baseline marks the document as new.
     */
    public static JsonObject create(String beeId) {
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", 1);
        root.addProperty("id", beeId);
        root.addProperty("definition_path", beeId);
        root.addProperty("baseline", "new");
        JsonObject origin = new JsonObject();
        origin.addProperty("kind", "editor");
        origin.addProperty("source_pack", "");
        root.add("_editor_origin", origin);
        JsonObject definition = new JsonObject();
        definition.addProperty("primaryColor", "#E8BC39");
        definition.addProperty("secondaryColor", "#383D43");
        definition.addProperty("flowerItem", "minecraft:poppy");
        definition.addProperty("breedingItem", "minecraft:poppy");
        definition.addProperty("selfbreed", true);
        definition.addProperty("createComb", true);
        root.add("definition", definition);
        root.add("names", new JsonObject());
        root.add("recipes", new JsonObject());
        return root;
    }

    /**
     * Numbers and booleans come back in string form; a missing key, a JsonNull, an object or an
     * array all give the fallback.
     */
    public static String text(JsonObject root, String key, String fallback) {
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : fallback;
    }

    /**
     * Mutates root when the key is absent; if the key holds a non-object value, the Gson cast
     * fails instead of replacing it.
     */
    public static JsonObject object(JsonObject root, String key) {
        if (!root.has(key)) root.add(key, new JsonObject());
        return root.getAsJsonObject(key);
    }

    /**
     * Same contract as object, but for arrays: adds an empty array only when the key is missing.
     */
    public static JsonArray array(JsonObject root, String key) {
        if (!root.has(key)) root.add(key, new JsonArray());
        return root.getAsJsonArray(key);
    }

    /**
     * Works on a deep copy so the caller's document is untouched. Dropping baseline and recovery
     * data means two documents that differ only there get the same 64-character lowercase hex
     * SHA-256.
     */
    public static String fingerprint(JsonObject document) {
        JsonObject copy = document.deepCopy();
        copy.remove("baseline");
        copy.remove("_editor_recovery");
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical(copy).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this wraps an exception that should not
            // occur.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Object keys are sorted at every depth while array order is kept, since order in arrays
     * carries meaning: {"b":1,"a":[{"d":2,"c":3}]} becomes {"a":[{"c":3,"d":2}],"b":1}.
     */
    private static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            value.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), canonical(entry.getValue())));
            return sorted;
        }
        if (value.isJsonArray()) {
            JsonArray sorted = new JsonArray();
            value.getAsJsonArray().forEach(item -> sorted.add(canonical(item)));
            return sorted;
        }
        return value.deepCopy();
    }

    public static JsonObject copyAs(JsonObject source, String newBeeId) {
        // Recipes-only native documents cannot be copied; the message is an error key with the
        // source ID after the pipe.
        if (BeeDesignerNativeBees.recipesOnly(source)) {
            throw new IllegalArgumentException("designer.error.native_recipe_scope|" + source.get("id").getAsString());
        }
        ResourceLocation newBeeLocation = ResourceLocation.parse(newBeeId);
        String sourceBeeId = source.get("id").getAsString();
        // The path must be 1 to 96 characters of lowercase letters, digits, underscore, dot or
        // hyphen, so a slash is rejected: "mod:iron_copy" passes, "mod:a/b" and the source's own
        // ID do not.
        if (newBeeId.equals(sourceBeeId) || !newBeeLocation.getPath().matches("[a-z0-9_.-]{1,96}")) {
            throw new IllegalArgumentException("A copy requires a different, single-segment bee ID");
        }
        JsonObject copy = source.deepCopy();
        // The copy starts as a new bee definition.
        copy.addProperty("id", newBeeId);
        copy.addProperty("definition_path", newBeeId);
        copy.addProperty("baseline", "new");
        // Copies start with no recovery data, no migration alias, no lifecycle state and no disabled recipes.
        copy.remove("disabled_recipes");
        copy.remove("_editor_recovery");
        copy.remove("identity_aliases");
        copy.remove("identity_migration");
        copy.remove("_editor_lifecycle");
        copy.remove("myriad_recipes_only");
        // The copy is owned by the editor, so its own source_pack is empty and copied_from records
        // the source bee.
        JsonObject origin = new JsonObject();
        origin.addProperty("kind", "editor");
        origin.addProperty("source_pack", "");
        origin.addProperty("copied_from", sourceBeeId);
        // Remember the pack the source came from, if any.
        if (source.has("_editor_origin") && source.get("_editor_origin").isJsonObject()) {
            JsonObject sourceOrigin = source.getAsJsonObject("_editor_origin");
            // copied_source_pack is preferred over source_pack, so a copy of a copy still points
            // at the first pack: a bee from pack P copied to B and then to C keeps P.
            String copiedSourcePack = text(sourceOrigin, "copied_source_pack", text(sourceOrigin, "source_pack", ""));
            if (!copiedSourcePack.isBlank()) {
                origin.addProperty("copied_source_pack", copiedSourcePack);
            }
        }
        copy.add("_editor_origin", origin);
        JsonObject recipes = new JsonObject();
        // Fixes bee_exists conditions in the definition that named the source bee, so the copy
        // refers to itself.
        rewriteSelfConditions(copy.getAsJsonObject("definition"), sourceBeeId, newBeeId);
        Map<String, String> idMap = new LinkedHashMap<>();
        int imported = 0;
        for (var entry : source.getAsJsonObject("recipes").entrySet()) {
            // Each recipe is deep-copied, so retargeting below never touches the source document.
            JsonObject recipe = entry.getValue().getAsJsonObject().deepCopy();
            recipe.remove("productivebeesgenesis:myriad_recipe");
            // Only the field that names the bee in each recipe family is retargeted.
            String type = recipe.get("type").getAsString();
            // Conditions can sit at any depth of the recipe, so the whole recipe tree is walked,
            // not just its top level.
            rewriteSelfConditions(recipe, sourceBeeId, newBeeId);
            if (BeeDesignerWorldConversions.supports(type)) {
                BeeDesignerWorldConversions.retarget(recipe, newBeeId);
            }
            String referenceField = switch (type) {
                case "productivebees:advanced_beehive" -> "ingredient";
                case "productivebees:bee_breeding" -> "offspring";
                case "productivebees:bee_conversion" -> "result";
                case "productivebees:bee_fishing",
                     "productivebeesgenesis:resource_production",
                     "productivebeesgenesis:resource_centrifuging" -> "bee";
                default -> "";
            };
            // Only an exact match is replaced, so a breeding recipe whose offspring is some other
            // bee stays unchanged.
            if (!referenceField.isEmpty() && recipe.has(referenceField) && sourceBeeId.equals(text(recipe, referenceField, ""))) {
                recipe.addProperty(referenceField, newBeeId);
            }
            // Spawning recipes list bees in a results array; only string entries equal to the
            // source ID are swapped.
            if (type.equals("productivebees:bee_spawning")) {
                JsonArray results = recipe.getAsJsonArray("results");
                for (int index = 0; index < results.size(); index++) {
                    if (results.get(index).isJsonPrimitive() && sourceBeeId.equals(results.get(index).getAsString())) {
                        results.set(index, new JsonPrimitive(newBeeId));
                    }
                }
            }
            // Recipes with a machine host use its own output retargeting; all others get the
            // generic walk over item components.
            if (BeeDesignerMachineRecipes.host(recipe) == null) {
                rewriteIdentityComponents(recipe, sourceBeeId, newBeeId);
            } else {
                BeeDesignerMachineRecipes.retargetOutputs(recipe, sourceBeeId, newBeeId);
            }
            String targetPrefix = newBeeLocation.getNamespace() + ":bee_designer/" + newBeeLocation.getPath();
            String sourcePrefix = ResourceLocation.parse(sourceBeeId).getNamespace() + ":bee_designer/" + ResourceLocation.parse(sourceBeeId).getPath();
            // Production keys keep their tail under the new prefix: copying "mod:iron" to
            // "mod:gold" turns "mod:bee_designer/iron/production/ore" into
            // "mod:bee_designer/gold/production/ore". Any other key becomes ".../gold/imported/1",
            // then "/imported/2", and so on in iteration order.
            String key = entry.getKey().startsWith(sourcePrefix + "/production/")
                    ? targetPrefix + entry.getKey().substring(sourcePrefix.length())
                    : targetPrefix + "/imported/" + ++imported;
            String unique = key;
            // On a clash the suffix counts up from 2, giving key, key_2, key_3 until free.
            for (int suffix = 2; recipes.has(unique); suffix++) unique = key + "_" + suffix;
            // Maps each old recipe ID to its new key; machine_sources, production_nodes and legacy
            // outputs are all re-keyed from it.
            idMap.put(entry.getKey(), unique);
            // MBD2 recipes carry their own JSON id; keep it in line with the new key.
            if (BeeDesignerMachineRecipes.host(recipe) == BeeDesignerMachineRecipes.Host.MBD2) recipe.addProperty("id", unique);
            recipes.add(unique, recipe);
        }
        copy.add("recipes", recipes);
        // Entries whose key is not a source recipe are dropped; kept ones move to the new key and
        // record the old one in copied_from_recipe.
        if (copy.has("machine_sources")) {
            JsonObject sources = new JsonObject();
            for (var entry : copy.getAsJsonObject("machine_sources").entrySet()) {
                if (idMap.containsKey(entry.getKey())) {
                    JsonObject meta = entry.getValue().getAsJsonObject().deepCopy();
                    meta.addProperty("copied_from_recipe", entry.getKey());
                    sources.add(idMap.get(entry.getKey()), meta);
                }
            }
            copy.add("machine_sources", sources);
        }
        // A node naming any ID not among the source recipes makes the whole copy fail, rather than
        // leaving a dangling reference.
        if (copy.has("production_nodes")) {
            copy.getAsJsonObject("production_nodes").entrySet().forEach(entry -> {
                JsonArray mapped = new JsonArray();
                entry.getValue().getAsJsonObject().getAsJsonArray("recipe_ids").forEach(id -> {
                    if (!idMap.containsKey(id.getAsString())) {
                        throw new IllegalArgumentException("Production node refers to a missing recipe");
                    }
                    mapped.add(idMap.get(id.getAsString()));
                });
                entry.getValue().getAsJsonObject().add("recipe_ids", mapped);
            });
        }
        BeeDesignerLegacyOutputs.rebase(source, copy, idMap);
        return copy;
    }

    /**
     * The path is cut to 80 characters, so even "_copy_10000" leaves the result at 91 characters,
     * within the 96 allowed by copyAs.
     */
    public static String nextCopyId(JsonObject source, Collection<String> existingBeeIds, Collection<String> existingRecipeIds) {
        ResourceLocation sourceId = ResourceLocation.parse(source.get("id").getAsString());
        String base = sourceId.getNamespace() + ":"
                + sourceId.getPath().substring(0, Math.min(80, sourceId.getPath().length())) + "_copy";
        Set<String> languageKeys = new HashSet<>();
        // Clashes are judged by translation key, so a bee in another namespace with the same path
        // still blocks a candidate.
        existingBeeIds.forEach(id -> languageKeys.add(translationKey(id)));
        Set<String> folders = new HashSet<>();
        String folderPrefix = sourceId.getNamespace() + ":bee_designer/";
        for (String id : existingRecipeIds) {
            if (id.startsWith(folderPrefix)) {
                String relative = id.substring(folderPrefix.length());
                int slash = relative.indexOf('/');
                // A recipe ID such as "mod:bee_designer/iron_copy/1" reserves "mod:iron_copy";
                // slash > 0 ignores an empty folder name.
                if (slash > 0) folders.add(sourceId.getNamespace() + ":" + relative.substring(0, slash));
            }
        }
        // Candidates run base, base_2 up to base_10000: with "mod:iron_copy" taken, "mod:iron"
        // gets "mod:iron_copy_2".
        for (int number = 1; number <= 10000; number++) {
            String candidate = number == 1 ? base : base + "_" + number;
            if (!languageKeys.contains(translationKey(candidate)) && !folders.contains(candidate)) return candidate;
        }
        throw new IllegalArgumentException("designer.error.copy_limit");
    }

    /**
     * Mutates in place across the whole tree; primitives are left alone, and only objects whose
     * type is bee_exists with a bee equal to the old ID are changed.
     */
    static void rewriteSelfConditions(JsonElement value, String oldBeeId, String newBeeId) {
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(item -> rewriteSelfConditions(item, oldBeeId, newBeeId));
        } else if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (text(object, "type", "").equals("productivebees:bee_exists")
                    && text(object, "bee", "").equals(oldBeeId)) {
                object.addProperty("bee", newBeeId);
            }
            object.asMap().values().forEach(item -> rewriteSelfConditions(item, oldBeeId, newBeeId));
        }
    }

    /**
     * At any depth, replaces the old ID in a productivebees:bee_type component and in the type
     * inside minecraft:entity_data; other fields are left as they are.
     */
    private static void rewriteIdentityComponents(JsonElement value, String oldBeeId, String newBeeId) {
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(item -> rewriteIdentityComponents(item, oldBeeId, newBeeId));
            return;
        }
        if (!value.isJsonObject()) return;
        JsonObject object = value.getAsJsonObject();
        if (object.has("productivebees:bee_type") && oldBeeId.equals(text(object, "productivebees:bee_type", ""))) {
            object.addProperty("productivebees:bee_type", newBeeId);
        }
        if (object.has("minecraft:entity_data") && object.get("minecraft:entity_data").isJsonObject()) {
            JsonObject entity = object.getAsJsonObject("minecraft:entity_data");
            if (oldBeeId.equals(text(entity, "type", ""))) entity.addProperty("type", newBeeId);
        }
        object.asMap().values().forEach(item -> rewriteIdentityComponents(item, oldBeeId, newBeeId));
    }

    public static JsonObject recipe(String type) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", type);
        return recipe;
    }

    /**
     * The honeycomb ingredient is tied to one bee through its bee_type component, so the copy walk
     * above can retarget it.
     */
    public static JsonObject comb(String beeId) {
        JsonObject comb = new JsonObject();
        comb.addProperty("type", "productivebees:component");
        comb.addProperty("items", "productivebees:configurable_honeycomb");
        JsonObject components = new JsonObject();
        components.addProperty("productivebees:bee_type", beeId);
        comb.add("components", components);
        return comb;
    }

    /**
     * Wraps an item as an output with chance 1 and both min and max at 1.
     */
    public static JsonObject itemOutput(JsonObject item) {
        JsonObject output = new JsonObject();
        output.add("item", item);
        output.addProperty("chance", 1);
        output.addProperty("min", 1);
        output.addProperty("max", 1);
        return output;
    }

    /**
     * Takes the lowest free number from 1, so gaps are reused: with only ".../iron/2" present, the
     * new key is ".../iron/1". An unsupported type throws before insertion, though object may
     * already have added an empty recipes object.
     */
    public static String addRecipe(JsonObject document, String type) {
        String beeId = document.get("id").getAsString();
        ResourceLocation bee = ResourceLocation.parse(beeId);
        JsonObject recipes = object(document, "recipes");
        String prefix = bee.getNamespace() + ":bee_designer/" + bee.getPath() + "/";
        int index = 1;
        while (recipes.has(prefix + index)) index++;
        JsonObject recipe = recipe(type);
        switch (type) {
            case "productivebees:centrifuge" -> {
                recipe.add("ingredient", comb(beeId));
                recipe.addProperty("processingTime", 200);
                // The outputs start empty; only the comb ingredient and the processing time are
                // filled in.
                recipe.add("outputs", new JsonArray());
            }
            case "productivebees:bee_conversion" -> {
                recipe.addProperty("source", "minecraft:bee");
                recipe.addProperty("result", beeId);
                JsonObject item = new JsonObject(); item.addProperty("item", "minecraft:honey_bottle");
                recipe.add("item", item); recipe.addProperty("chance", 1);
            }
            case "productivebees:bottler" -> {
                JsonObject item = new JsonObject(); item.addProperty("item", "minecraft:honey_bottle");
                recipe.add("ingredient", item); JsonObject fluid = new JsonObject(); fluid.addProperty("fluid", "minecraft:water"); fluid.addProperty("amount", 250);
                // The water amount is 250, and the result is an egg output for the bee.
                recipe.add("fluid", fluid); recipe.add("result", BeeDesignerEggs.output(beeId));
            }
            case "productivebees:bee_spawning" -> {
                JsonObject item = new JsonObject(); item.addProperty("item", "productivebees:gravel_nest");
                recipe.add("ingredient", item);
                recipe.addProperty("biomes", "#productivebees:is_beach_or_river");
                JsonArray results = new JsonArray(); results.add(beeId); recipe.add("results", results);
            }
            case "productivebees:bee_breeding" -> {
                recipe.addProperty("parent1", "minecraft:bee"); recipe.addProperty("parent2", "minecraft:bee");
                recipe.addProperty("offspring", beeId);
            }
            case "productivebees:advanced_beehive" -> {
                recipe.addProperty("ingredient", beeId); JsonArray results = new JsonArray();
                results.add(itemOutput(comb(beeId))); recipe.add("results", results);
            }
            case "productivebees:bee_fishing" -> {
                // Fishing starts at a 0.05 chance in the river biome.
                recipe.addProperty("bee", beeId); recipe.addProperty("chance", 0.05D);
                JsonArray biomes = new JsonArray(); biomes.add("minecraft:river"); recipe.add("biomes", biomes);
            }
            case "productivebees:block_conversion", "productivebees:item_conversion" -> BeeDesignerWorldConversions.initialize(recipe, beeId);
            case "productivebeesgenesis:resource_production", "productivebeesgenesis:resource_centrifuging" -> {
                recipe.addProperty("bee", beeId); JsonArray outputs = new JsonArray();
                JsonObject energy = new JsonObject(); energy.addProperty("kind", "energy"); energy.addProperty("energy_type", "FE");
                // The energy amount is stored as the string "1000", not a number.
                energy.addProperty("amount", "1000"); energy.addProperty("chance", 1); outputs.add(energy); recipe.add("outputs", outputs);
                // Only the centrifuging variant gets a processing_time.
                if (type.endsWith("resource_centrifuging")) recipe.addProperty("processing_time", 200);
            }
            case "minecraft:crafting_shapeless", "minecraft:crafting_shaped" -> {
                JsonArray ingredients = new JsonArray();
                JsonObject item = new JsonObject(); item.addProperty("item", "minecraft:honey_bottle"); ingredients.add(item);
                // "crafting_shapeless" does not end with "shaped", so only the shaped type builds
                // a key and one-row pattern. The ingredients array is used only by the shapeless
                // branch.
                if (type.endsWith("shaped")) {
                    JsonObject key = new JsonObject(); key.add("A", item); recipe.add("key", key);
                    JsonArray pattern = new JsonArray(); pattern.add("A"); recipe.add("pattern", pattern);
                } else recipe.add("ingredients", ingredients);
                recipe.add("result", BeeDesignerEggs.output(beeId));
            }
            default -> throw new IllegalArgumentException("Unsupported recipe template: " + type);
        }
        recipes.add(prefix + index, recipe);
        return prefix + index;
    }

    /**
     * True if any string value at any depth equals the ID exactly; object keys and numbers never
     * match, and the search stops at the first hit.
     */
    public static boolean containsBee(JsonElement element, String beeId) {
        if (element.isJsonPrimitive()) return element.getAsJsonPrimitive().isString() && beeId.equals(element.getAsString());
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) if (containsBee(child, beeId)) return true;
        } else if (element.isJsonObject()) {
            for (JsonElement child : element.getAsJsonObject().asMap().values()) if (containsBee(child, beeId)) return true;
        }
        return false;
    }
}
