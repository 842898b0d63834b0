/*
 * Checks bee designer documents (JSON objects with an id, a definition, recipes and display names)
 * against the running server, and turns a collection of them into the text files of a data pack.
 * validate runs the structure checks first, then field checks on the definition, loading-condition
 * checks, and per-recipe checks that end with a full decode through the game's recipe codec. files
 * parses each document, reruns the structure checks, and fills an ordered map from pack-relative
 * path to content with definition, recipe, language, index and pack metadata files. putFile and
 * putDefinition reject unsafe or repeated paths, and every failure is an IllegalArgumentException,
 * often with a pipe-separated message.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.common.crafting.conditions.BeeExistsCondition;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivebees.util.BeeCreator;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.conditions.ICondition;

public final class BeeDesignerCompiler {
    /**
     * Recipe types that validate accepts by name; a recipe whose type is not listed here still
     * passes that check when BeeDesignerMachineRecipes.host returns non-null for it.
     */
    public static final Set<String> RECIPE_TYPES = Set.of(
            "productivebees:advanced_beehive",
            "productivebees:bottler",
            "productivebees:item_conversion",
            "productivebees:block_conversion",
            "productivebees:centrifuge",
            "productivebees:bee_breeding",
            "productivebees:bee_conversion",
            "productivebees:bee_spawning",
            "productivebees:bee_fishing",
            "minecraft:crafting_shapeless",
            "minecraft:crafting_shaped",
            "productivebeesgenesis:resource_production",
            "productivebeesgenesis:resource_centrifuging"
    );

    /**
     * Validates one document with an empty batch, so only the document's own bee counts as
     * existing ahead of loading.
     */
    public static void validate(JsonObject document, MinecraftServer server) {
        validate(document, server, Set.of());
    }

    /**
     * batchBees holds the IDs of other bees validated together; they count as existing for bee
     * references and bee_exists conditions before they are loaded. Structure is checked first so
     * later string and object lookups see the expected shapes, and BeeCreator.create receives a
     * deep copy of the definition only after every definition check has passed, so that call
     * cannot alter the document.
     */
    static void validate(JsonObject document, MinecraftServer server, Set<ResourceLocation> batchBees) {
        var lookup = server.registryAccess();
        validateImportedStructure(document);
        var bee = ResourceLocation.parse(string(document, "id"));
        // Native bees, and documents BeeDesignerNativeBees reports as recipe-only, get the extra
        // native checks; native bees also skip BeeCreator.create further down.
        var native_ = BeeDesignerNativeBees.contains(bee);
        if (native_ || BeeDesignerNativeBees.recipesOnly(document)) BeeDesignerNativeBees.validate(document);
        var definition = document.getAsJsonObject("definition");
        if (definition == null) throw new IllegalArgumentException("Missing bee definition");
        // Each colour present must be '#' followed by exactly six hex digits: '#FFAA00' passes,
        // while '#FFF' or 'FFAA00' fail with a field_color message naming the key.
        for (var color : new String[]{"primaryColor", "secondaryColor", "particleColor", "glowColor", "tertiaryColor"})
            if (definition.has(color) && !string(definition, color).matches("#[0-9a-fA-F]{6}"))
                throw new IllegalArgumentException("designer.error.field_color|" + color);
        // Counts how many of the five flower kinds are set; zero passes, two or more are rejected.
        var selectedFlowers = 0;
        for (var key : new String[]{"flowerItem", "flowerBlock", "flowerTag", "flowerFluid", "flowerResource"}) if (definition.has(key)) selectedFlowers++;
        if (selectedFlowers > 1) throw new IllegalArgumentException("Choose exactly one flower type");

        // flowerItem must name a registered item other than minecraft:air; breedingItem may also
        // be empty or a '#' tag, and a tag is only parsed as an identifier, not looked up in any
        // registry.
        for (var field : new String[]{"flowerItem", "breedingItem"}) {
            if (!definition.has(field)) continue;
            var value = string(definition, field);
            // An empty breeding item is allowed; a leading '#' marks an item tag
            if (field.equals("breedingItem") && value.isEmpty()) continue;
            if (field.equals("breedingItem") && value.startsWith("#")) {
                ResourceLocation.parse(value.substring(1));
            } else {
                var item = ResourceLocation.parse(value);
                if (!BuiltInRegistries.ITEM.containsKey(item) || item.toString().equals("minecraft:air"))
                    throw new IllegalArgumentException(field + ": unknown item " + item);
            }
        }
        if (definition.has("flowerBlock")) {
            var block = ResourceLocation.parse(string(definition, "flowerBlock"));
            // && binds tighter than ||, so an unregistered block always fails, while minecraft:air
            // passes only when createComb is present and false.
            if (!BuiltInRegistries.BLOCK.containsKey(block) || BuiltInRegistries.BLOCK.get(block) == Blocks.AIR && (!definition.has("createComb") || definition.get("createComb").getAsBoolean()))
                throw new IllegalArgumentException("flowerBlock: unknown block " + block);
        }
        if (definition.has("flowerTag")) {
            var value = string(definition, "flowerTag");
            // A leading '!' is stripped before parsing, so '!minecraft:flowers' is looked up as
            // the tag minecraft:flowers.
            var tag = ResourceLocation.parse(value.startsWith("!") ? value.substring(1) : value);
            // flowerType defaults to "blocks" when absent; for entity_types the tag must exist in
            // the entity type registry, otherwise it must exist as a block tag or as an item tag.
            if (BeeDesignerDocument.text(definition, "flowerType", "blocks").equals("entity_types")) {
                if (BuiltInRegistries.ENTITY_TYPE.getTag(TagKey.create(BuiltInRegistries.ENTITY_TYPE.key(), tag)).isEmpty())
                    throw new IllegalArgumentException("designer.error.flower_entity_tag|" + value);
            } else if (BuiltInRegistries.BLOCK.getTag(TagKey.create(BuiltInRegistries.BLOCK.key(), tag)).isEmpty()
                    && BuiltInRegistries.ITEM.getTag(TagKey.create(BuiltInRegistries.ITEM.key(), tag)).isEmpty()) throw new IllegalArgumentException("flowerTag: unknown block tag " + tag);
        }
        // ContainerFlower reports trouble as a problem string; any non-empty problem rejects the
        // flower.
        if (definition.has("flowerFluid") && !ContainerFlower.legacyFluid(string(definition, "flowerFluid")).problem().isEmpty())
            throw new IllegalArgumentException("flowerFluid: unavailable fluid or tag");
        if (definition.has("flowerResource")) {
            var resource = definition.getAsJsonObject("flowerResource");
            if (!ContainerFlower.parse(resource.toString()).problem().isEmpty())
                throw new IllegalArgumentException("flowerResource: invalid or unavailable container flower");
            // An ae_key resource is also decoded as a production output so ResourceRuntime can
            // check its key on this server; getOrThrow raises if that decode fails.
            if (string(resource, "kind").equals("ae_key") && !ResourceRuntime.available(server, ResourceProductionRecipe.Output.CODEC.parse(JsonOps.INSTANCE, resource).getOrThrow().key()))
                throw new IllegalArgumentException("flowerResource: AE key cannot be restored");
        }
        // Each listed flag, when present, must be a JSON boolean; a string "true" or the number 1
        // is rejected.
        for (var key : new String[]{"selfbreed", "createComb", "fireproof", "waterproof", "coldResistant", "selfheal", "irradiated", "isSolitary", "isTranslucent", "isGlowing", "colorCycle", "useGlowLayer", "translucent", "withered", "blinding", "draconic", "slimy", "teleporting", "munchies", "redstoned", "stringy", "stingless"})
            if (definition.has(key) && (!definition.get(key).isJsonPrimitive() || !definition.getAsJsonPrimitive(key).isBoolean()))
                throw new IllegalArgumentException("designer.error.field_boolean|" + key);
        // size, pollinatedSize and speed must lie in (0, 100]; attack may run from 0 to
        // Integer.MAX_VALUE. Speed 0 fails, attack 0 passes, and size 150 fails with
        // designer.error.field_range|size|>0|100.
        for (var key : new String[]{"size", "pollinatedSize", "speed", "attack"}) {
            if (!definition.has(key)) continue;
            var value = number(definition.get(key), key);
            var max = key.equals("attack") ? Integer.MAX_VALUE : 100d;
            if (!Double.isFinite(value) || value < 0 || value > max || !key.equals("attack") && value == 0)
                throw new IllegalArgumentException("designer.error.field_range|" + key + "|" + (key.equals("attack") ? "0" : ">0") + "|" + (long) max);
        }
        // breedingItemCount must be a whole number from 1 to 64, so 2.5 or 65 fail.
        if (definition.has("breedingItemCount"))
            integer(definition.get("breedingItemCount"), "breedingItemCount", 1, 64);
        // invulnerability must be an array of at most 128 non-blank strings, each at most 256
        // characters and without ISO control characters.
        if (definition.has("invulnerability")) {
            if (!definition.get("invulnerability").isJsonArray() || definition.getAsJsonArray("invulnerability").size() > 128)
                throw new IllegalArgumentException("designer.error.invulnerability");
            for (var value : definition.getAsJsonArray("invulnerability")) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank() || value.getAsString().length() > 256 || value.getAsString().chars().anyMatch(Character::isISOControl))
                    throw new IllegalArgumentException("designer.error.invulnerability");
            }
        }
        // The definition keeps its loading conditions under "conditions", while recipes below use
        // "neoforge:conditions".
        conditions(definition, "conditions", server, bee, batchBees);
        if (!native_) BeeCreator.create(bee, definition.deepCopy());

        var recipes = document.getAsJsonObject("recipes");
        // The recipes object is required and may hold 0 to 64 entries; an empty object passes.
        if (recipes == null || recipes.size() > 64) throw new IllegalArgumentException("A bee can contain at most 64 recipes");
        for (var entry : recipes.entrySet()) {
            ResourceLocation.parse(entry.getKey());
            var recipe = entry.getValue().getAsJsonObject();
            // A recipe needs a listed type or a machine host, and BeeDesignerReader.belongs must
            // tie it to this bee.
            if (!(RECIPE_TYPES.contains(recipe.get("type").getAsString()) || BeeDesignerMachineRecipes.host(recipe) != null) || !BeeDesignerReader.belongs(recipe, bee.toString()))
                throw new IllegalArgumentException("Recipe is not supported or does not belong to bee: " + entry.getKey());
            conditions(recipe, "neoforge:conditions", server, bee, batchBees);
            // Machine recipes get their identity and runtime checks before the general amount
            // checks.
            if (BeeDesignerMachineRecipes.host(recipe) != null) {
                BeeDesignerMachineRecipes.recipeIdentity(recipe, entry.getKey());
                BeeDesignerMachineRuntime.validate(recipe, server);
            }
            // The third argument is true for recipes that BeeDesignerLegacyOutputs reports as
            // unchanged, which relaxes output chances and min/max order in validateAmounts.
            validateAmounts(recipe, lookup, BeeDesignerLegacyOutputs.unchanged(document, entry.getKey(), recipe));
            if (BeeDesignerWorldConversions.supports(recipe.get("type").getAsString()))
                BeeDesignerWorldConversions.validate(recipe, bee.toString());
            // The recipe must also decode through the game's recipe codec against the server's
            // registries; getOrThrow turns a decode error into an exception.
            Recipe.CODEC.parse(lookup.createSerializationContext(JsonOps.INSTANCE), recipe).getOrThrow();
            // Referenced bees must be this bee, part of the same batch, a loaded bee or a hive inhabitor
            for (var reference : new String[]{"parent1", "parent2", "source", "offspring", "bee"})
                if (recipe.has(reference) && recipe.get(reference).isJsonPrimitive()) {
                    // Only string-valued references are checked here; other JSON values under
                    // these keys are not.
                    var id = ResourceLocation.parse(recipe.get(reference).getAsString());
                    // An ID passes when it is this bee, a batch bee, a bee with data in
                    // BeeReloadListener, or an entity type tagged as a beehive inhabitor; anything
                    // else fails with field_reference.
                    if (!id.equals(bee) && !batchBees.contains(id) && BeeReloadListener.INSTANCE.getData(id) == null &&
                            (!BuiltInRegistries.ENTITY_TYPE.containsKey(id) || !BuiltInRegistries.ENTITY_TYPE.get(id).is(EntityTypeTags.BEEHIVE_INHABITORS)))
                        throw new IllegalArgumentException("designer.error.field_reference|" + reference + "|" + id);
                }
            // For this mod's own recipe types, each output is decoded as a production output and
            // its resource key must be available on this server.
            if (recipe.has("outputs") && recipe.get("type").getAsString().startsWith("productivebeesgenesis:"))
                for (var output : recipe.getAsJsonArray("outputs")) {
                    var parsed = ResourceProductionRecipe.Output.CODEC.parse(JsonOps.INSTANCE, output).getOrThrow();
                    if (!ResourceRuntime.available(server, parsed.key()))
                        throw new IllegalArgumentException("Resource is unavailable: " + parsed.key());
                }
        }
    }

    /**
     * Keys must look like locale codes such as en_us or zh_cn: two or three lowercase letters,
     * optionally an underscore and 2 to 8 lowercase letters or digits. At most 64 entries are
     * allowed, and each value must be a string of at most 128 characters without '%'.
     */
    private static void validateNames(JsonObject names) {
        if (names == null || names.size() > 64) throw new IllegalArgumentException("designer.error.names");
        for (var entry : names.entrySet()) if (
                !entry.getKey().matches("[a-z]{2,3}(?:_[a-z0-9]{2,8})?") ||
                        string(names, entry.getKey()).length() > 128 || entry.getValue().getAsString().contains("%")
        ) throw new IllegalArgumentException("Invalid display name");
    }

    /**
     * Structure checks plus field-type checks on the definition; validate calls this, while files
     * calls only validateStructure.
     */
    static void validateImportedStructure(JsonObject document) {
        validateStructure(document);
        BeeDesignerFieldTypes.validateDefinition(document.getAsJsonObject("definition"));
    }

    static void validateStructure(JsonObject document) {
        // The protocol parse runs on the serialized document before any field is read;
        // schema_version must then be exactly 1.
        BeeDesignerProtocol.parse(document.toString());
        integer(document.get("schema_version"), "schema_version", 1, 1);
        var bee = ResourceLocation.parse(string(document, "id"));
        // The bee ID path is 1 to 96 characters from [a-z0-9_.-] and has no '/', so mymod:ruby
        // passes and mymod:gems/ruby fails.
        if (!bee.getPath().matches("[a-z0-9_.-]{1,96}")) throw new IllegalArgumentException("Bee ID must have one path segment (1..96 characters)");
        var path = ResourceLocation.parse(string(document, "definition_path"));
        // definition_path must share the bee's namespace, contain no '..', and end in a segment
        // equal to the bee path: for mymod:ruby, mymod:bees/ruby passes and mymod:bees/emerald
        // fails. With no '/', lastIndexOf gives -1 and the whole path is compared.
        if (!path.getNamespace().equals(bee.getNamespace()) || path.getPath().contains("..") || !path.getPath().substring(path.getPath().lastIndexOf('/') + 1).equals(bee.getPath()))
            throw new IllegalArgumentException("Definition path must preserve the bee identity");
        if (!document.has("definition") || !document.get("definition").isJsonObject() || !document.has("recipes") || !document.get("recipes").isJsonObject() || !document.has("names") || !document.get("names").isJsonObject())
            throw new IllegalArgumentException("Missing definition, recipes or names object");
        validateNames(document.getAsJsonObject("names"));
        BeeDesignerIdentity.validateAliases(document);
        BeeDesignerCredits.validateDocument(document);
        BeeDesignerLifecycle.validate(document);
        // Retired recipe IDs: at most 256, each parseable as a resource location.
        if (document.has("disabled_recipes")) {
            var disabled = document.getAsJsonArray("disabled_recipes");
            if (disabled.size() > 256) throw new IllegalArgumentException("Too many retired recipe IDs");
            for (var id : disabled) ResourceLocation.parse(id.getAsString());
        }
    }

    /**
     * Applies the strict rules, with no allowance for unchanged legacy recipes.
     */
    static void validateAmounts(JsonObject recipe, HolderLookup.Provider lookup) {
        validateAmounts(recipe, lookup, false);
    }

    private static void validateAmounts(JsonObject recipe, HolderLookup.Provider lookup, boolean compatibleExistingRecipe) {
        var type = string(recipe, "type");
        // A crafting recipe with an object result has that result checked by BeeDesignerEggs.
        if (type.startsWith("minecraft:crafting_") && recipe.has("result") && recipe.get("result").isJsonObject())
            BeeDesignerEggs.validate(recipe.getAsJsonObject("result"), lookup);
        if (type.equals("productivebees:advanced_beehive") || type.equals("productivebees:centrifuge")) {
            // The outputs key differs by type: "results" for the advanced beehive, "outputs" for
            // the centrifuge.
            var key = type.endsWith(":advanced_beehive") ? "results" : "outputs";
            if (recipe.has(key)) {
                var outputs = recipe.getAsJsonArray(key);
                if (outputs.size() > 16) throw new IllegalArgumentException("At most 16 item outputs per recipe");
                for (var serialized : outputs) {
                    var output = TagOutputRecipe.ChancedOutput.CODEC.parse(lookup.createSerializationContext(JsonOps.INSTANCE), serialized).getOrThrow();
                    // min and max must each be 1 to 536,870,911 with max at least min, and the
                    // ingredient must match at least one item. A compatible existing recipe may
                    // keep max below min: min 3, max 2 fails for a new recipe but passes for an
                    // unchanged legacy one.
                    if (output.min() < 1 || output.max() < 1 || output.min() > 536_870_911 || output.max() < output.min() && !compatibleExistingRecipe || output.max() > 536_870_911 ||
                            output.ingredient().isEmpty() || output.ingredient().getItems().length == 0) throw new IllegalArgumentException("Invalid or empty item output");
                    var value = serialized.getAsJsonObject();
                    // The raw JSON min and max, when present, must also be whole numbers in the
                    // same range.
                    for (var bound : new String[]{"min", "max"}) if (value.has(bound))
                        integer(value.get(bound), bound, 1, 536_870_911);
                    // Both the raw chance and the decoded chance go through outputChance, so a
                    // chance missing from the JSON is still checked through its decoded value.
                    if (value.has("chance")) outputChance(number(value.get("chance"), "chance"), compatibleExistingRecipe);
                    // An item written as an object with components must also state its ingredient
                    // type.
                    if (value.get("item").isJsonObject()) {
                        var itemValue = value.getAsJsonObject("item");
                        if (itemValue.has("components") && !itemValue.has("type"))
                            throw new IllegalArgumentException("Item components require an explicit component ingredient type");
                    }
                    outputChance(output.chance(), compatibleExistingRecipe);
                }
            }
            // A fluid amount must be a whole number from 1 to 536,870,911.
            if (recipe.has("fluid"))
                integer(recipe.getAsJsonObject("fluid").get("amount"), "fluid.amount", 1, 536_870_911);
        }
        // Both spellings of processing time are checked; only a centrifuge's processingTime may go
        // down to Integer.MIN_VALUE, every other case needs at least 1.
        for (var key : new String[]{"processingTime", "processing_time"}) {
            if (!recipe.has(key)) continue;
            var minimum = type.equals("productivebees:centrifuge") && key.equals("processingTime") ? Integer.MIN_VALUE : 1;
            integer(recipe.get(key), key, minimum, 536_870_911);
        }
        // Recipe-level chance and parentDeathChance must each lie in [0, 1]: 0.25 passes, 1.5
        // fails.
        if (recipe.has("chance")) {
            var chance = number(recipe.get("chance"), "chance");
            if (chance < 0 || chance > 1) throw new IllegalArgumentException("designer.error.field_range|chance|0|1");
        }
        if (recipe.has("parentDeathChance")) {
            var chance = number(recipe.get("parentDeathChance"), "parentDeathChance");
            if (chance < 0 || chance > 1) throw new IllegalArgumentException("designer.error.field_range|parentDeathChance|0|1");
        }
    }

    /**
     * Decodes up to 32 loading conditions and requires each to test true now. A missing key
     * passes, a non-array fails. bee_exists conditions naming this bee or a batch bee are
     * rewritten to always-true before decoding and are also skipped at test time, since those bees
     * may not be loaded yet.
     */
    private static void conditions(JsonObject object, String key, MinecraftServer server, ResourceLocation bee, Set<ResourceLocation> batchBees) {
        if (!object.has(key)) return;
        if (!object.get(key).isJsonArray() || object.getAsJsonArray(key).size() > 32) throw new IllegalArgumentException("At most 32 loading conditions are supported");
        // Tag context for condition tests, built from the server's registries on each call: every
        // tag location maps to the list of its holders.
        var context = new ICondition.IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry) {
                return server.registryAccess().registryOrThrow(registry).getTags().collect(
                        Collectors.toMap(pair -> pair.getFirst().location(), pair -> pair.getSecond().stream().toList())
                );
            }
        };
        // Rewriting works on a deep copy, so the document keeps its original bee_exists
        // conditions.
        var serialized = object.get(key).deepCopy();
        resolveBatchConditions(serialized, bee, batchBees);
        for (var condition : ICondition.LIST_CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), serialized).getOrThrow())
            if (!(condition instanceof BeeExistsCondition relation && (relation.beeName().equals(bee) || batchBees.contains(relation.beeName()))) && !condition.test(context))
                throw new IllegalArgumentException("A content condition is currently false; this revision cannot be activated");
    }

    // Replaces bee_exists conditions on bees of the current batch with an always-true condition
    private static void resolveBatchConditions(JsonElement element, ResourceLocation bee, Set<ResourceLocation> batchBees) {
        // Arrays and object values are walked recursively, so bee_exists conditions nested at any
        // depth are reached.
        if (element.isJsonArray()) element.getAsJsonArray().forEach(child -> resolveBatchConditions(child, bee, batchBees));
        else if (element.isJsonObject()) {
            var object = element.getAsJsonObject();
            if (BeeDesignerDocument.text(object, "type", "").equals("productivebees:bee_exists")) {
                // string throws when a bee_exists object has no string bee field.
                var relation = ResourceLocation.parse(string(object, "bee"));
                if (relation.equals(bee) || batchBees.contains(relation)) {
                    object.remove("bee");
                    object.addProperty("type", "neoforge:true");
                }
            }
            object.asMap().values().forEach(child -> resolveBatchConditions(child, bee, batchBees));
        }
    }

    /**
     * Returns a string field, or throws "<key>: expected string" for a missing, non-primitive or
     * non-string value.
     */
    private static String string(JsonObject object, String key) {
        var value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(key + ": expected string");
        return value.getAsString();
    }

    /**
     * Accepts only JSON number primitives with a finite double value; a numeric string such as "5"
     * is rejected.
     */
    private static double number(JsonElement value, String field) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("designer.error.field_number|" + field);
        var result = value.getAsDouble();
        if (!Double.isFinite(result)) throw new IllegalArgumentException("designer.error.field_number|" + field);
        return result;
    }

    /**
     * Math.rint leaves whole numbers unchanged, so 3.0 passes and 3.5 fails; both bounds are
     * inclusive.
     */
    private static void integer(JsonElement value, String field, int minimum, int maximum) {
        var result = number(value, field);
        if (result != Math.rint(result) || result < minimum || result > maximum) throw new IllegalArgumentException("designer.error.field_range|" + field + "|" + minimum + "|" + maximum);
    }

    // Unchanged legacy recipes may keep chances above 1
    private static void outputChance(double value, boolean compatibleExistingRecipe) {
        // For unchanged legacy recipes any non-negative chance that stays finite as a float
        // passes, e.g. 2.5; 1e39 overflows to float infinity and falls through to the strict
        // check, which rejects it.
        if (compatibleExistingRecipe && Double.isFinite(value) && Float.isFinite((float) value) && value >= 0) return;
        probability(value);
    }

    private static void probability(double value) {
        // The range is inclusive, so 0 and 1 both pass.
        if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("Chance must be finite and in [0, 1]");
    }

    /**
     * Takes a map from bee ID to document JSON text and returns pack path to file content. Each
     * map key must equal its document's id. Language files, the index and pack.mcmeta are written
     * after all documents, and the whole set goes through BeeDesignerStore.validateFiles before an
     * unmodifiable copy is returned.
     */
    public static Map<String, String> files(Map<String, String> documents) {
        var output = new LinkedHashMap<String, String>();
        var language = new JsonObject();
        // zh_cn and en_us are created up front, so both language files are written even when no
        // document names them.
        language.add("zh_cn", new JsonObject());
        language.add("en_us", new JsonObject());
        var index = new JsonObject();
        // translations maps a translation key to the first bee ID that used it, to catch two bees
        // whose IDs give the same key.
        var translations = new LinkedHashMap<String, String>();
        var definitions = new LinkedHashMap<String, String>();
        // recipeRetirements maps a retired recipe ID to the bees that retired it; sharedRecipes
        // maps a recipe ID to the first JSON seen for it.
        var recipeRetirements = new LinkedHashMap<String, Set<String>>();
        var sharedRecipes = new LinkedHashMap<String, JsonObject>();
        // Computed once over the whole collection and handed to activeRecipe for every recipe.
        var deletedBees = BeeDesignerLifecycle.retiredIds(documents);
        for (var document : documents.entrySet()) {
            var bee = JsonParser.parseString(document.getValue()).getAsJsonObject();
            // Editor-only fields are dropped before validation and before the document is stored
            // in the index.
            bee.remove("_editor_recovery");
            bee.remove("identity_migration");
            validateStructure(bee);
            if (BeeDesignerMyriad.recipesOnly(bee)) BeeDesignerMyriad.validateRecipes(bee, bee);
            var id = ResourceLocation.parse(bee.get("id").getAsString());
            if (BeeDesignerNativeBees.contains(id) || BeeDesignerNativeBees.recipesOnly(bee))
                BeeDesignerNativeBees.validate(bee);
            if (!document.getKey().equals(id.toString())) throw new IllegalArgumentException("designer.error.collection_identity");
            var clash = translations.putIfAbsent(BeeDesignerDocument.translationKey(id.toString()), id.toString());
            // If a second bee produces a translation key already taken, export fails with
            // export_name_collision naming the path and both IDs.
            if (clash != null) throw new IllegalArgumentException("designer.error.export_name_collision|" + id.getPath() + "|" + clash + "|" + id);
            var definition = ResourceLocation.parse(bee.get("definition_path").getAsString());
            // Recipe-only documents write no definition; others write
            // data/<namespace>/productivebees/<path>.json, so definition_path mymod:bees/ruby
            // becomes data/mymod/productivebees/bees/ruby.json.
            if (!BeeDesignerMyriad.recipesOnly(bee) && !BeeDesignerNativeBees.recipesOnly(bee)) {
                putDefinition(
                        output,
                        definitions,
                        "data/" + definition.getNamespace() + "/productivebees/" + definition.getPath() + ".json",
                        bee.get("definition").toString(),
                        id.toString()
                );
                // Each alias gets a copy of the definition at the alias's location with
                // pbg_migrated_to set to the current ID; putDefinition rejects an alias path
                // already claimed by any bee.
                if (bee.has("identity_aliases"))
                    for (var alias : bee.getAsJsonObject("identity_aliases").keySet()) {
                        var aliasId = ResourceLocation.parse(alias);
                        var tombstone = bee.getAsJsonObject("definition").deepCopy();
                        tombstone.addProperty("pbg_migrated_to", id.toString());
                        putDefinition(
                                output,
                                definitions,
                                "data/" + aliasId.getNamespace() + "/productivebees/" + aliasId.getPath() + ".json",
                                tombstone.toString(),
                                id.toString()
                        );
                    }
            }
            for (var recipe : bee.getAsJsonObject("recipes").entrySet()) {
                var recipeId = ResourceLocation.parse(recipe.getKey());
                BeeDesignerMachineRecipes.recipeIdentity(recipe.getValue().getAsJsonObject(), recipe.getKey());
                // Despite its name this is the document's own recipe object, the same one stored
                // in the index.
                var copy = recipe.getValue().getAsJsonObject();
                // A recipe ID already written by an earlier bee is accepted only when the JSON is
                // identical, the recipe's owners include this bee and it belongs to this bee; the
                // file is written once, by the first bee.
                var existing = sharedRecipes.putIfAbsent(recipe.getKey(), copy);
                if (existing != null) {
                    if (!existing.equals(copy) || !BeeDesignerLifecycle.recipeOwners(copy).contains(id.toString()) || !BeeDesignerReader.belongs(copy, id.toString()))
                        throw new IllegalArgumentException("designer.error.shared_recipe_conflict|" + recipe.getKey());
                    continue;
                }
                // activeRecipe returns null for a recipe that should not be active.
                var exported = BeeDesignerLifecycle.activeRecipe(bee, copy, deletedBees);
                if (exported != null) {
                    exported = BeeDesignerCraftingExport.compact(exported);
                    exported.addProperty("productivebeesgenesis:designer_recipe", true);
                }
                // Inactive recipes are written as a disabled placeholder
                putFile(output,
                        "data/" + recipeId.getNamespace() + "/recipe/" + recipeId.getPath() + ".json",
                        exported == null ? "{\"type\":\"minecraft:crafting_shapeless\",\"neoforge:conditions\":[{\"type\":\"neoforge:false\"}]}" : exported.toString()
                );
            }
            // A retired ID this bee still defines is skipped; the rest are collected with every
            // bee that retired them and resolved once all documents are read.
            if (bee.has("disabled_recipes"))
                for (var retired : bee.getAsJsonArray("disabled_recipes")) {
                    if (bee.getAsJsonObject("recipes").has(retired.getAsString())) continue;
                    recipeRetirements.computeIfAbsent(retired.getAsString(), ignored -> new HashSet<>()).add(id.toString());
                }
            // Each name goes under its locale's object, keyed by the bee's translation key.
            for (var name : bee.getAsJsonObject("names").entrySet())
                BeeDesignerDocument.object(language, name.getKey()).addProperty(
                        BeeDesignerDocument.translationKey(id.toString()),
                        name.getValue().getAsString()
                );
            index.add(document.getKey(), bee);
        }
        // A retired ID that some bee still defines keeps that bee's file, unless a retiring bee
        // also belongs to the recipe, which is a conflict. A retired ID that no bee defines gets
        // the same neoforge:false placeholder used for inactive recipes.
        for (var retirement : recipeRetirements.entrySet()) {
            var active = sharedRecipes.get(retirement.getKey());
            if (active != null) {
                if (retirement.getValue().stream().anyMatch(bee -> BeeDesignerReader.belongs(active, bee)))
                    throw new IllegalArgumentException("designer.error.shared_recipe_conflict|" + retirement.getKey());
                continue;
            }
            var recipeId = ResourceLocation.parse(retirement.getKey());
            putFile(output,
                    "data/" + recipeId.getNamespace() + "/recipe/" + recipeId.getPath() + ".json",
                    "{\"type\":\"minecraft:crafting_shapeless\",\"neoforge:conditions\":[{\"type\":\"neoforge:false\"}]}"
            );
        }
        for (var entry : language.entrySet())
            output.put("assets/productivebees/lang/" + entry.getKey() + ".json", entry.getValue().toString());
        output.put("data/productivebeesgenesis/bee_designer/index.json", index.toString());
        output.put("pack.mcmeta", "{\"pack\":{\"pack_format\":48,\"description\":\"Bee Designer managed data\"}}");
        BeeDesignerStore.validateFiles(output);
        // Map.copyOf gives an unmodifiable map whose iteration order is not the insertion order of
        // the LinkedHashMap.
        return Map.copyOf(output);
    }

    private static void putFile(Map<String, String> output, String path, String content) {
        // Rejects paths with '..', a leading '/', or a backslash, and any path already in output;
        // writing data/mymod/recipe/a.json twice fails with generated_path_duplicate.
        if (path.contains("..") || path.startsWith("/") || path.contains("\\")) throw new IllegalArgumentException("designer.error.generated_path_unsafe|" + path);
        if (output.putIfAbsent(path, content) != null) throw new IllegalArgumentException("designer.error.generated_path_duplicate|" + path);
    }

    private static void putDefinition(Map<String, String> output, Map<String, String> owners, String path, String content, String bee) {
        // Records which bee owns each definition path before writing, so a clash reports the path
        // and both bee IDs.
        var existing = owners.putIfAbsent(path, bee);
        if (existing != null) throw new IllegalArgumentException("designer.error.definition_collision|" + path + "|" + existing + "|" + bee);
        putFile(output, path, content);
    }

    /**
     * Only static methods are used; the private constructor stops instances being created.
     */
    private BeeDesignerCompiler() {
    }
}
