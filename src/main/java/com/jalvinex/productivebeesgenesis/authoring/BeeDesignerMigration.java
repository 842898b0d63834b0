/*
 * Migrates a set of bee documents, keyed by id, into a plan of new draft documents. Each document
 * is validated and given a target id: either its own or a fresh copy id, chosen from the policy
 * and the detected conflicts. Recipes whose owner moves are renamed, and every reference to a
 * moved bee inside recipes, conditions and item components is rewritten. plan reads only its
 * arguments and returns a Plan, which saveDrafts then writes to disk. Sources are processed in
 * sorted id order, so the same inputs yield the same targets and recipe names.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Plans the migration of a collection of bee documents and saves the result as drafts. */
public final class BeeDesignerMigration {
    /**
     * COPY_ALL copies every document and COPY_CONFLICTS copies only conflicting ones.
     * KEEP_IDENTITIES copies only on a translation-key conflict, and SKIP_CONFLICTS leaves
     * conflicting documents out. Recipes-only native and Myriad documents are never copied under
     * any policy.
     */
    public enum Policy { COPY_CONFLICTS, KEEP_IDENTITIES, SKIP_CONFLICTS, COPY_ALL }

    private BeeDesignerMigration() {
    }

    /**
     * documents maps each target id to its serialized JSON, identities maps each non-skipped
     * source id to its target, and skipped lists source ids dropped under SKIP_CONFLICTS; all
     * three are copied into immutable collections.
     */
    public record Plan(Map<String, String> documents, Map<String, String> identities, List<String> skipped) {
        public Plan {
            documents = Map.copyOf(documents);
            identities = Map.copyOf(identities);
            skipped = List.copyOf(skipped);
        }
    }

