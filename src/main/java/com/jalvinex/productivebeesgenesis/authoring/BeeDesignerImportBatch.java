/*
 * Collects a fixed number of bee design documents sent over several requests, stores a normalised
 * copy of each, and validates the finished set against live server state. The constructor captures
 * the token, expected count, draft mode and current sources generation. Each follow-up request
 * should pass through check, and then add. add records, per bee id, the stored copy, the original,
 * the managed source seen at that moment and request fingerprints. validate compares those records
 * with the current state, runs per-document checks, then coordinates migrations. requestDigest and
 * baselines report what the requests asked for.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

final class BeeDesignerImportBatch {
    final UUID token;
    /**
     * Value of BeeDesignerSources.generation at construction; check and validate reject the batch
     * once the live value differs.
     */
    final long generation;
    private final int expected;
    private final boolean drafts;
    /**
     * Keyed by bee id in insertion order, so first() and requestDigest follow the order in which
     * add was called.
     */
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();
    /**
     * Filled only for documents added with a non-null original; validate treats a missing entry as
     * a new bee.
     */
    private final Map<String, JsonObject> originals = new LinkedHashMap<>();
    /**
     * Set only in draft mode, when the editor's baseline was accepted by matching the current
     * managed source instead of the original's baseline.
     */
    private final Map<String, JsonObject> managedBaselines = new LinkedHashMap<>();
    /** Managed source JSON per document as it was when the document was added. */
    private final Map<String, String> managedSources = new LinkedHashMap<>();
    /**
     * Bee id to source id; add also uses its values to reject two migrations in one batch that
     * resolve to the same source id.
     */
    private final Map<String, String> sourceIds = new LinkedHashMap<>();
    private final Map<String, String> requestFingerprints = new LinkedHashMap<>();
    private final Map<String, String> requestBaselines = new LinkedHashMap<>();
    /**
     * Running UTF-8 byte total of every stored copy, limited to 8 MiB.
     */
    private int bytes;
    /**
     * System.nanoTime of construction or of the last successful check, used as an idle timer.
     */
    private long touched = System.nanoTime();

    BeeDesignerImportBatch(JsonObject request) {
        token = UUID.fromString(request.get("token").getAsString());
        expected = request.get("count").getAsInt();
        drafts = request.has("drafts") && request.get("drafts").getAsBoolean();
        // The token is parsed first, so a malformed token fails before the count range of 1 to
        // 4096 is checked.
        if (expected < 1 || expected > 4096) {
            throw new IllegalArgumentException("designer.error.collection_count");
        }
        generation = BeeDesignerSources.generation;
    }

    void check(JsonObject request) {
        if (!token.toString().equals(BeeDesignerDocument.text(request, "token", ""))
                || generation != BeeDesignerSources.generation
                || System.nanoTime() - touched > 120_000_000_000L) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        touched = System.nanoTime();
    }

    void add(JsonObject definition, JsonObject original) {
        BeeDesignerCompiler.validateStructure(definition);
        String beeId = definition.get("id").getAsString();
        String sourceId = BeeDesignerIdentity.sourceId(definition);
        boolean migration = definition.has("identity_migration");
        // A migration target is a duplicate if the id is already a loaded bee, a native bee, a
        // managed source, or shares its source id with a document already in this batch.
        if (migration && (BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(beeId)) != null
                || BeeDesignerNativeBees.contains(ResourceLocation.parse(beeId))
                || BeeDesignerSources.managed.containsKey(beeId)
                || sourceIds.containsValue(sourceId))) {
            throw new IllegalArgumentException("designer.error.migration_duplicate|" + beeId);
        }
        JsonObject editorBaseline = original;
        if (drafts) {
            String requestedBaseline = BeeDesignerDocument.text(definition, "baseline", "new");
            String currentManaged = BeeDesignerSources.managed.get(sourceId);
            // True when the editor's baseline equals the fingerprint of the managed source
            // currently stored for this source id.
            boolean preparedMatches = original != null && currentManaged != null
                    && requestedBaseline.equals(BeeDesignerDocument.fingerprint(BeeDesignerProtocol.parse(currentManaged)));
            // The expected baseline is the original's "baseline", or "new" without an original. On
            // mismatch the request is accepted only if preparedMatches holds. The parsed managed
            // source, tagged with that baseline, then stands in as the editor baseline and is kept
            // so validate can re-check it.
            if (!requestedBaseline.equals(original == null ? "new" : original.get("baseline").getAsString())) {
                if (!preparedMatches) {
                    throw new IllegalArgumentException("designer.error.draft_conflict|" + beeId);
                }
                editorBaseline = BeeDesignerProtocol.parse(currentManaged);
                editorBaseline.addProperty("baseline", requestedBaseline);
                managedBaselines.put(beeId, editorBaseline);
            }
        }
        BeeDesignerIdentity.prepareMigration(editorBaseline, definition);
        if (BeeDesignerNativeBees.contains(ResourceLocation.parse(beeId))
                || BeeDesignerNativeBees.recipesOnly(definition)) {
            BeeDesignerNativeBees.validate(definition);
        }
        // Duplicate ids and documents beyond the expected count are rejected here, after the
        // checks above and before anything is recorded.
        if (documents.containsKey(beeId) || documents.size() >= expected) {
            throw new IllegalArgumentException("designer.error.migration_duplicate|" + beeId);
        }
        // The stored copy drops client-sent disabled_recipes and the export generation marker;
        // disabled_recipes is rebuilt from the original below.
        JsonObject stored = definition.deepCopy();
        stored.remove("disabled_recipes");
        stored.remove("_editor_export_generation");
        if (original != null) {
            if (original.has("_editor_origin") && original.get("_editor_origin").isJsonObject()) {
                stored.add("_editor_origin", original.getAsJsonObject("_editor_origin").deepCopy());
            }
            // Without a migration the original's definition_path is kept at top level; with one,
            // the original's baseline and path move into identity_migration.
            if (!migration) {
                stored.add("definition_path", original.get("definition_path").deepCopy());
            } else {
                JsonObject migrationData = stored.getAsJsonObject("identity_migration");
                migrationData.add("baseline", original.get("baseline").deepCopy());
                migrationData.add("definition_path", original.get("definition_path").deepCopy());
            }
            stored.add("baseline", original.get("baseline").deepCopy());
            // Recipes-only documents take definition and names from the original, so only recipe
            // changes are imported.
            if (BeeDesignerMyriad.recipesOnly(stored)) {
                stored.add("definition", original.get("definition").deepCopy());
                stored.add("names", original.get("names").deepCopy());
                BeeDesignerMyriad.validateRecipes(original, stored);
            }
            JsonArray disabled = original.has("disabled_recipes")
                    ? original.getAsJsonArray("disabled_recipes").deepCopy() : new JsonArray();
            // Every recipe in the original that the stored copy lacks is appended to the disabled
            // list, e.g. original {a, b} and stored {a} adds "b".
            for (String recipe : original.getAsJsonObject("recipes").keySet()) {
                if (!stored.getAsJsonObject("recipes").has(recipe)) disabled.add(recipe);
            }
            stored.add("disabled_recipes", disabled);
            originals.put(beeId, original.deepCopy());
        } else {
            // A new document may not be recipes-only.
            if (BeeDesignerMyriad.recipesOnly(stored)) {
                throw new IllegalArgumentException("designer.error.myriad_import");
            }
            // New documents are re-marked as editor-owned with an empty source_pack, keeping any
            // previous non-blank pack as copied_source_pack.
            JsonObject origin = stored.has("_editor_origin") && stored.get("_editor_origin").isJsonObject()
                    ? stored.getAsJsonObject("_editor_origin").deepCopy() : new JsonObject();
            String sourcePack = BeeDesignerDocument.text(origin, "source_pack", "");
            if (!sourcePack.isBlank()) {
                origin.addProperty("copied_source_pack", sourcePack);
            }
            origin.addProperty("kind", "editor");
            origin.addProperty("source_pack", "");
            stored.add("_editor_origin", origin);
            stored.addProperty("baseline", "new");
        }
        // Counted before the document is stored, so the document that crosses 8,388,608 bytes is
        // rejected.
        bytes += stored.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("designer.error.export_budget");
        }
        documents.put(beeId, stored);
        // Snapshot of the managed source at add time, possibly null; validate reports a draft
        // conflict if it has since changed.
        managedSources.put(beeId, BeeDesignerSources.managed.get(sourceId));
        sourceIds.put(beeId, sourceId);
        // Fingerprint and baseline of the definition as sent, not of the normalised copy.
        requestFingerprints.put(beeId, BeeDesignerDocument.fingerprint(definition));
        requestBaselines.put(beeId, BeeDesignerDocument.text(definition, "baseline", "new"));
    }

    Map<String, BeeDesignerReader.Snapshot> sharedOwnerSnapshots(MinecraftServer server) {
        return BeeDesignerIdentity.sharedOwnerSnapshots(server, documents, originals);
    }

    Map<String, String> validate(MinecraftServer server) {
        return validate(server, Map.of());
    }

    Map<String, String> validate(MinecraftServer server, Map<String, JsonObject> sharedCandidates) {
        // Requires the generation to be unchanged and every expected document to have been added.
        if (generation != BeeDesignerSources.generation || documents.size() != expected) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        Set<ResourceLocation> beeIds = documents.keySet().stream()
                .map(ResourceLocation::parse)
                .collect(Collectors.toSet());
        // Egg bees whose source ids are not targeted by this batch still count as world bees for
        // display-name collisions.
        Set<String> targets = Set.copyOf(sourceIds.values());
        List<String> disabledEgg = BeeDesignerEggs.bees().stream().filter(id -> !targets.contains(id)).toList();
        for (Map.Entry<String, JsonObject> entry : documents.entrySet()) {
            String beeId = entry.getKey();
            JsonObject edited = entry.getValue();
            JsonObject original = originals.get(beeId);
            if (!Objects.equals(managedSources.get(beeId), BeeDesignerSources.managed.get(sourceIds.get(beeId)))) {
                throw new IllegalArgumentException("designer.error.draft_conflict|" + beeId);
            }
            // The original and any accepted managed baseline must still match what the server
            // reads now.
            if (original != null && !BeeDesignerReader.unchanged(server, original)) {
                throw new IllegalArgumentException("designer.error.collection_changed");
            }
            JsonObject managedBaseline = managedBaselines.get(beeId);
            if (managedBaseline != null && !BeeDesignerReader.unchanged(server, managedBaseline)) {
                throw new IllegalArgumentException("designer.error.draft_conflict|" + beeId);
            }
            BeeDesignerImportConflicts conflicts = BeeDesignerImportConflicts.inspect(
                    beeId, disabledEgg, documents.keySet());
            if (!conflicts.canKeepIdentity()) {
                throw new IllegalArgumentException("designer.import_name_conflict|" + String.join(", ", conflicts.nameCollisions()));
            }
            if (edited.has("_editor_recovery")) throw new IllegalArgumentException("designer.error.collection_unfinished");
            BeeDesignerLifecycle.validateTransition(original, edited, null);
            // A document may be deleted only if the original was already deleted; deleting in this
            // import is rejected.
            if (BeeDesignerLifecycle.deleted(edited)
                    && (original == null || !BeeDesignerLifecycle.deleted(original))) {
                throw new IllegalArgumentException("designer.error.delete_confirmation");
            }
            if (BeeDesignerMyriad.recipesOnly(edited)) {
                BeeDesignerMyriad.validateRecipes(original, edited);
            }
            BeeDesignerIdentity.prepareMigration(original, edited);
            // A recipe id the original did not manage must not already exist in the server's
            // recipe manager.
            for (Map.Entry<String, JsonElement> recipe : edited.getAsJsonObject("recipes").entrySet()) {
                boolean currentWasManaged = original != null && original.getAsJsonObject("recipes").has(recipe.getKey());
                if (!currentWasManaged && server.getRecipeManager()
                        .byKey(ResourceLocation.parse(recipe.getKey())).isPresent()) {
                    throw new IllegalArgumentException("designer.error.migration_recipe_conflict|" + recipe.getKey());
                }
            }
            // Compiler failures are rewrapped with the bee id and a message from
            // BeeDesignerServer.safeMessage, keeping the cause.
            try {
                BeeDesignerCompiler.validate(edited, server, beeIds);
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException(
                        "designer.error.migration_invalid|" + beeId + "|"
                                + BeeDesignerServer.safeMessage(failure), failure);
            }
        }
        // Runs only after every document passed its checks; the entries are then handed to
        // BeeDesignerCompiler.files.
        Map<String, String> migrationEntries =
                BeeDesignerIdentity.coordinateMigration(
                        server, documents, originals, sharedCandidates);
        BeeDesignerCompiler.files(migrationEntries);
        return migrationEntries;
    }

    /**
     * Fingerprints count, drafts, and per-bee request fingerprints and baselines, with bee ids in
     * add order.
     */
    String requestDigest() {
        JsonObject digest = new JsonObject();
        digest.addProperty("count", expected);
        digest.addProperty("drafts", drafts);
        JsonObject names = new JsonObject();
        requestFingerprints.forEach(names::addProperty);
        digest.add("documents", names);
        JsonObject baselines = new JsonObject();
        requestBaselines.forEach(baselines::addProperty);
        digest.add("baselines", baselines);
        return BeeDesignerDocument.fingerprint(digest);
    }

    Map<String, String> baselines() { return Map.copyOf(requestBaselines); }

    /**
     * Returns a deep copy so callers cannot change stored state; an unknown id throws
     * NullPointerException.
     */
    JsonObject document(String beeId) { return documents.get(beeId).deepCopy(); }

    /**
     * Throws NoSuchElementException while no document has been added.
     */
    JsonObject first() { return documents.values().iterator().next().deepCopy(); }
    int size() { return documents.size(); }
    int expected() { return expected; }
}
