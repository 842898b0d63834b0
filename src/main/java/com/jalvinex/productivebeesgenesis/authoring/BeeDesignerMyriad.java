/*
 * Exposes the server's bee config as a flat map of values for the designer, and handles
 * recipe-only Myriad Creations documents. fields() maps JSON ids to live config values. snapshot()
 * serializes those values with their ranges and a baseline fingerprint. validate() checks a
 * submitted baseline against a fresh snapshot, then parses every field against its spec. apply()
 * writes the result back and refreshes caches, so callers run validate before apply. template()
 * turns the same flat values into a Myriad bee document. prepareRecipes and validateRecipes keep a
 * recipes-only document to marked or supported recipes, with definition and names unchanged.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.config.BeeAttributeConfigSection;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.config.ServerConfig;
import com.jalvinex.productivebeesgenesis.util.BeeConfigApplier;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class BeeDesignerMyriad {
    /**
     * Converts config values to JSON trees for snapshots, ranges and templates.
     */
    private static final Gson GSON = new Gson();
    /** Marks a Myriad Creations document that only edits recipes. */
    public static final String RECIPES_ONLY = "myriad_recipes_only";
    /** Marks a recipe accepted into a recipes-only Myriad Creations document. */
    public static final String CUSTOM_RECIPE = "productivebeesgenesis:myriad_recipe";

    private BeeDesignerMyriad() {}

    /**
     * True only for a Myriad-type id whose marker is a real JSON boolean true; a string "true" or
     * a number fails the check.
     */
    public static boolean recipesOnly(JsonObject root) {
        return PBConstants.MYRIADCREATIONS_TYPE_STRING.equals(BeeDesignerDocument.text(root, "id", ""))
                && root.has(RECIPES_ONLY) && root.get(RECIPES_ONLY).isJsonPrimitive()
                && root.getAsJsonPrimitive(RECIPES_ONLY).isBoolean()
                && root.get(RECIPES_ONLY).getAsBoolean();
    }

    /**
     * The root needs a "recipes" object whose entries are all objects, or getAsJsonObject throws.
     */
    static void prepareRecipes(JsonObject root) {
        root.addProperty(RECIPES_ONLY, true);
        root.getAsJsonObject("recipes").entrySet().removeIf(entry -> !customRecipe(entry.getValue().getAsJsonObject())
                && !additionalType(entry.getValue().getAsJsonObject()));
        // Computed after the marker is added and recipes are pruned, so the baseline fingerprint
        // covers the pruned state.
        root.addProperty("baseline", BeeDesignerDocument.fingerprint(root));
    }

    public static boolean customRecipe(JsonObject recipe) {
        JsonElement marker = recipe.get(CUSTOM_RECIPE);
        // The marker counts only when it is a boolean true; a missing, string or false marker
        // means the recipe is not custom.
        return marker != null && marker.isJsonPrimitive() && marker.getAsJsonPrimitive().isBoolean() && marker.getAsBoolean();
    }

    /**
     * Accepts machine-hosted recipes, any type beginning with "minecraft:crafting_" such as
     * "minecraft:crafting_shapeless", and the bottler type.
     */
    static boolean additionalType(JsonObject recipe) {
        String type = BeeDesignerDocument.text(recipe, "type", "");
        return BeeDesignerMachineRecipes.host(recipe) != null
                || type.startsWith("minecraft:crafting_")
                || type.equals("productivebees:bottler");
    }

    /**
     * Both documents must be recipes-only Myriad documents with equal definition and names, and
     * the edited one has no production nodes. Each accepted recipe in the editable document is
     * marked in place, so a later prepareRecipes keeps it instead of dropping it.
     */
    static void validateRecipes(JsonObject source, JsonObject editable) {
        if (!recipesOnly(source) || !recipesOnly(editable)
                || !source.get("definition").equals(editable.get("definition"))
                || !source.get("names").equals(editable.get("names"))
                || editable.has("production_nodes")) throw new IllegalArgumentException("designer.error.myriad_recipe_scope");
        for (Map.Entry<String, JsonElement> entry : editable.getAsJsonObject("recipes").entrySet()) {
            String type = BeeDesignerDocument.text(entry.getValue().getAsJsonObject(), "type", "");
            // The four bee recipe types are allowed here besides the additional types; any other
            // type rejects the whole document.
            if (additionalType(entry.getValue().getAsJsonObject()) || Set.of("productivebees:bee_breeding", "productivebees:bee_conversion", "productivebees:bee_spawning", "productivebees:bee_fishing").contains(type))
                entry.getValue().getAsJsonObject().addProperty(CUSTOM_RECIPE, true);
            else throw new IllegalArgumentException("designer.error.myriad_recipe_scope");
        }
    }

    /**
     * Built fresh on each call from the live server config. Insertion order fixes the order in
     * which snapshot, ranges, validate and apply visit fields. Trait entries are added under their
     * own keys; if one matched an earlier id, put would replace that entry while keeping its
     * position.
     */
    private static Map<String, ModConfigSpec.ConfigValue<?>> fields() {
        ServerConfig server = ModConfig.SERVER;
        Map<String, ModConfigSpec.ConfigValue<?>> fields = new LinkedHashMap<>();
        fields.put("primaryColor", server.primaryColor); fields.put("secondaryColor", server.secondaryColor);
        fields.put("particleColor", server.particleColor); fields.put("glowColor", server.glowColor);
        fields.put("flowerItem", server.flowerItem); fields.put("weatherTolerance", server.weatherTolerance);
        fields.put("temper", server.temper); fields.put("behavior", server.behavior);
        fields.put("endurance", server.endurance); fields.put("productivity", server.productivity);
        fields.put("createComb", server.createComb); fields.put("size", server.size);
        fields.put("speed", server.speed); fields.put("attack", server.attack);
        fields.put("breedingItem", server.breedingItem); fields.put("breedingItemCount", server.breedingItemCount);
        fields.put("selfbreed", server.selfbreed); fields.put("waterproof", server.waterproof);
        fields.put("fireproof", server.fireproof);
        BeeAttributeConfigSection expressive = server.beeAttributes();
        fields.put("renderer", expressive.renderer); fields.put("model", expressive.model);
        fields.put("animation", expressive.animation); fields.put("beeTexture", expressive.beeTexture);
        fields.put("particleType", expressive.particleType);
        fields.put("nestingPreference", expressive.nestingPreference);
        fields.put("postPollination", expressive.postPollination);
        fields.put("tertiaryColor", expressive.tertiaryColor); fields.put("pollinatedSize", expressive.pollinatedSize);
        fields.put("useGlowLayer", expressive.useGlowLayer); fields.put("attackResponse", expressive.attackResponse);
        fields.put("invulnerability", expressive.invulnerability);
        fields.put("renderTransform", expressive.renderTransform);
        fields.put("flowerBlock", expressive.flowerBlock); fields.put("flowerTag", expressive.flowerTag);
        fields.put("flowerFluid", expressive.flowerFluid); fields.put("flowerType", expressive.flowerType);
        fields.putAll(expressive.traits);
        fields.put("fishingEnabled", server.fishingEnabled); fields.put("fishingChance", server.fishingChance);
        fields.put("fishingBiomes", server.fishingBiomes);
        fields.put("breedingEnabled", server.breedingEnabled); fields.put("breedingParent1", server.breedingParent1);
        fields.put("breedingParent2", server.breedingParent2);
        fields.put("spawningEnabled", server.spawningEnabled); fields.put("spawningNest", server.spawningNest);
        fields.put("spawningBiomes", server.spawningBiomes);
        fields.put("conversionEnabled", server.conversionEnabled); fields.put("conversionSource", server.conversionSource);
        fields.put("conversionResult", server.conversionResult); fields.put("conversionItem", server.conversionItem);
        fields.put("conversionChance", server.conversionChance);
        fields.put("produceEnabled", server.produceEnabled); fields.put("produceOutputItem", server.produceOutputItem);
        fields.put("produceOutputMin", server.produceOutputMin); fields.put("produceOutputMax", server.produceOutputMax);
        fields.put("produceOutputChance", server.produceOutputChance);
        return fields;
    }

    public static JsonObject snapshot() {
        // Fails fast before any config value is read.
        if (!ModConfig.areServerSpecsLoaded()) throw new IllegalStateException("Server configuration is not loaded");
        JsonObject values = new JsonObject();
        fields().forEach((id, value) -> values.add(id, GSON.toJsonTree(value.get())));
        JsonObject result = new JsonObject(); result.add("values", values); result.add("ranges", ranges());
        // The baseline covers both values and ranges, so any config change produces a different
        // baseline, and validate then reports a conflict.
        result.addProperty("baseline", BeeDesignerDocument.fingerprint(result)); return result;
    }

    public static JsonObject ordinaryTemplate() {
        return template(snapshot().getAsJsonObject("values"));
    }

    /**
     * The values must hold every key read below, including each trait id; a missing key gives a
     * NullPointerException on get(...).deepCopy() or getAsString().
     */
    public static JsonObject template(JsonObject values) {
        JsonObject root = BeeDesignerDocument.create(PBConstants.MYRIADCREATIONS_TYPE_STRING);
        JsonObject definition = root.getAsJsonObject("definition");
        for (String copied : List.of("primaryColor", "secondaryColor", "particleColor", "glowColor", "flowerItem", "createComb", "size", "speed", "attack", "breedingItem", "breedingItemCount", "selfbreed", "waterproof", "fireproof", "renderer", "particleType"))
            definition.add(copied, values.get(copied).deepCopy());
        // Kept only when the value is neither blank nor the literal "none".
        for (String optional : List.of("model", "animation", "beeTexture", "nestingPreference", "postPollination"))
            if (!values.get(optional).getAsString().isBlank() && !values.get(optional).getAsString().equals("none"))
                definition.add(optional, values.get(optional).deepCopy());
        // Kept only when the value is not an empty string; unlike the optional group,
        // whitespace-only text is kept here.
        for (String onlyIfSet : List.of("tertiaryColor", "attackResponse", "renderTransform", "flowerBlock", "flowerTag", "flowerFluid"))
            if (!values.get(onlyIfSet).getAsString().isEmpty()) definition.add(onlyIfSet, values.get(onlyIfSet).deepCopy());
        definition.add("useGlowLayer", values.get("useGlowLayer"));
        definition.add("invulnerability", values.get("invulnerability").deepCopy());
        definition.add("flowerType", values.get("flowerType"));
        String activeFlower = "flowerItem";
        // Later ids win, so the priority is flowerTag over flowerBlock over flowerFluid over
        // flowerItem. For example, with both flowerBlock and flowerTag set, only flowerTag
        // survives the removal loop. flowerItem stays only when none of the other three was
        // copied.
        for (String id : List.of("flowerFluid", "flowerBlock", "flowerTag")) if (definition.has(id)) activeFlower = id;
        for (String id : List.of("flowerItem", "flowerFluid", "flowerBlock", "flowerTag"))
            if (!id.equals(activeFlower)) definition.remove(id);
        // A pollinatedSize of zero or below is left out of the definition.
        if (values.get("pollinatedSize").getAsDouble() > 0.0) definition.add("pollinatedSize", values.get("pollinatedSize"));
        // Trait ids come from the live config, not from the values map.
        ModConfig.SERVER.beeAttributes().traits.keySet().forEach(id -> definition.add(id, values.get(id).deepCopy()));
        JsonObject attributes = new JsonObject();
        for (String attribute : List.of("temper", "behavior", "endurance", "productivity")) attributes.add(attribute, values.get(attribute).deepCopy());
        // The four attributes keep their names, while weatherTolerance is renamed to
        // weather_tolerance.
        attributes.add("weather_tolerance", values.get("weatherTolerance").deepCopy());
        definition.add("attributes", attributes);
        return root;
    }

    /** Validates the bee document that the given values would produce. */
    static void validateResources(Map<String, Object> values, MinecraftServer server) {
        BeeDesignerCompiler.validate(template(GSON.toJsonTree(values).getAsJsonObject()), server);
    }

    /** Parses submitted values against their config specifications without applying them. */
    public static Map<String, Object> validate(JsonObject payload) {
        // A missing baseline compares unequal too, so a payload without one, or one built from an
        // older snapshot, is rejected as a conflict.
        if (!snapshot().get("baseline").equals(payload.get("baseline")))
            throw new IllegalArgumentException("designer.error.conflict");
        Map<String, Object> values = new LinkedHashMap<>();
        JsonObject submitted = payload.getAsJsonObject("values");
        for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> field : fields().entrySet()) {
            Object current = field.getValue().get();
            JsonElement supplied = submitted.get(field.getKey());
            // Only invulnerability and breedingItem may be omitted; they default to an empty list
            // and an empty string. Every other field must be present.
            if (supplied == null && field.getKey().equals("invulnerability")) supplied = new JsonArray();
            if (supplied == null && field.getKey().equals("breedingItem")) supplied = new JsonPrimitive("");
            if (supplied == null) throw invalid(field.getKey(), field.getValue());
            Object parsed;
            try {
                // The parse is chosen by the runtime type of the current value. An Integer accepts
                // 5 or "5", but "5.0" throws NumberFormatException and becomes an invalid-setting
                // error. A Double rejects NaN and infinities. Non-array or non-primitive input
                // makes getAsJsonArray or getAsString throw, and the catch turns that into the
                // same error.
                if (current instanceof Boolean) {
                    if (!supplied.isJsonPrimitive() || !supplied.getAsJsonPrimitive().isBoolean())
                        throw invalid(field.getKey(), field.getValue());
                    parsed = supplied.getAsBoolean();
                }
                else if (current instanceof Integer) parsed = Integer.valueOf(supplied.getAsString());
                else if (current instanceof Double) {
                    double number = Double.parseDouble(supplied.getAsString());
                    if (!Double.isFinite(number)) throw invalid(field.getKey(), field.getValue());
                    parsed = number;
                }
                else if (current instanceof List<?>) parsed = supplied.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
                else parsed = supplied.getAsString();
            } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException ex) { throw invalid(field.getKey(), field.getValue()); }
            // The spec test applies the field's range or validator to the parsed value.
            if (!field.getValue().getSpec().test(parsed)) throw invalid(field.getKey(), field.getValue());
            values.put(field.getKey(), parsed);
        }
        // Cross-field rules run only after every field has parsed: at most 128 invulnerability
        // entries, no negated "!" tag for entity_types flowers, and min at most max. For example,
        // min 3 and max 2 fails, while 2 and 2 passes.
        if (((List<?>) values.get("invulnerability")).size() > 128)
            throw new IllegalArgumentException("designer.error.invulnerability");
        if (values.get("flowerType").equals("entity_types") && ((String) values.get("flowerTag")).startsWith("!"))
            throw new IllegalArgumentException("designer.error.flower_entity_tag|" + values.get("flowerTag"));
        if ((Integer) values.get("produceOutputMin") > (Integer) values.get("produceOutputMax"))
            throw new IllegalArgumentException("designer.error.output_range");
        // The copy is unmodifiable and keeps no order; apply looks values up by id, so order does
        // not matter.
        return Map.copyOf(values);
    }

    /**
     * Only fields whose spec has a range appear. The "integer" flag comes from the current value's
     * type, so the client can tell integer bounds from decimal ones.
     */
    public static JsonObject ranges() {
        JsonObject result = new JsonObject();
        fields().forEach((id, field) -> {
            ModConfigSpec.Range<?> range = field.getSpec().getRange();
            if (range != null) {
                JsonObject boundary = new JsonObject();
                boundary.add("min", GSON.toJsonTree(range.getMin())); boundary.add("max", GSON.toJsonTree(range.getMax()));
                boundary.addProperty("integer", field.get() instanceof Integer); result.add(id, boundary);
            }
        });
        return result;
    }

    /**
     * Fields are joined with "|"; for example, setting "speed" with range 0 to 10 gives
     * "designer.error.setting_range|speed|0|10".
     */
    private static IllegalArgumentException invalid(String setting, ModConfigSpec.ConfigValue<?> field) {
        ModConfigSpec.Range<?> range = field.getSpec().getRange();
        if (range != null) return new IllegalArgumentException("designer.error.setting_range|" + setting + "|" + range.getMin() + "|" + range.getMax());
        return new IllegalArgumentException("designer.error.setting|" + setting);
    }

    /** Writes validated values to the server config and refreshes the dependent caches. */
    public static void apply(Map<String, Object> values) {
        fields().forEach((id, field) -> set(field, values.get(id)));
        // Config writes come first, so the overrides and the rebuilt caches read the new values.
        BeeConfigApplier.applyOverrides();
        MyriadCreationsEventHandler.invalidateFilterCache();
        MyriadCreationsEventHandler.invalidateEnabledCache();
    }

    /**
     * The cast is unchecked; each value's type must match its field, which validate's
     * parse-by-current-type provides.
     */
    private static <T> void set(ModConfigSpec.ConfigValue<T> field, Object value) { field.set((T) value); }
}
