/*
 * Tracks bee identity migrations and rewrites references from old bee ids to new ones. A lazily
 * rebuilt index, tied to the exact data map held by the Productive Bees reload listener, follows
 * each bee's migration tag to the end of its chain and records an error for each chain with a
 * cycle or a missing target. Lookups, NBT rewriting and the generation counter all read that
 * index. For designer JSON drafts, the class renames a draft while recording its migration and
 * alias. It checks aliases and coordinates a multi-draft migration that retargets recipe
 * references across drafts, shared-recipe owners and managed files, returning the file texts to
 * store.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.component.CustomData;

public final class BeeDesignerIdentity {
    public static final String ALIASES = "identity_aliases";
    public static final String MIGRATION = "identity_migration";
    /**
     * Key in a loaded bee's data tag that names the id it migrates to; validateAliases also
     * forbids it inside a draft's definition.
     */
    public static final String TARGET = "pbg_migrated_to";
    /**
     * The map the current index was built from, compared by reference, so any new map from the
     * reload listener forces a rebuild; null until the first lookup.
     */
    private static volatile Map<ResourceLocation, CompoundTag> source;
    /**
     * Maps each migrating id to the final end of its chain; replaced as a whole by rebuild,
     * together with invalid.
     */
    private static volatile Map<String, String> aliases = Map.of();
    /**
     * Maps each id whose chain failed to its error message; these ids never appear in aliases.
     */
    private static volatile Map<String, String> invalid = Map.of();
    /**
     * Increased by one on each rebuild, so callers can tell that the index changed.
     */
    private static long generation;

    private BeeDesignerIdentity() { }

    /**
     * Fast path without locking; a source reference that differs from the listener's current map
     * falls through to the synchronized rebuild.
     */
    private static Map<String, String> index() {
        var current = BeeReloadListener.INSTANCE.getData();

        return source == current ? aliases : rebuild(current);
    }

    /**
     * Checks again under the lock, so concurrent callers that saw the same new map rebuild it only
     * once.
     */
    private static synchronized Map<String, String> rebuild(Map<ResourceLocation, CompoundTag> current) {
        if (source == current) {
            return aliases;
        }

        var raw = new HashMap<String, String>();

        // Only string-valued targets count; raw maps each migrating id to the next id in its
        // chain.
        current.forEach((id, tag) -> { if (tag.contains(TARGET, Tag.TAG_STRING)) raw.put(id.toString(), tag.getString(TARGET)); });

        var resolved = new HashMap<String, String>();
        var failed = new HashMap<String, String>();

        // Follow each migration chain to its final target, reusing earlier results and detecting cycles
        for (var id : raw.keySet()) {
            // Ids already settled as part of an earlier chain are skipped.
            if (resolved.containsKey(id) || failed.containsKey(id)) {
                continue;
            }

            var visited = new LinkedHashSet<String>();
            var current_id = id;
            String error = null;

            // Trace: with a→b and b→c, where c is a loaded bee with no target, visited becomes {a,
            // b} and the walk stops at c; with a→b and b→a, a is revisited and both ids fail as
            // cyclic.
            while (raw.containsKey(current_id)) {
                // Reaching an id settled by an earlier chain jumps to its final target, which the
                // ids visited so far then share.
                if (resolved.containsKey(current_id)) {
                    current_id = resolved.get(current_id);
                    break;
                }

                // A chain that runs into a failed id inherits that id's error.
                if (failed.containsKey(current_id)) {
                    error = failed.get(current_id);
                    break;
                }

                if (!visited.add(current_id)) {
                    error = "Cyclic bee identity migration: " + current_id;
                    break;
                }

                current_id = raw.get(current_id);
            }

            // The walk ends at an id absent from raw, the end of the chain; tryParse gives null
            // for a malformed id.
            var target = ResourceLocation.tryParse(current_id);

            // Checked only when no earlier error exists; the end of the chain must be a loaded
            // bee.
            if (error == null && (target == null || !current.containsKey(target))) {
                error = "Missing bee identity migration target: " + current_id;
            }

            // Every id on this chain gets the same outcome: either the shared target or the shared
            // error.
            for (var visited_id : visited) {
                if (error == null) {
                    resolved.put(visited_id, current_id);
                } else {
                    failed.put(visited_id, error);
                }
            }
        }

        // Failures are logged on each rebuild, so they are reported again after every reload.
        failed.forEach((id, error) -> ProductiveBeesGenesis.LOGGER.error("蜂身份迁移无效 {}：{}", id, error));
        aliases = Map.copyOf(resolved);
        invalid = Map.copyOf(failed);
        generation++;
        // Assigned last: because the fields are volatile, a fast-path reader that sees the new map
        // also sees the new aliases and invalid maps.
        source = current;

        return aliases;
    }

    /**
     * Throws for an id whose chain failed; otherwise returns the final target, or the id itself
     * when it does not migrate.
     */
    public static String resolve(String id) {
        var result = index();

        if (invalid.get(id) instanceof String error) {
            throw new IllegalStateException(error);
        }

        return result.getOrDefault(id, id);
    }

    public static ResourceLocation resolve(ResourceLocation id) {
        if (id == null) {
            return null;
        }

        var resolved = resolve(id.toString());

        // Returns the same instance when nothing changed, avoiding a parse.
        return resolved.equals(id.toString()) ? id : ResourceLocation.parse(resolved);
    }

    /**
     * Returns null when the id has no failed migration.
     */
    public static String failure(String id) {
        index();

        return invalid.get(id);
    }

    /**
     * Unlike resolve, this never throws: failed ids are absent from aliases, so they come back
     * unchanged.
     */
    public static String migrate(String id) {
        return index().getOrDefault(id, id);
    }

    public static ResourceLocation migrate(ResourceLocation id) {
        if (id == null) {
            return null;
        }

        var migrated = migrate(id.toString());

        return migrated.equals(id.toString()) ? id : ResourceLocation.parse(migrated);
    }

    /**
     * True for ids with either a resolved or a failed migration.
     */
    public static boolean isAlias(ResourceLocation id) {
        if (id == null) {
            return false;
        }

        return index().containsKey(id.toString()) || invalid.containsKey(id.toString());
    }

    public static boolean hasMigrations() {
        return !index().isEmpty() || !invalid.isEmpty();
    }

    public static long generation() {
        index();

        return generation;
    }

    /**
     * Rewrites the string "type" in place; a tag without one, or whose type does not migrate, is
     * left untouched.
     */
    public static void migrateBeeData(CompoundTag tag) {
        if (tag.contains("type", Tag.TAG_STRING)) {
            var type = tag.getString("type");
            var migrated = migrate(type);

            if (!type.equals(migrated)) {
                tag.putString("type", migrated);
            }
        }
    }

    /**
     * Returns the same instance when no migrations exist or nothing changed; edits go only to the
     * copied tag.
     */
    public static CustomData migrateCustomData(CustomData data) {
        if (!hasMigrations()) {
            return data;
        }

        var tag = data.copyTag();

        return migrateTags(tag) ? CustomData.of(tag) : data;
    }

    // Recursively rewrites configurable bee types anywhere in the tag tree; returns whether anything changed
    private static boolean migrateTags(Tag base) {
        var changed = false;

        // Only compounds whose "id" or "entity" names the configurable bee have their "type"
        // rewritten, but every compound and list is still searched below.
        if (base instanceof CompoundTag tag) {
            if (tag.getString("id").equals("productivebees:configurable_bee")
                || tag.getString("entity").equals("productivebees:configurable_bee")) {
                var type = tag.getString("type");
                var migrated = migrate(type);

                if (!type.equals(migrated)) {
                    tag.putString("type", migrated);
                    changed = true;
                }
            }

            for (var key : Set.copyOf(tag.getAllKeys())) {
                changed |= migrateTags(tag.get(key));
            }
        } else if (base instanceof ListTag list) {
            for (var element : list) {
                changed |= migrateTags(element);
            }
        }

        return changed;
    }

    /**
     * Returns a renamed deep copy and leaves the input draft unchanged; parse throws on an id that
     * is not a valid resource location.
     */
    public static JsonObject rename(JsonObject draft, String id) {
        var target = ResourceLocation.parse(id);
        var source = draft.get("id").getAsString();

        // The new path must be 1 to 96 characters of lowercase letters, digits, underscore, dot or
        // hyphen, and must differ from the current id.
        if (source.equals(id) || !target.getPath().matches("[a-z0-9_.-]{1,96}")) {
            throw new IllegalArgumentException("designer.error.id");
        }

        if (BeeDesignerNativeBees.recipesOnly(draft)
            || BeeDesignerMyriad.recipesOnly(draft)
            || BeeDesignerLifecycle.deleted(draft)) {
            throw new IllegalArgumentException("designer.error.identity_scope");
        }

        var copy = draft.deepCopy();

        // Recipe references and the definition's self-conditions move from the old id to the new
        // one before the id fields change.
        retargetRecipes(copy, Map.of(source, id));
        BeeDesignerDocument.rewriteSelfConditions(copy.get("definition"), source, id);
        copy.addProperty("id", id);
        copy.addProperty("definition_path", id);

        var baseline = BeeDesignerDocument.text(draft, "baseline", "new");

        // A draft with baseline "new" needs no migration record or alias; otherwise the old
        // identity must be tracked.
        if (!baseline.equals("new")) {
            var migration = draft.has(MIGRATION)
                ? draft.getAsJsonObject(MIGRATION).deepCopy()
                : new JsonObject();

            // Keep the original source of a chain of renames
            if (!migration.has("from")) {
                migration.addProperty("from", source);
                migration.addProperty("baseline", baseline);
                migration.addProperty("definition_path", draft.get("definition_path").getAsString());
            }

            copy.add(MIGRATION, migration);
            copy.addProperty("baseline", baseline);
            // The alias is keyed by the original definition path and points to the original source
            // id.
            BeeDesignerDocument.object(copy, ALIASES).addProperty(
                migration.get("definition_path").getAsString(),
                migration.get("from").getAsString()
            );
        }

        return copy;
    }

    /**
     * Rules: at most 128 aliases, the same namespace on both sides, no ".." in the old path, the
     * old path's last segment equal to the new path, and no alias pointing at the draft's own id;
     * for example "ns:dir/bee" → "ns:bee" passes.
     */
    static void validateAliases(JsonObject draft) {
        if (draft.getAsJsonObject("definition").has(TARGET)) {
            throw new IllegalArgumentException("designer.error.identity_scope");
        }

        if (!draft.has(ALIASES)) {
            return;
        }

        var aliases = draft.getAsJsonObject(ALIASES);

        if (aliases.size() > 128
            || BeeDesignerNativeBees.recipesOnly(draft)
            || BeeDesignerMyriad.recipesOnly(draft)) {
            throw new IllegalArgumentException("designer.error.identity_scope");
        }

        for (var entry : aliases.entrySet()) {
            var old_id = ResourceLocation.parse(entry.getKey());
            var new_id = ResourceLocation.parse(entry.getValue().getAsString());
            var old_name = old_id.getPath().substring(old_id.getPath().lastIndexOf('/') + 1);

            if (!old_id.getNamespace().equals(new_id.getNamespace())
                || old_id.getPath().contains("..")
                || !old_name.equals(new_id.getPath())
                || new_id.toString().equals(draft.get("id").getAsString())) {
                throw new IllegalArgumentException("designer.error.identity_scope");
            }
        }
    }

    /**
     * The id the draft was first published under: the migration's "from" when present, otherwise
     * the draft's own id.
     */
    static String sourceId(JsonObject draft) {
        return draft.has(MIGRATION) ? draft.getAsJsonObject(MIGRATION).get("from").getAsString() : draft.get("id").getAsString();
    }

    /**
     * Maps each migrating draft's source id to that draft's key; two drafts claiming one source,
     * or a source that is still a draft key, is a duplicate.
     */
    private static Map<String, String> migrationTargets(Map<String, JsonObject> drafts) {
        var result = new LinkedHashMap<String, String>();

        for (var entry : drafts.entrySet()) {
            if (entry.getValue().has(MIGRATION)) {
                var from = sourceId(entry.getValue());

                if (result.putIfAbsent(from, entry.getKey()) != null || drafts.containsKey(from)) {
                    throw new IllegalArgumentException("designer.error.migration_duplicate|" + from);
                }
            }
        }

        return Map.copyOf(result);
    }

    /**
     * For each old→new pair, machine recipes with a host get their outputs retargeted first, then
     * the generic walk covers the whole recipes object; the draft must have a "recipes" object.
     */
    private static void retargetRecipes(JsonObject draft, Map<String, String> targets) {
        for (var target : targets.entrySet()) {
            for (var recipe : draft.getAsJsonObject("recipes").asMap().values()) {
                var payload = recipe.getAsJsonObject();

                if (BeeDesignerMachineRecipes.host(payload) != null) {
                    BeeDesignerMachineRecipes.retargetOutputs(payload, target.getKey(), target.getValue());
                }
            }

            retarget(draft.get("recipes"), target.getKey(), target.getValue());
        }
    }

    // Owners of shared recipes that a migration would change but that are not part of the migrating set
    private static Set<String> sharedMigrationOwners(Map<String, JsonObject> sources, Map<String, JsonObject> drafts) {
        var targets = migrationTargets(sources);
        var owners = new HashSet<String>();

        if (targets.isEmpty()) return Set.of();

        for (var draft : drafts.values()) {
            for (var entry : draft.getAsJsonObject("recipes").entrySet()) {
                var recipe = entry.getValue().getAsJsonObject();
                var names = BeeDesignerLifecycle.recipeOwners(recipe);

                // Recipes with at most one owner cannot affect anyone outside the migrating set.
                if (names.size() <= 1) continue;

                var migrated = recipe.deepCopy();

                for (var target : targets.entrySet()) retarget(migrated, target.getKey(), target.getValue());
                // Retargets a copy and compares it, so only recipes the migration would actually
                // change count.
                if (recipe.equals(migrated)) continue;

                for (var name : names) {
                    // An owner's name is mapped through the targets first, so an owner being
                    // migrated counts as inside the set when its new key is in sources.
                    if (!sources.containsKey(targets.getOrDefault(name, name))) {
                        owners.add(name);
                        // The limit counts outside owners plus sources, thrown as soon as it
                        // passes 4096.
                        if (owners.size() + sources.size() > 4096) {
                            throw new IllegalArgumentException("designer.error.collection_count");
                        }
                    }
                }
            }
        }

        return Set.copyOf(owners);
    }

    /**
     * Snapshots of each outside owner are taken up front, so coordinateMigration can later check
     * that they have not changed.
     */
    static Map<String, BeeDesignerReader.Snapshot> sharedOwnerSnapshots(MinecraftServer server, Map<String, JsonObject> sources, Map<String, JsonObject> drafts) {
        var snapshots = new LinkedHashMap<String, BeeDesignerReader.Snapshot>();

        for (var owner : sharedMigrationOwners(sources, drafts)) {
            snapshots.put(owner, BeeDesignerReader.snapshot(server, ResourceLocation.parse(owner)));
        }

        return Map.copyOf(snapshots);
    }

    static Map<String, JsonObject> readSharedOwners(Map<String, BeeDesignerReader.Snapshot> snapshots) {
        var result = new LinkedHashMap<String, JsonObject>();

        for (var entry : snapshots.entrySet()) {
            result.put(entry.getKey(), BeeDesignerReader.readSources(entry.getValue()));
        }

        return Map.copyOf(result);
    }

    /**
     * Returns the full set of file texts to store: managed files minus migrated-away ids, with all
     * recipe references retargeted, plus the merged drafts and shared owners.
     */
    static Map<String, String> coordinateMigration(MinecraftServer server, Map<String, JsonObject> drafts, Map<String, JsonObject> sources, Map<String, JsonObject> shared) {
        var targets = migrationTargets(drafts);

        // If the owner set computed now differs from the one that was read, the collection changed
        // in between and the whole migration is rejected.
        if (!shared.keySet().equals(sharedMigrationOwners(drafts, sources))) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }

        // Each draft is checked against its source; the returned id is not used here.
        for (var entry : drafts.entrySet()) {
            prepareMigration(sources.get(entry.getKey()), entry.getValue());
        }

        var merged = new LinkedHashMap<String, JsonObject>();

        drafts.forEach((id, draft) -> merged.put(id, draft.deepCopy()));

        for (var entry : shared.entrySet()) {
            // A shared owner edited on the server since it was read is rejected as a conflict.
            if (!BeeDesignerReader.unchanged(server, entry.getValue())) {
                throw new IllegalArgumentException("designer.error.draft_conflict|" + entry.getKey());
            }

            merged.put(entry.getKey(), entry.getValue().deepCopy());
        }

        // All migrations are applied to every merged draft at once, so chained renames across
        // drafts stay consistent.
        merged.values().forEach(draft -> retargetRecipes(draft, targets));

        // Sources are retargeted in the same way, so validateSharedChanges compares like with
        // like; shared owners override sources with the same key, and a new draft has a null
        // source.
        var combined = new LinkedHashMap<>(sources);

        combined.putAll(shared);
        for (var entry : merged.entrySet()) {
            var source = combined.get(entry.getKey());

            if (source != null) {
                source = source.deepCopy();
                retargetRecipes(source, targets);
            }

            BeeDesignerLifecycle.validateSharedChanges(source, entry.getValue(), merged);
        }

        var ids = merged.keySet().stream().map(ResourceLocation::parse).collect(Collectors.toSet());

        // Only shared owners are compiled here, against the ids of all merged drafts.
        for (var entry : shared.entrySet()) {
            BeeDesignerCompiler.validate(merged.get(entry.getKey()), server, ids);
        }

        var files = new LinkedHashMap<>(BeeDesignerSources.managed);

        // Files stored under a migrated-away id are dropped; the rest are parsed and rewritten
        // only when there are migrations.
        for (var from : targets.keySet()) files.remove(from);
        if (!targets.isEmpty()) {
            for (var entry : files.entrySet()) {
                var json = BeeDesignerProtocol.parse(entry.getValue());

                retargetRecipes(json, targets);
                entry.setValue(json.toString());
            }
        }
        for (var entry : merged.entrySet()) {
            // The migration record is removed before storing, so it does not outlive this
            // migration.
            entry.getValue().remove(MIGRATION);
            files.put(entry.getKey(), entry.getValue().toString());
        }
        if (files.size() > 4096) throw new IllegalArgumentException("designer.error.collection_count");

        return Map.copyOf(files);
    }

    /**
     * Returns the id the draft comes from; without a migration record, a draft keeping its
     * source's id may not change its aliases.
     */
    static String prepareMigration(JsonObject source, JsonObject draft) {
        if (!draft.has(MIGRATION)) {
            if (source != null && source.get("id").equals(draft.get("id"))
                && !Objects.equals(source.get(ALIASES), draft.get(ALIASES))) {
                throw new IllegalArgumentException("designer.error.identity_scope");
            }

            return draft.get("id").getAsString();
        }

        var migration = draft.getAsJsonObject(MIGRATION);
        var from = migration.get("from").getAsString();

        // The record must match the source's id, baseline and definition path exactly, and the
        // source must not be recipes-only or deleted.
        if (source == null
            || !from.equals(source.get("id").getAsString())
            || !migration.get("baseline").equals(source.get("baseline"))
            || !migration.get("definition_path").equals(source.get("definition_path"))
            || BeeDesignerNativeBees.recipesOnly(source)
            || BeeDesignerMyriad.recipesOnly(source)
            || BeeDesignerLifecycle.deleted(source)) {
            throw new IllegalArgumentException("designer.error.conflict");
        }

        // The expected aliases are the source's aliases plus one entry from its definition path to
        // the old id; anything else is rejected.
        var expected = source.has(ALIASES) ? source.getAsJsonObject(ALIASES).deepCopy() : new JsonObject();

        expected.addProperty(source.get("definition_path").getAsString(), from);
        if (!expected.equals(draft.get(ALIASES))) {
            throw new IllegalArgumentException("designer.error.identity_scope");
        }

        return from;
    }

    // Replaces bee id references in recipe JSON, skipping identity bookkeeping keys
    static void retarget(JsonElement base, String source, String target) {
        if (base.isJsonArray()) {
            var array = base.getAsJsonArray();

            for (var index = 0; index < array.size(); index++) {
                retarget(array.get(index), source, target);
            }
        } else if (base.isJsonObject()) {
            var object = base.getAsJsonObject();

            // Iterates over a copy of the entries, because addProperty replaces values while the
            // loop runs.
            for (var entry : Set.copyOf(object.entrySet())) {
                var key = entry.getKey();
                var value = entry.getValue();

                // Inside a bee type list, or the "results" of a bee_spawning recipe, only exact
                // string elements are replaced, and these arrays are not searched further.
                if (value.isJsonArray() && (
                    key.equals("productivebees:bee_type_list")
                        || key.equals("results") && BeeDesignerDocument.text(object, "type", "").equals("productivebees:bee_spawning")
                )) {
                    var array = value.getAsJsonArray();

                    for (var index = 0; index < array.size(); index++) {
                        var item = array.get(index);

                        if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString() && source.equals(item.getAsString())) {
                            array.set(index, new JsonPrimitive(target));
                        }
                    }
                } else if (Set.of("bee", "parent1", "parent2", "offspring", "source", "result", "ingredient", "productivebees:bee_type").contains(key)
                    && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isString()
                    && source.equals(value.getAsString())) {
                    object.addProperty(key, target);
                } else if (key.equals("minecraft:entity_data") && value.isJsonObject()) {
                    var entity = value.getAsJsonObject();
                    if (source.equals(BeeDesignerDocument.text(entity, "type", ""))) {
                        entity.addProperty("type", target);
                    }
                    retarget(value, source, target);
                } else if (!key.equals(ALIASES) && !key.equals(MIGRATION) && !key.equals("_editor_origin")) {
                    retarget(value, source, target);
                }
            }
        }
    }
}
