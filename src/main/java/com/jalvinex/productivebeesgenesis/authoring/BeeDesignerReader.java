/*
 * Reads what the bee designer shows for one bee id. It finds the definition file behind the bee,
 * builds JSON views of that definition and the runtime NBT, and assembles a snapshot of the bee's
 * editable state with the recipes it owns, encoded from the server's recipe index. readSources
 * turns a snapshot into the editor document: it swaps each encoded recipe for the raw pack file,
 * merges machine fields and stamps a baseline fingerprint. unchanged checks a document against
 * live state by running snapshot again and re-encoding the requested recipes through the same
 * encode path. The shared path index is static, is guarded by synchronized, and is rebuilt lazily.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class BeeDesignerReader {
    /**
     * The definitions map the index was last built from. It is compared by reference, so the index
     * is rebuilt only when BeeDesignerSources.definitions points to a different map object.
     */
    private static Map<ResourceLocation, String> indexedDefinitions = Map.of();
    /**
     * Maps a logical id (same namespace, only the last path segment) to every full definition path
     * with that name. The map and its lists are immutable once published.
     */
    private static Map<ResourceLocation, List<ResourceLocation>> definitionPaths = Map.of();

    private BeeDesignerReader() {}

    /**
     * Resolves a bee id to exactly one definition path. For example, id ns:foo with files
     * ns:group_a/foo and ns:foo gives two candidates. A runtime group of "group_a" keeps only
     * ns:group_a/foo. Having no group leaves both candidates, and the call throws as ambiguous.
     */
    public static synchronized ResourceLocation definitionPath(ResourceLocation id) {
        Map<ResourceLocation, String> definitions = BeeDesignerSources.definitions;
        if (indexedDefinitions != definitions) {
            // Index every definition file by its name without the folder part.
            Map<ResourceLocation, List<ResourceLocation>> next = new HashMap<>();
            for (ResourceLocation existing : definitions.keySet()) {
                // Keeps the text after the last slash. For a/b/foo, lastIndexOf gives 3 and the
                // result is foo. A path with no slash gives -1 + 1 = 0, so the whole path is kept.
                ResourceLocation logical = existing.withPath(existing.getPath().substring(existing.getPath().lastIndexOf('/') + 1));
                next.computeIfAbsent(logical, unused -> new ArrayList<>()).add(existing);
            }
            // The lists and the outer map are frozen before they are published, so callers cannot
            // change the shared index.
            next.replaceAll((unused, paths) -> List.copyOf(paths));
            definitionPaths = Map.copyOf(next);
            // The marker is updated only after the new index is in place, so an exception during
            // the rebuild leaves the old marker and the rebuild runs again on the next call.
            indexedDefinitions = definitions;
        }
        List<ResourceLocation> paths = definitionPaths.getOrDefault(id, List.of());
        // Only more than one candidate is narrowed by group; a single candidate is returned
        // without checking its folder.
        if (paths.size() > 1) {
            var runtime = BeeReloadListener.INSTANCE.getData(id);
            if (runtime != null && runtime.contains("group")) {
                String group = runtime.getString("group");
                paths = paths.stream().filter(path -> {
                    int slash = path.getPath().lastIndexOf('/');
                    // The folder is the whole directory part, so for a/b/foo the group must equal
                    // a/b, ignoring case; a file at the root has folder "" and matches only an
                    // empty group.
                    String parsed = slash < 0 ? "" : path.getPath().substring(0, slash);
                    return parsed.equalsIgnoreCase(group);
                }).toList();
            }
        }
        if (paths.size() != 1) {
            // Error text is a translation key, a pipe, then the id; an empty list reports missing,
            // and two or more left after filtering report ambiguous.
            throw new IllegalArgumentException((paths.isEmpty() ? "designer.error.definition_missing|" : "designer.error.definition_ambiguous|") + id);
        }
        return paths.getFirst();
    }

    /**
     * Drops the cached index so the next definitionPath call rebuilds it from the current
     * definitions map.
     */
    static synchronized void clear() {
        indexedDefinitions = Map.of();
        definitionPaths = Map.of();
    }

    /**
     * Builds a read-only view of one bee. A bee must have runtime data or be listed as native,
     * otherwise the call throws bee_missing. Native bees use their own id as path and an empty
     * definition object, because they have no designer definition file.
     */
    public static JsonObject beeData(MinecraftServer server, ResourceLocation id) {
        var runtime = BeeReloadListener.INSTANCE.getData(id);
        boolean native_ = BeeDesignerNativeBees.contains(id);
        if (runtime == null && !native_) {
            throw new IllegalArgumentException("designer.error.bee_missing|" + id);
        }
        ResourceLocation path = native_ ? id : definitionPath(id);
        JsonObject result = new JsonObject();
        result.addProperty("id", id.toString());
        result.addProperty("definition_path", path.toString());
        result.addProperty("managed", BeeDesignerSources.managed.containsKey(id.toString()));
        result.add("origin", BeeDesignerOrigins.describe(id));
        result.addProperty("generation", BeeDesignerSources.generation);
        result.addProperty("native_recipes_only", native_);
        // For non-native bees the path was taken from the keys of the definitions map, so its
        // stored text is parsed back into JSON here.
        result.add("definition", native_ ? new JsonObject() : JsonParser.parseString(BeeDesignerSources.definitions.get(path)));
        result.add("runtime", runtime == null ? new JsonObject()
                : CompoundTag.CODEC.encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), runtime.copy()).getOrThrow());
        // Looks for the pack file at productivebees/<path>.json in the same namespace; source_pack
        // is added only when the resource manager finds it.
        server.getResourceManager().getResource(path.withPath("productivebees/" + path.getPath() + ".json"))
                .ifPresent(resource -> result.addProperty("source_pack", resource.sourcePackId()));
        return result;
    }

    /**
     * Builds the editable document for one bee, together with the pack resources of its recipes
     * and the source generation it was read at. It refuses while a resource reload is blocked,
     * because the recipe index and definitions could then disagree.
     */
    public static Snapshot snapshot(MinecraftServer server, ResourceLocation id) {
        if (ResourceRuntime.reloadBlocked(server)) {
            throw new IllegalStateException("designer.error.reload_incomplete");
        }
        boolean native_ = BeeDesignerNativeBees.contains(id);
        if (BeeReloadListener.INSTANCE.getData(id) == null && !native_) {
            throw new IllegalArgumentException("designer.error.bee_missing|" + id);
        }
        ResourceLocation path = native_ ? id : definitionPath(id);
        JsonObject document = native_
                ? BeeDesignerNativeBees.document(id)
                : BeeDesignerDocument.create(id.toString());
        document.addProperty("definition_path", path.toString());
        if (!native_) {
            document.add("definition", JsonParser.parseString(BeeDesignerSources.definitions.get(path)));
        }
        document.add("_editor_origin", BeeDesignerOrigins.describe(id));
        String managedFragment = BeeDesignerSources.managed.get(id.toString());
        // Migration aliases are searched only for non-native bees with no managed fragment. The
        // search parses every definition and collects those whose pbg_migrated_to names this bee,
        // keyed by full path with the logical id as value.
        if (managedFragment == null && !native_ && BeeDesignerIdentity.hasMigrations()) {
            JsonObject aliases = new JsonObject();
            for (var definition : BeeDesignerSources.definitions.entrySet()) {
                JsonObject fragment = JsonParser.parseString(definition.getValue()).getAsJsonObject();
                if (id.toString().equals(BeeDesignerDocument.text(fragment, "pbg_migrated_to", ""))) {
                    ResourceLocation logical = definition.getKey().withPath(definition.getKey().getPath().substring(definition.getKey().getPath().lastIndexOf('/') + 1));
                    aliases.addProperty(definition.getKey().toString(), logical.toString());
                }
            }
            if (!aliases.isEmpty()) document.add("identity_aliases", aliases);
        }
        if (managedFragment != null) {
            for (var entry : JsonParser.parseString(managedFragment).getAsJsonObject().entrySet()) {
                // Reserved keys are skipped so a stored fragment cannot override the id, baseline,
                // definition, path or recipes, which all come from live state.
                if (!Set.of("id", "baseline", "definition", "definition_path", "recipes").contains(entry.getKey())) {
                    document.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        // The document from either factory is expected to carry a recipes object, since entries
        // are added to it below.
        JsonObject recipes = document.getAsJsonObject("recipes");
        Map<String, Resource> sources = new HashMap<>();
        // For a deleted bee that still has a fragment, recipes come from the fragment and not from
        // the live index. Sources stay empty, so readSources has no pack files to overlay.
        if (BeeDesignerLifecycle.deleted(document) && managedFragment != null) {
            document.add("recipes", JsonParser.parseString(managedFragment).getAsJsonObject().get("recipes").deepCopy());
            return new Snapshot(document, sources, BeeDesignerSources.generation);
        }
        var recipeIndex = BeeDesignerRecipeIndex.forServer(server);
        for (var holder : recipeIndex.recipes(id)) {
            JsonObject encoded = recipeIndex.encode(holder, server);
            // The index yields candidates; only recipes whose encoded JSON passes belongs are
            // kept.
            if (!belongs(encoded, id.toString())) continue;
            // The count includes any entries already in the document, and it is checked before
            // adding, so the 65th owned recipe throws recipe_limit.
            if (recipes.size() >= 64) {
                throw new IllegalArgumentException("designer.error.recipe_limit");
            }
            recipes.add(holder.id().toString(), encoded);
            // Machine-hosted recipes get a detached description. Any fields already stored for
            // that recipe in machine_sources are copied over it, so stored values win, and the
            // merged entry replaces the old one.
            if (BeeDesignerMachineRecipes.host(encoded) != null) {
                JsonObject detached = BeeDesignerMachineRuntime.describe(encoded);
                JsonObject machineSources = BeeDesignerDocument.object(document, "machine_sources");
                if (machineSources.has(holder.id().toString())) {
                    machineSources.getAsJsonObject(holder.id().toString()).entrySet()
                            .forEach(entry -> detached.add(entry.getKey(), entry.getValue().deepCopy()));
                }
                machineSources.add(holder.id().toString(), detached);
            }
            // Recipe files are looked up at recipe/<path>.json. A recipe with no such resource
            // keeps only its encoded form in the snapshot.
            ResourceLocation source = holder.id().withPath("recipe/" + holder.id().getPath() + ".json");
            server.getResourceManager().getResource(source)
                    .ifPresent(resource -> sources.put(holder.id().toString(), resource));
        }
        return new Snapshot(document, sources, BeeDesignerSources.generation);
    }

    /**
     * Pre-filter used while indexing. Shaped and shapeless crafting count only if their result
     * item maps to the owner bee. Recipe types in the modern_industrialization namespace are
     * passed to the machine runtime. Every other type passes here, and belongs decides later.
     */
    static boolean candidate(Recipe<?> recipe, String typeText, ResourceLocation owner, HolderLookup.Provider registries) {
        if (typeText.equals("minecraft:crafting_shaped") || typeText.equals("minecraft:crafting_shapeless")) {
            return owner.equals(BeeDesignerEggs.bee(recipe.getResultItem(registries)));
        }
        if (ResourceLocation.parse(typeText).getNamespace().equals("modern_industrialization")) {
            return BeeDesignerMachineRuntime.candidate(recipe, owner);
        }
        return true;
    }

    /**
     * Encodes a recipe to JSON. Plain shaped recipes are rebuilt by shaped so the key letters are
     * the same every time. Others go through Recipe.CODEC, and getOrThrow raises the codec error
     * when no result is present. Any runtime failure is rethrown as recipe_read with the recipe
     * id.
     */
    static JsonObject encode(RecipeHolder<?> holder, HolderLookup.Provider registries) {
        var operations = registries.createSerializationContext(JsonOps.INSTANCE);
        try {
            // The exact class and the vanilla serializer are both required, so subclasses or
            // shaped recipes with another serializer use the general codec.
            if (holder.value().getClass() == ShapedRecipe.class && holder.value().getSerializer() == RecipeSerializer.SHAPED_RECIPE) {
                return shaped((ShapedRecipe) holder.value(), operations, registries);
            }
            var encoded = Recipe.CODEC.encodeStart(operations, holder.value());
            if (encoded.result().isPresent()) return encoded.result().get().getAsJsonObject();
            return encoded.getOrThrow().getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("designer.error.recipe_read|" + holder.id(), exception);
        }
    }

    /**
     * Rebuilds pattern and key from the flat ingredient list, assigning letters in order of first
     * use. For example, a 2x2 grid of iron, empty, iron, gold gives the pattern "A " and "AB",
     * with A as iron and B as gold.
     */
    private static JsonObject shaped(ShapedRecipe recipe, DynamicOps<JsonElement> operations, HolderLookup.Provider registries) {
        int width = recipe.getWidth();
        int height = recipe.getHeight();
        // Only grids from 1x1 to 3x3 are accepted, and the ingredient list must fill the grid
        // exactly, or the row * width + column indexing below would be wrong.
        if (width < 1 || width > 3 || height < 1 || height > 3 || recipe.getIngredients().size() != width * height) {
            throw new IllegalArgumentException("designer.error.crafting_grid");
        }
        JsonObject result = BeeDesignerDocument.recipe("minecraft:crafting_shaped");
        result.addProperty("group", recipe.getGroup());
        result.addProperty("category", recipe.category().getSerializedName());
        result.addProperty("show_notification", recipe.showNotification());

        JsonObject key = new JsonObject();
        JsonArray pattern = new JsonArray();
        for (int row = 0; row < height; row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < width; column++) {
                Ingredient ingredient = recipe.getIngredients().get(row * width + column);
                // Empty slots become spaces and get no key entry; CODEC_NONEMPTY is used only for
                // filled slots.
                if (ingredient.isEmpty()) {
                    line.append(' ');
                    continue;
                }
                JsonElement encoded = Ingredient.CODEC_NONEMPTY.encodeStart(operations, ingredient).getOrThrow();
                // Ingredients are compared by their encoded JSON, so two slots with equal JSON
                // share one letter.
                String symbol = key.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(encoded))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElseGet(() -> {
                            // Letters go A, B, C and so on by key size; a 3x3 grid has at most
                            // nine distinct ingredients, so the last possible letter is I.
                            String next = Character.toString((char) ('A' + key.size()));
                            key.add(next, encoded);
                            return next;
                        });
                line.append(symbol);
            }
            pattern.add(line.toString());
        }
        result.add("pattern", pattern);
        result.add("key", key);
        result.add("result", ItemStack.STRICT_CODEC.encodeStart(operations, recipe.getResultItem(registries)).getOrThrow());
        return result;
    }

    /**
     * Turns a snapshot into the editor document by overlaying each recipe's raw pack text on a
     * deep copy. MI machine recipes merge runtime and editor fields through machineRuntimeSource.
     * Non-machine recipes keep the raw file's extra keys, but encoded values overwrite them. Other
     * machine hosts keep the raw text.
     */
    public static JsonObject readSources(Snapshot snapshot) {
        JsonObject result = snapshot.document().deepCopy();
        JsonObject output = result.getAsJsonObject("recipes");
        char[] buffer = new char[8192];
        for (var entry : snapshot.sources().entrySet()) {
            try (var reader = entry.getValue().openAsReader()) {
                StringBuilder builder = new StringBuilder();
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    // The check runs before appending, so a file longer than 28000 characters
                    // fails, while exactly 28000 is accepted.
                    if (builder.length() + read > 28000) {
                        throw new IllegalArgumentException("Recipe source exceeds designer budget");
                    }
                    builder.append(buffer, 0, read);
                }
                String text = builder.toString();
                JsonObject source = BeeDesignerProtocol.parse(text);
                // The designer marker is removed before merging, so it never appears in the editor
                // document.
                source.remove("productivebeesgenesis:designer_recipe");
                var type = BeeDesignerMachineRecipes.host(source);
                // For snapshots built by snapshot, every source key also has an encoded recipe
                // entry, because the source is recorded right after the recipe is added.
                JsonObject original = output.getAsJsonObject(entry.getKey());
                if (type == BeeDesignerMachineRecipes.Host.MI) {
                    source = machineRuntimeSource(source, original).getAsJsonObject();
                } else if (type == null) {
                    final JsonObject repair = source;
                    original.entrySet().forEach(field -> repair.add(field.getKey(), field.getValue().deepCopy()));
                }
                output.add(entry.getKey(), source);
                if (BeeDesignerMachineRecipes.host(source) != null) {
                    // Machine entries record the pack that supplied the file and a hash of the raw
                    // text as read, before any merging.
                    JsonObject detached = result.getAsJsonObject("machine_sources").getAsJsonObject(entry.getKey());
                    detached.addProperty("source_pack", entry.getValue().sourcePackId());
                    detached.addProperty("source_sha256", BeeDesignerMachineScripts.hash(text));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        BeeDesignerLegacyOutputs.capture(result);
        // The baseline fingerprint is computed after legacy outputs are captured, so it covers the
        // final document; the size check then runs on the same JSON.
        result.addProperty("baseline", BeeDesignerDocument.fingerprint(result));
        BeeDesignerProtocol.checkSize(result.toString());
        return result;
    }

    /**
     * Recursively merges an editor value into a runtime value. Objects start from a runtime copy,
     * and editor fields merge into it or are added, while keys found only at runtime stay. If the
     * editor names any material key, the runtime's whole material description (including
     * components, strict and type) is dropped first, so two materials never mix. When the kinds
     * differ, or for primitives, the editor value wins.
     */
    private static JsonElement machineRuntimeSource(JsonElement runtime, JsonElement editorSource) {
        if (runtime.isJsonObject() && editorSource.isJsonObject()) {
            JsonObject result = runtime.getAsJsonObject().deepCopy();
            JsonObject source = editorSource.getAsJsonObject();
            boolean proposedMaterials = Set.of("item", "items", "tag", "fluid", "fluids").stream().anyMatch(source::has);
            if (proposedMaterials) {
                for (String field : Set.of("item", "items", "tag", "fluid", "fluids", "components", "strict", "type")) {
                    result.remove(field);
                }
            }
            for (var field : source.entrySet()) {
                JsonElement current = result.get(field.getKey());
                result.add(field.getKey(), current == null
                        ? field.getValue().deepCopy()
                        : machineRuntimeSource(current, field.getValue()));
            }
            return result;
        }
        if (runtime.isJsonArray() && editorSource.isJsonArray()) {
            // Arrays follow the editor's order. Each editor element takes the first unused runtime
            // element with the same material identity and merges with it; an unmatched element is
            // copied as-is. Leftover runtime elements are dropped.
            JsonArray materialized = new JsonArray();
            List<JsonElement> remaining = new ArrayList<>();
            runtime.getAsJsonArray().forEach(remaining::add);
            for (JsonElement sourceElement : editorSource.getAsJsonArray()) {
                JsonElement match = remaining.stream()
                        .filter(candidate -> materialIdentity(candidate).equals(materialIdentity(sourceElement)))
                        .findFirst()
                        .orElse(null);
                if (match != null) {
                    remaining.remove(match);
                    materialized.add(machineRuntimeSource(match, sourceElement));
                } else {
                    materialized.add(sourceElement.deepCopy());
                }
            }
            for (JsonElement unmatched : remaining) {
                // A leftover runtime object is allowed only if its keys are material, amount or
                // probability fields; any other key throws, instead of losing that data silently.
                if (unmatched.isJsonObject() && unmatched.getAsJsonObject().keySet().stream().anyMatch(field -> !Set.of("item", "items", "tag", "fluid", "fluids", "components", "strict", "type", "amount", "probability").contains(field))) {
                    throw new IllegalArgumentException("Machine runtime changed an ingredient with unknown fields");
                }
            }
            return materialized;
        }
        return editorSource.deepCopy();
    }

    /**
     * Projects a value onto its material keys. Amount, probability and strict are left out, so
     * changing a quantity still matches the same entry. Non-objects, and objects with none of
     * these keys, all give an empty object, so they match each other in order.
     */
    private static JsonObject materialIdentity(JsonElement value) {
        JsonObject result = new JsonObject();
        if (value.isJsonObject()) {
            for (String field : Set.of("item", "items", "tag", "fluid", "fluids", "components", "type")) {
                if (value.getAsJsonObject().has(field)) {
                    result.add(field, value.getAsJsonObject().get(field));
                }
            }
        }
        return result;
    }

    /**
     * Decides whether encoded recipe JSON belongs to a bee. World conversions and machine hosts
     * use their own owner checks. Other types name the field that holds the bee, and unknown types
     * fall back to result. The recipe is expected to have a string type.
     */
    public static boolean belongs(JsonObject recipe, String beeId) {
        if (BeeDesignerWorldConversions.supports(BeeDesignerDocument.text(recipe, "type", ""))) {
            return BeeDesignerWorldConversions.owners(recipe).contains(beeId);
        }
        if (BeeDesignerMachineRecipes.host(recipe) != null) {
            return BeeDesignerMachineRecipes.belongs(recipe, beeId);
        }
        String type = recipe.get("type").getAsString();
        String field = switch (type) {
            case "productivebees:bee_conversion" -> "result";
            case "productivebees:bee_spawning" -> "results";
            case "productivebees:bee_breeding" -> "offspring";
            case "productivebees:bee_fishing", "productivebeesgenesis:resource_production", "productivebeesgenesis:resource_centrifuging" -> "bee";
            case "productivebees:advanced_beehive" -> "ingredient";
            case "productivebees:centrifuge" -> "ingredient";
            default -> "result";
        };
        if (!recipe.has(field)) {
            return false;
        }
        // Centrifuge recipes belong to a bee only when the ingredient's components carry
        // productivebees:bee_type equal to the bee id.
        if (type.equals("productivebees:centrifuge")) {
            JsonElement ingredient = recipe.get(field);
            if (!ingredient.isJsonObject()) return false;
            JsonObject components = ingredient.getAsJsonObject().getAsJsonObject("components");
            return components != null && beeId.equals(BeeDesignerDocument.text(components, "productivebees:bee_type", ""));
        }
        // Crafting and bottler results are item stacks, so the bee is read through the egg mapping
        // and not by searching the JSON.
        if (type.startsWith("minecraft:crafting_") || type.equals("productivebees:bottler")) {
            JsonElement result = recipe.get(field);
            if (!result.isJsonObject()) return false;
            return ResourceLocation.parse(beeId).equals(BeeDesignerEggs.bee(result.getAsJsonObject()));
        }
        return BeeDesignerDocument.containsBee(recipe.get(field), beeId);
    }

    /**
     * Compares the stored managed fragment with the document. Lifecycle must match, and a missing
     * value on both sides counts as equal. Missing disabled_recipes is treated as an empty array.
     * With no fragment, that is enough. Otherwise each stored key outside the ignored set must
     * equal the document's value, while document keys absent from the fragment are not checked.
     */
    static boolean sameManagedState(JsonObject document, JsonObject fragment) {
        if (!java.util.Objects.equals(document.get("_editor_lifecycle"), fragment == null ? null : fragment.get("_editor_lifecycle"))) {
            return false;
        }
        JsonElement currentDisabled = document.has("disabled_recipes")
                ? document.get("disabled_recipes") : new JsonArray();
        JsonElement storedDisabled = fragment == null || !fragment.has("disabled_recipes")
                ? new JsonArray() : fragment.get("disabled_recipes");
        if (!currentDisabled.equals(storedDisabled)) return false;
        if (fragment == null) return true;
        for (var stored : fragment.entrySet()) {
            if (!Set.of("baseline", "recipes", "disabled_recipes", "_editor_origin", "_editor_recovery", "machine_sources").contains(stored.getKey())
                    && !java.util.Objects.equals(stored.getValue(), document.get(stored.getKey())))
                return false;
        }
        return true;
    }

    /**
     * Returns true only if the definition, the managed state and the owned recipes all still match
     * the document. Native recipes-only documents require the bee to be native and the definition
     * to be empty. Because the recipe check calls snapshot again, it can throw for a blocked
     * reload, a missing bee or too many recipes.
     */
    public static boolean unchanged(MinecraftServer server, JsonObject document) {
        ResourceLocation path = ResourceLocation.parse(document.get("definition_path").getAsString());
        String currentDefinitionText = BeeDesignerSources.definitions.get(path);
        if (BeeDesignerNativeBees.recipesOnly(document)) {
            if (!BeeDesignerNativeBees.contains(ResourceLocation.parse(document.get("id").getAsString()))
                    || !document.getAsJsonObject("definition").isEmpty()) {
                return false;
            }
        } else if (currentDefinitionText == null
                || !JsonParser.parseString(currentDefinitionText).equals(document.get("definition"))) {
            return false;
        }
        String beeId = document.get("id").getAsString();
        String currentFragmentText = BeeDesignerSources.managed.get(beeId);
        if (!sameManagedState(document, currentFragmentText == null ? null : JsonParser.parseString(currentFragmentText).getAsJsonObject())) {
            return false;
        }
        var operations = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonObject currentRecipes = snapshot(server, ResourceLocation.parse(beeId))
                .document().getAsJsonObject("recipes");
        // For recipes-only documents handled by BeeDesignerMyriad, a live recipe is dropped from
        // the comparison unless it is an additional type or is custom in either the stored
        // fragment or the request.
        if (BeeDesignerMyriad.recipesOnly(document)) {
            JsonObject managedRecipes = currentFragmentText == null ? new JsonObject()
                    : JsonParser.parseString(currentFragmentText).getAsJsonObject().getAsJsonObject("recipes");
            JsonObject requested = document.getAsJsonObject("recipes");
            currentRecipes.entrySet().removeIf(entry -> !BeeDesignerMyriad.additionalType(entry.getValue().getAsJsonObject())
                    && (!managedRecipes.has(entry.getKey()) || !BeeDesignerMyriad.customRecipe(managedRecipes.getAsJsonObject(entry.getKey())))
                    && (!requested.has(entry.getKey()) || !BeeDesignerMyriad.customRecipe(requested.getAsJsonObject(entry.getKey()))));
        }
        JsonObject canonicalRecipes = new JsonObject();
        for (var entry : document.getAsJsonObject("recipes").entrySet()) {
            // Requested recipes are parsed and then re-encoded through encode, so they take the
            // same form as the snapshot's entries; a recipe that fails to parse throws here.
            var recipe = Recipe.CODEC.parse(operations, entry.getValue()).getOrThrow();
            canonicalRecipes.add(entry.getKey(), encode(new RecipeHolder<>(ResourceLocation.parse(entry.getKey()), recipe), server.registryAccess()));
        }
        return canonicalRecipes.equals(currentRecipes);
    }

    /**
     * Holds the document with its recipe resources and the source generation read. The constructor
     * deep-copies the document and makes an immutable copy of the sources map, which rejects null
     * keys or values.
     */
    public record Snapshot(JsonObject document, Map<String, Resource> sources, long generation) {
        public Snapshot {
            document = document.deepCopy();
            sources = Map.copyOf(sources);
        }
    }
}