    public static Plan plan(Map<String, String> sources, Collection<String> officialMods,
                            Collection<String> existingDraftIds, Collection<String> externalRecipes, Policy policy) {
        // Between 1 and 4096 documents are accepted, and each key must equal the document's own
        // "id", otherwise the whole plan fails.
        if (sources.isEmpty() || sources.size() > 4096) {
            throw new IllegalArgumentException("designer.error.collection_count");
        }
        Map<String, JsonObject> parsed = new LinkedHashMap<>();
        // Sorting before filling the LinkedHashMap fixes id order for every later loop over
        // parsed.
        sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            JsonObject root = BeeDesignerProtocol.parse(entry.getValue());
            BeeDesignerCompiler.validateStructure(root);
            if (!entry.getKey().equals(root.get("id").getAsString())) {
                throw new IllegalArgumentException("designer.error.collection_identity");
            }
            parsed.put(entry.getKey(), root);
        });
        // reservedIds holds every id a copy must avoid, including incoming documents that later
        // turn out to be skipped. reservedKeys starts with the translation keys of official and
        // existing ids, and each assigned target is added to both sets as it is chosen.
        Set<String> reservedIds = new LinkedHashSet<>(officialMods);
        reservedIds.addAll(existingDraftIds);
        reservedIds.addAll(parsed.keySet());
        Set<String> reservedKeys = new LinkedHashSet<>();
        officialMods.forEach(id -> reservedKeys.add(BeeDesignerDocument.translationKey(id)));
        existingDraftIds.forEach(id -> reservedKeys.add(BeeDesignerDocument.translationKey(id)));
        Map<String, String> targets = new LinkedHashMap<>();
        List<String> skipped = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : parsed.entrySet()) {
            String id = entry.getKey();
            JsonObject source = entry.getValue();
            BeeDesignerImportConflicts conflicts = BeeDesignerImportConflicts.inspect(id, officialMods, existingDraftIds);
            // Because && binds tighter than ||, a key conflict means either that another reserved
            // id shares this id's translation key (the id itself is not official or an existing
            // draft), or that the inspection says the identity cannot be kept. Two incoming
            // documents with the same key therefore conflict on the second one, since the first
            // one's target key is already reserved.
            boolean keyConflict = reservedKeys.contains(BeeDesignerDocument.translationKey(id))
                    && !officialMods.contains(id) && !existingDraftIds.contains(id)
                    || !conflicts.canKeepIdentity();
            boolean identityConflict = conflicts.worldIdentity() || conflicts.localDraft();
            boolean recipeConflict = source.getAsJsonObject("recipes").keySet().stream()
                    .anyMatch(externalRecipes::contains);
            boolean conflict = keyConflict || identityConflict || recipeConflict;
            if (policy == Policy.SKIP_CONFLICTS && conflict) {
                skipped.add(id);
                continue;
            }
            // A key conflict forces a copy under every policy except SKIP_CONFLICTS, which has
            // already skipped it.
            boolean copy = policy == Policy.COPY_ALL || policy == Policy.COPY_CONFLICTS && conflict || keyConflict;
            // Recipes-only documents always keep their id. A native one must be official and free
            // of key conflicts, and a Myriad one must be official; otherwise the whole plan fails.
            if (BeeDesignerNativeBees.recipesOnly(source)) {
                copy = false;
                if (!officialMods.contains(id) || keyConflict) {
                    throw new IllegalArgumentException("designer.error.native_recipe_scope|" + id);
                }
            }
            if (BeeDesignerMyriad.recipesOnly(source)) {
                copy = false;
                if (!officialMods.contains(id)) throw new IllegalArgumentException("designer.error.myriad_import");
            }
            // Adding the new target to both reserved sets right away keeps later copies from
            // picking the same id or key.
            String target = copy ? BeeDesignerDocument.nextCopyId(source, reservedIds, externalRecipes) : id;
            reservedIds.add(target);
            reservedKeys.add(BeeDesignerDocument.translationKey(target));
            targets.put(id, target);
        }
        // Collects recipe ids across non-skipped documents. A recipe id that appears in two
        // documents must carry equal JSON, and recipeSources lists the documents sharing each id
        // in id order.
        Map<String, JsonObject> renamedRecipes = new LinkedHashMap<>();
        Map<String, List<String>> recipeSources = new LinkedHashMap<>();
        // Recipe ids of skipped documents stay reserved too, so renamed recipes cannot take them.
        Set<String> reservedRecipeIds = new LinkedHashSet<>(externalRecipes);
        parsed.values().forEach(source -> reservedRecipeIds.addAll(source.getAsJsonObject("recipes").keySet()));
        for (Map.Entry<String, JsonObject> entry : parsed.entrySet()) {
            if (!targets.containsKey(entry.getKey())) continue;
            for (Map.Entry<String, JsonElement> recipe : entry.getValue().getAsJsonObject("recipes").entrySet()) {
                JsonObject existing = renamedRecipes.putIfAbsent(recipe.getKey(), recipe.getValue().getAsJsonObject());
                if (existing != null && !existing.equals(recipe.getValue())) {
                    throw new IllegalArgumentException("designer.error.migration_recipe_conflict|" + recipe.getKey());
                }
                recipeSources.computeIfAbsent(recipe.getKey(), ignored -> new ArrayList<>()).add(entry.getKey());
            }
        }
        Map<String, String> finalRecipeIds = new LinkedHashMap<>();
        Map<String, Integer> migratedNames = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> group : recipeSources.entrySet()) {
            String id = group.getKey();
            // A recipe's owner is the first document in its group that is being copied, or a
            // non-official document whose recipe id already exists externally; with no owner, the
            // recipe keeps its id.
            String owner = group.getValue().stream()
                    .filter(document -> !document.equals(targets.get(document))
                            || externalRecipes.contains(group.getKey()) && !officialMods.contains(document))
                    .findFirst().orElse(null);
            if (owner != null) {
                ResourceLocation oldOwner = ResourceLocation.parse(owner);
                ResourceLocation newOwner = ResourceLocation.parse(targets.get(owner));
                String oldPrefix = oldOwner.getNamespace() + ":bee_designer/" + oldOwner.getPath();
                String newPrefix = newOwner.getNamespace() + ":bee_designer/" + newOwner.getPath();
                // If owner mod:ruby moves to mod:other, then "mod:bee_designer/ruby/production/x"
                // becomes "mod:bee_designer/other/production/x". Any other recipe id becomes
                // "mod:bee_designer/other/migrated/1", "/2" and so on, counted per owner.
                if (id.startsWith(oldPrefix + "/production/")) {
                    id = newPrefix + id.substring(oldPrefix.length());
                } else {
                    id = newPrefix + "/migrated/"
                            + migratedNames.merge(owner, 1, Integer::sum);
                }
                String base = id;
                int suffix = 2;
                while (reservedRecipeIds.contains(id)) id = base + '_' + suffix++;
                reservedRecipeIds.add(id);
            }
            finalRecipeIds.put(group.getKey(), id);
        }
        Map<String, String> documents = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : parsed.entrySet()) {
            String target = targets.get(entry.getKey());
            // Skipped documents have no target and produce no output document.
            if (target == null) continue;
            JsonObject source = entry.getValue();
            JsonObject migrated = target.equals(entry.getKey()) ? source.deepCopy()
                    : BeeDesignerDocument.copyAs(source, target);
            Map<String, String> recipeMap = new LinkedHashMap<>();
            JsonObject recipes = new JsonObject();
            for (Map.Entry<String, JsonElement> recipe : source.getAsJsonObject("recipes").entrySet()) {
                String finalRecipeId = finalRecipeIds.get(recipe.getKey());
                JsonObject recipeValue = recipe.getValue().getAsJsonObject();
                JsonObject rewritten = recipeValue.deepCopy();
                rewriteRecipe(rewritten, targets);
                // For a renamed recipe, a shared world conversion rebuilds "bees" from its owners
                // mapped to their targets and sorted, dropping owners outside the plan; the Myriad
                // marker is removed.
                if (!recipe.getKey().equals(finalRecipeId)) {
                    if (BeeDesignerWorldConversions.shared(recipeValue)) {
                        JsonArray owners = new JsonArray();
                        BeeDesignerWorldConversions.owners(recipeValue).stream()
                                .filter(targets::containsKey).map(targets::get).sorted()
                                .forEach(owners::add);
                        rewritten.add("bees", owners);
                    }
                    rewritten.remove("productivebeesgenesis:myriad_recipe");
                }
                // MBD2 recipes carry their id inside the JSON, so it is kept in step with the
                // final key.
                if (BeeDesignerMachineRecipes.host(rewritten) == BeeDesignerMachineRecipes.Host.MBD2) {
                    rewritten.addProperty("id", finalRecipeId);
                }
                // Two source recipes in one document that map to the same final id must be
                // identical after rewriting.
                if (recipes.has(finalRecipeId) && !recipes.get(finalRecipeId).equals(rewritten)) {
                    throw new IllegalArgumentException("designer.error.migration_recipe_conflict|" + finalRecipeId);
                }
                recipeMap.put(recipe.getKey(), finalRecipeId);
                recipes.add(finalRecipeId, rewritten);
            }
            migrated.add("recipes", recipes);
            // Legacy outputs and recipe metadata are rebased onto the final recipe ids, and
            // conditions in the definition follow moved bees. The result is marked as a new
            // baseline without disabled recipes, records its source and target ids, and is
            // validated again before serialization.
            BeeDesignerLegacyOutputs.rebase(source, migrated, recipeMap);
            remapRecipeMetadata(migrated, source, recipeMap);
            rewriteConditions(migrated.getAsJsonObject("definition"), targets);
            migrated.remove("disabled_recipes");
            migrated.addProperty("baseline", "new");
            JsonObject migration = new JsonObject();
            migration.addProperty("source_id", entry.getKey());
            migration.addProperty("target_id", target);
            migrated.add("_editor_migration", migration);
            BeeDesignerCompiler.validateStructure(migrated);
            documents.put(target, migrated.toString());
        }
        return new Plan(documents, targets, skipped);
    }

    /**
     * Each production node's "recipe_ids" must all map through recipeMap, or the plan fails.
     * Machine source entries are rekeyed to the final ids, and entries for recipes not in the map
     * are dropped.
     */
    private static void remapRecipeMetadata(JsonObject migrated, JsonObject source, Map<String, String> recipeMap) {
        if (source.has("production_nodes")) {
            JsonObject nodes = source.getAsJsonObject("production_nodes").deepCopy();
            nodes.asMap().values().forEach(value -> {
                JsonArray recipes = new JsonArray();
                value.getAsJsonObject().getAsJsonArray("recipe_ids").forEach(id -> {
                    String mapped = recipeMap.get(id.getAsString());
                    if (mapped == null) throw new IllegalArgumentException(
                            "designer.error.migration_recipe_conflict|" + id.getAsString());
                    recipes.add(mapped);
                });
                value.getAsJsonObject().add("recipe_ids", recipes);
            });
            migrated.add("production_nodes", nodes);
        }
        if (source.has("machine_sources")) {
            JsonObject remapped = new JsonObject();
            source.getAsJsonObject("machine_sources").entrySet().forEach(entry -> {
                if (recipeMap.containsKey(entry.getKey())) {
                    remapped.add(recipeMap.get(entry.getKey()), entry.getValue().deepCopy());
                }
            });
            migrated.add("machine_sources", remapped);
        }
    }

    /**
     * Each known recipe type rewrites only the bee-id fields it uses, while unknown types get only
     * the generic passes. Conditions and components are then rewritten throughout the recipe. For
     * machine-hosted recipes, item entries whose egg names a moved bee are replaced with a
     * retargeted item.
     */
    private static void rewriteRecipe(JsonObject recipe, Map<String, String> targets) {
        switch (BeeDesignerDocument.text(recipe, "type", "")) {
            case "productivebees:advanced_beehive" -> rewriteField(recipe, "ingredient", targets);
            case "productivebees:bee_breeding" -> {
                rewriteField(recipe, "parent1", targets); rewriteField(recipe, "parent2", targets);
                rewriteField(recipe, "offspring", targets);
            }
            case "productivebees:bee_conversion" -> {
                rewriteField(recipe, "source", targets); rewriteField(recipe, "result", targets);
            }
            case "productivebees:item_conversion" -> rewriteArray(recipe, "bees", targets);
            case "productivebees:block_conversion" -> rewriteArray(recipe, "bees", targets);
            case "productivebees:bee_spawning" -> rewriteArray(recipe, "results", targets);
            case "productivebees:bee_fishing", "productivebeesgenesis:resource_production",
                    "productivebeesgenesis:resource_centrifuging" -> rewriteField(recipe, "bee", targets);
            default -> { }
        }
        rewriteConditions(recipe, targets);
        rewriteComponents(recipe, targets);
        if (BeeDesignerMachineRecipes.host(recipe) != null) {
            for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
                if (entry.kind().equals("item")) {
                    JsonObject item = BeeDesignerMachineRecipes.itemIdentity(entry);
                    ResourceLocation old = BeeDesignerEggs.bee(item);
                    if (old != null && targets.containsKey(old.toString())
                            && !targets.get(old.toString()).equals(old.toString())) {
                        BeeDesignerMachineRecipes.replaceMaterial(entry,
                                BeeDesignerMachineRecipes.itemMaterial(
                                        BeeDesignerEggs.retarget(item, targets.get(old.toString()))));
                    }
                }
            }
        }
    }

    private static void rewriteArray(JsonObject value, String field, Map<String, String> targets) {
        // Does nothing if the field is missing or not an array; only primitive entries listed in
        // targets are replaced, in place.
        if (!value.has(field) || !value.get(field).isJsonArray()) return;
        JsonArray array = value.getAsJsonArray(field);
        for (int index = 0; index < array.size(); index++) {
            JsonElement entry = array.get(index);
            if (entry.isJsonPrimitive() && targets.containsKey(entry.getAsString())) {
                array.set(index, new JsonPrimitive(targets.get(entry.getAsString())));
            }
        }
    }

    private static void rewriteField(JsonObject value, String field, Map<String, String> targets) {
        // Only string values are rewritten, and ids absent from targets stay as they are.
        if (!value.has(field) || !value.get(field).isJsonPrimitive()
                || !value.getAsJsonPrimitive(field).isString()) return;
        String old = value.get(field).getAsString();
        String target = targets.get(old);
        if (target != null) value.addProperty(field, target);
    }

    /**
     * Walks the whole tree, so a "productivebees:bee_exists" condition has its "bee" rewritten at
     * any depth, including inside nested conditions.
     */
    private static void rewriteConditions(JsonElement element, Map<String, String> targets) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(entry -> rewriteConditions(entry, targets));
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        if (BeeDesignerDocument.text(object, "type", "").equals("productivebees:bee_exists")) {
            rewriteField(object, "bee", targets);
        }
        object.asMap().values().forEach(entry -> rewriteConditions(entry, targets));
    }

    /**
     * At every depth, this rewrites the "productivebees:bee_type" component and the "type" inside
     * "minecraft:entity_data".
     */
    private static void rewriteComponents(JsonElement element, Map<String, String> targets) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(entry -> rewriteComponents(entry, targets));
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        rewriteField(object, "productivebees:bee_type", targets);
        if (object.has("minecraft:entity_data") && object.get("minecraft:entity_data").isJsonObject()) {
            rewriteField(object.getAsJsonObject("minecraft:entity_data"), "type", targets);
        }
        object.asMap().values().forEach(entry -> rewriteComponents(entry, targets));
    }

    /** Saves each planned document as a draft in id order, reporting how many were saved before a failure. */
    public static List<String> saveDrafts(Path projectRoot, Plan plan) throws IOException {
        List<String> saved = new ArrayList<>();
        // Sorting by target id gives a fixed save order, because Map.copyOf does not define its
        // iteration order.
        for (Map.Entry<String, String> entry : plan.documents().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            try {
                JsonObject document = BeeDesignerProtocol.parse(entry.getValue());
                // The existing state is preserved before each save.
                BeeDesignerDrafts.preserveBeforeImport(projectRoot, document);
                BeeDesignerDrafts.save(projectRoot, document);
                saved.add(entry.getKey());
            } catch (IOException | RuntimeException exception) {
                // The message carries the failing target id and the number already saved; for
                // example, a failure on the third document ends in "|2", and the two earlier
                // drafts stay saved.
                throw new IOException("designer.error.migration_save|" + entry.getKey() + '|' + saved.size(), exception);
            }
        }
        return List.copyOf(saved);
    }
}
