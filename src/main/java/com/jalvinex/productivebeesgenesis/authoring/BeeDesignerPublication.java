/*
 * Publishes bee designer projects by writing generated files, installing them as a data pack,
 * reloading server resources and checking that what loaded matches the sources. Each store call
 * runs on the single `io` thread, and each result is handed back through `onServer` to the server
 * thread. The result steps the shared `phase`/`busy`/`uncertain` state forward or ends the run in
 * `finishFailure`. A publication moves through writing, installing, reloading and archiving, or
 * stops after writing when exporting. `reconcile` runs at construction and audits the on-disk
 * journal against what is loaded; it is the way back once a failure has left the state uncertain.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.util.CentrifugeRecipeIndex;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.storage.LevelResource;

final class BeeDesignerPublication {
    private final MinecraftServer server;
    private final Path world;
    /**
     * Single daemon thread, so store reads and writes run one at a time in submission order and
     * never keep the JVM alive.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Bee designer files");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because `stop` may be called from another thread; the other fields are only read
     * and written on the server thread.
     */
    private volatile boolean stopped;
    /**
     * Starts true so nothing is accepted before construction finishes.
     */
    private boolean busy = true;
    /**
     * Set when a failure may have left files or loaded resources inconsistent; `blocked` then
     * refuses new publications until a reconcile succeeds.
     */
    private boolean uncertain;
    private boolean initializing = true;
    /**
     * Reported as-is by `status`; `finishFailure` sets it to "uncertain" or "rejected".
     */
    private String phase = "recovering";
    /**
     * Label used in status and logs: the operation token, a random UUID, the written revision file
     * name, or the journal's token/revision after reconcile.
     */
    private String operation = "";
    private String message = "";
    /**
     * Operation currently being published; `query` answers for its token from memory instead of
     * reading the store.
     */
    private BeeDesignerOperation current;
    /**
     * Number of store reads still in flight for `query`/`document`; capped at 4, and decremented
     * in the server-thread callback.
     */
    private int queryReads;

    /**
     * `ready` runs once startup reconciliation ends, whether it succeeds or fails, and
     * `initializing` is cleared on both paths.
     */
    BeeDesignerPublication(MinecraftServer server, Runnable ready) {
        this.server = server;
        this.world = server.getWorldPath(LevelResource.ROOT);
        // `reconcile` throws while `busy` is set, so the initial true must be cleared first.
        busy = false;
        reconcile(() -> !stopped, result -> {
            initializing = false;
            ProductiveBeesGenesis.LOGGER.info("Bee designer startup verification completed in {}", phase);
            ready.run();
        }, error -> {
            initializing = false;
            ready.run();
        });
    }

    boolean initializing() {
        return initializing;
    }

    /**
     * `start` refuses work while this is true; `reconcile` checks only `busy` and `stopped`, so it
     * can still run while uncertain.
     */
    boolean blocked() {
        return busy || uncertain || stopped;
    }

    boolean running() {
        return busy;
    }

    JsonObject status() {
        JsonObject object = new JsonObject();
        object.addProperty("busy", busy);
        object.addProperty("uncertain", uncertain);
        object.addProperty("initializing", initializing);
        // `busy` is not part of `ready`, so a publication in progress still reports ready.
        object.addProperty("ready", !initializing && !uncertain && !stopped);
        object.addProperty("phase", phase);
        object.addProperty("operation", operation);
        object.addProperty("message", message);
        return object;
    }

    /**
     * Answers the status of an operation by token, and calls `success` only while `accepted` still
     * holds at answer time.
     */
    void query(UUID token, UUID owner, String requestDigest, BooleanSupplier accepted,
               Consumer<JsonObject> success, Consumer<String> failure) {
        if (stopped || queryReads >= 4) {
            throw new IllegalStateException("designer.error.busy");
        }
        // The in-flight operation is answered from memory. A different owner, or a non-empty
        // digest that differs, is treated as a changed collection; an empty digest skips the
        // digest check.
        if (current != null && current.token().equals(token)) {
            if (!current.owner().equals(owner) || (!requestDigest.isEmpty() && !requestDigest.equals(current.requestDigest()))) {
                throw new IllegalArgumentException("designer.error.collection_changed");
            }
            JsonObject status = current.json();
            status.addProperty("revision", "pbg-bee-designer-" + token + ".zip");
            status.addProperty("phase", phase);
            status.addProperty("message", message);
            if (accepted.getAsBoolean()) {
                success.accept(status);
            }
            return;
        }
        queryReads++;
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.operation(world, token, owner, requestDigest);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((status, error) -> onServer(() -> {
            queryReads--;
            if (!accepted.getAsBoolean()) return;
            // The operation may have become current while the read ran. In that case the call is
            // repeated, so the answer comes from the in-memory path rather than the stale disk
            // status.
            if (current != null && current.token().equals(token)) {
                query(token, owner, requestDigest, accepted, success, failure);
            } else if (error != null) {
                failure.accept(BeeDesignerServer.safeMessage(error));
            } else {
                success.accept(status);
            }
        }));
    }

    /**
     * Runs with no `busy` check and does not change publication state; only the store call and the
     * callbacks are involved.
     */
    void rejectPreparation(BeeDesignerOperation operation, String reason,
            Consumer<JsonObject> success, Consumer<String> failure) {
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.rejectPreparation(world, operation, reason);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((status, error) -> onServer(() -> {
            if (error != null) {
                ProductiveBeesGenesis.LOGGER.error("Cannot retain cancelled bee designer preparation {} for {}",
                        operation.token(), operation.owner(), error);
                failure.accept(BeeDesignerServer.safeMessage(error));
            } else {
                success.accept(status);
            }
        }));
    }

    /**
     * Shares the read cap with `query`. The operation status is read first, and the document is
     * looked up from that status by selector and reference.
     */
    void document(UUID token, UUID owner, String requestDigest, String selector, int reference, BooleanSupplier accepted,
            Consumer<JsonObject> success, Consumer<String> failure) {
        if (stopped || queryReads >= 4) {
            throw new IllegalStateException("designer.error.busy");
        }
        queryReads++;
        CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject status = BeeDesignerStore.operation(world, token, owner, requestDigest);
                // An unknown operation yields null, which is passed to `success` rather than
                // treated as a failure.
                return status == null ? null : BeeDesignerStore.operationDocument(world, status, selector, reference);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((text, error) -> onServer(() -> {
            queryReads--;
            if (!accepted.getAsBoolean()) return;
            if (error != null) {
                failure.accept(BeeDesignerServer.safeMessage(error));
            } else {
                success.accept(text);
            }
        }));
    }

    /**
     * Same as the full overload with no resource pack id.
     */
    void start(JsonObject result, Map<String, String> files, boolean export,
               BeeDesignerOperation operation, BooleanSupplier accepted, BooleanSupplier permitted,
               Consumer<Path> exported, Consumer<JsonObject> success, Consumer<String> failure) {
        start(result, files, export, null, operation, accepted, permitted, exported, success, failure);
    }

    /**
     * Runs as a chain of callbacks, each rechecking `accepted` and `permitted` after its
     * asynchronous step. A failure after the write quarantines the revision through `reject`,
     * except for an export.
     */
    void start(JsonObject result, Map<String, String> files, boolean export,
            String resourcePackId, BeeDesignerOperation operation, BooleanSupplier accepted,
            BooleanSupplier permitted, Consumer<Path> exported, Consumer<JsonObject> success,
            Consumer<String> failure) {
        if (blocked()) throw new IllegalStateException("designer.error.busy");
        busy = true;
        phase = "writing";
        current = operation;
        // Without an operation the label is a random UUID until the write returns its revision
        // file name.
        this.operation = operation == null ? UUID.randomUUID().toString() : operation.token().toString();
        message = "";
        Map<String, String> payload = Map.copyOf(files);
        // Maps each key of the bundled index.json to the text of its JSON value. `reload` later
        // compares these texts against the loaded managed sources.
        Map<String, String> definitions = JsonParser
                .parseString(files.get("data/productivebeesgenesis/bee_designer/index.json")).getAsJsonObject().entrySet()
                .stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, item -> item.getValue().toString()));
        // The definition for `result`'s id is parsed up front and becomes the value handed to
        // `success` on commit.
        JsonObject definition = JsonParser.parseString(definitions.get(result.get("id").getAsString())).getAsJsonObject();
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.write(world, payload, export, operation, resourcePackId);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((revision, error) -> onServer(() -> {
            if (error != null) {
                // A failed write counts as uncertain only when an operation was supplied.
                finishFailure(error, operation != null, failure);
                return;
            }
            if (operation == null) this.operation = revision.source().getFileName().toString();
            // The caller's acceptance or permission may have changed during the write, so the
            // written revision is rejected rather than installed.
            if (!accepted.getAsBoolean() || !permitted.getAsBoolean()) {
                reject(revision, false, new IllegalStateException("designer.error.conflict_or_permission"), failure);
                return;
            }
            // Export ends here: the revision path is handed over with no install or reload, and
            // `current` stays set.
            if (export) {
                busy = false;
                phase = "exported";
                exported.accept(revision.source());
                return;
            }
            phase = "installing";
            // Install, like the write, runs on the `io` thread, and permissions are checked again
            // once it completes.
            CompletableFuture.runAsync(() -> {
                try {
                    BeeDesignerStore.install(revision);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }, io).whenComplete((ignored, installError) -> onServer(() -> {
                if (installError != null) {
                    reject(revision, false, installError, failure);
                } else if (!accepted.getAsBoolean() || !permitted.getAsBoolean()) {
                    reject(revision, false, new IllegalStateException("designer.error.conflict_or_permission"), failure);
                } else {
                    reload(revision, definition, definitions, accepted, success, failure);
                }
            }));
        }));
    }

    /**
     * Swaps the managed pack selection to the new revision, reloads resources and verifies them.
     * The prior selection is passed to `complete` for archiving.
     */
    private void reload(BeeDesignerStore.Revision revision, JsonObject result,
                        Map<String, String> definitions, BooleanSupplier accepted,
                        Consumer<JsonObject> success, Consumer<String> failure) {
        List<String> previous = server.getPackRepository().getSelectedIds().stream().toList();
        // Every managed pack is dropped from the selection, so only the new revision's pack is
        // selected afterwards. For example, [vanilla, mod, managedOld] becomes [vanilla, mod,
        // newPack].
        List<String> selected = new ArrayList<>(previous.stream()
                .filter(id -> !BeeDesignerStore.managedPack(id)).toList());
        try {
            // Rescanning the repository lets it discover the pack just installed; a missing pack
            // is rejected as not uncertain because nothing was reloaded yet.
            server.getPackRepository().reload();
            if (!server.getPackRepository().isAvailable(revision.packId())) {
                throw new IllegalStateException("Generated pack was not discovered");
            }
        } catch (RuntimeException error) {
            reject(revision, false, error, failure);
            return;
        }
        // Added last so it sits after every other selected pack, the position that takes
        // precedence in Minecraft's pack ordering.
        selected.add(revision.packId());
        phase = "reloading";
        // `reloadResources` returns its own future, so `thenCompose` waits for the reload itself
        // and not just the call.
        CompletableFuture.supplyAsync(() -> server.reloadResources(List.copyOf(selected)), io)
                .thenCompose(future -> future).whenComplete((ignored, error) -> onServer(() -> {
                    if (error != null) {
                        // From here on failures are uncertain, because the reload may already have
                        // applied part of the new pack.
                        reject(revision, true, error, failure);
                        return;
                    }
                    try {
                        verifyAll(definitions, revision.packId());
                    } catch (RuntimeException verificationError) {
                        reject(revision, true, verificationError, failure);
                        return;
                    }
                    phase = "archiving";
                    CompletableFuture.runAsync(() -> {
                        try {
                            BeeDesignerStore.complete(revision, previous);
                        } catch (IOException exception) {
                            throw new UncheckedIOException(exception);
                        }
                    }, io).whenComplete((archived, finalError) -> onServer(() -> {
                        if (finalError != null) {
                            // A failed archive is uncertain even though verification passed, since
                            // the journal was not finalized.
                            finishFailure(finalError, true, failure);
                            return;
                        }
                        busy = false;
                        phase = "committed";
                        success.accept(result);
                    }));
                }));
    }

    /**
     * Audits the journal against the currently selected packs, verifies loaded resources against
     * the audited documents, then lets the store settle the journal. Only a journal ending in
     * idle, committed or rejected clears `busy` and `uncertain`.
     */
    void reconcile(BooleanSupplier accepted, Consumer<JsonObject> success, Consumer<String> failure) {
        if (busy || stopped) throw new IllegalStateException("designer.error.busy");
        busy = true;
        phase = "reconciling";
        // Both the sources generation and the pack selection are snapshotted so that a change
        // during the audit is detected and fails the reconcile.
        long generation = BeeDesignerSources.generation;
        List<String> selected = List.copyOf(server.getPackRepository().getSelectedIds());
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.audit(world, selected);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((audit, auditError) -> onServer(() -> {
            if (auditError != null) {
                finishFailure(auditError, true, failure);
                return;
            }
            try {
                JsonObject previous = JsonParser.parseString(audit.journal()).getAsJsonObject();
                operation = BeeDesignerDocument.text(previous, "token",
                        BeeDesignerDocument.text(previous, "revision", ""));
                // Any change while the audit ran means the audit may no longer describe what is
                // loaded.
                if (!accepted.getAsBoolean() || generation != BeeDesignerSources.generation
                        || !selected.equals(List.copyOf(server.getPackRepository().getSelectedIds()))) {
                    throw new IllegalStateException("designer.error.conflict_or_permission");
                }
                // With no active revision the expected pack id is empty, so every managed document
                // must then come from a pack with an empty id to pass.
                verifyAll(audit.documents(), audit.active() == null ? "" : audit.active().packId());
            } catch (RuntimeException verificationError) {
                finishFailure(verificationError, true, failure);
                return;
            }
            CompletableFuture.supplyAsync(() -> {
                try {
                    BeeDesignerStore.reconcile(world, audit);
                    return BeeDesignerStore.inspect(world);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            }, io).whenComplete((status, error) -> onServer(() -> {
                if (error != null) finishFailure(error, true, failure);
                else {
                    String restoredPhase = BeeDesignerDocument.text(status, "phase", "unknown");
                    // Any other phase means the journal was left mid-publication, and the state
                    // stays uncertain.
                    if (!List.of("idle", "committed", "rejected").contains(restoredPhase)) {
                        finishFailure(new IllegalStateException(
                                "Publication journal remains unresolved after resource verification: " + restoredPhase), true, failure);
                        return;
                    }
                    busy = false;
                    uncertain = false;
                    phase = restoredPhase;
                    operation = BeeDesignerDocument.text(status, "token",
                            BeeDesignerDocument.text(status, "revision", ""));
                    current = null;
                    message = "designer.status.reconciled";
                    success.accept(status());
                }
            }));
        }));
    }

    /**
     * Checks that loaded resources match the managed sources. The recipe index must be current,
     * the key sets must match, and the index and every project must be served by `generatedPack`.
     */
    private void verifyAll(Map<String, String> documents, String generatedPack) {
        if (!CentrifugeRecipeIndex.isCurrent(server.getRecipeManager())) {
            throw new IllegalStateException("Recipe manager has not been accepted by the production indexes");
        }
        if (!documents.keySet().equals(BeeDesignerSources.managed.keySet())) {
            throw new IllegalStateException("Managed source index differs from the selected revision");
        }
        // With no managed documents, no bee definition or recipe JSON may still be served by a
        // managed pack.
        if (documents.isEmpty()) {
            // The non-short-circuit `|` evaluates both resource scans even when the first already
            // found a match.
            if (server.getResourceManager().listResources("productivebees",
                            location -> location.getPath().endsWith(".json")).values().stream()
                    .anyMatch(resource -> BeeDesignerStore.managedPack(resource.sourcePackId()))
                    | server.getResourceManager().listResources("recipe",
                            location -> location.getPath().endsWith(".json")).values().stream()
                    .anyMatch(resource -> BeeDesignerStore.managedPack(resource.sourcePackId()))) {
                throw new IllegalStateException("A managed bee definition is loaded without its source index");
            }
            return;
        }
        Optional<Resource> index = server.getResourceManager()
                .getResource(ResourceLocation.parse("productivebeesgenesis:bee_designer/index.json"));
        // If another pack overrides the index, the managed sources would not be what the server
        // reads.
        if (index.isEmpty() || !index.get().sourcePackId().equals(generatedPack)) {
            throw new IllegalStateException("Managed source index is overridden by another pack");
        }
        Set<String> retiredIds = BeeDesignerLifecycle.retiredIds(documents);
        for (Map.Entry<String, String> entry : documents.entrySet()) {
            JsonObject selected = JsonParser.parseString(entry.getValue()).getAsJsonObject();
            // Both sides are parsed so that the comparison is on JSON structure, not on text
            // formatting.
            JsonElement active = JsonParser.parseString(BeeDesignerSources.managed.get(entry.getKey()));
            if (!selected.equals(active))
                throw new IllegalStateException("Managed project source differs from the selected revision: " + entry.getKey());
            verify(selected, generatedPack, retiredIds);
        }
    }

    /**
     * Checks one project: its bee definition, each acquisition recipe and its lifecycle state,
     * plus the recipes it retires.
     */
    private void verify(JsonObject result, String generatedPack, Set<String> retiredIds) {
        String id = result.get("id").getAsString();
        ResourceLocation definitionId = ResourceLocation.parse(result.get("definition_path").getAsString());
        String expectedDefinition = BeeDesignerSources.definitions.get(definitionId);
        Optional<Resource> definitionResource = server.getResourceManager()
                .getResource(definitionId.withPath("productivebees/" + definitionId.getPath() + ".json"));
        // A native bee must not also be given a definition by the generated pack. Any other bee
        // must be loaded by Productive Bees and match its expected definition. Its definition file
        // must come from the generated pack unless `BeeDesignerMyriad.recipesOnly` holds.
        if (BeeDesignerNativeBees.recipesOnly(result)) {
            BeeDesignerNativeBees.validate(result);
            if (definitionResource.isPresent() && definitionResource.get().sourcePackId().equals(generatedPack)) {
                throw new IllegalStateException("A native bee was replaced by a configurable definition: " + id);
            }
        } else if (BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(id)) == null
                || expectedDefinition == null
                || !result.get("definition").equals(JsonParser.parseString(expectedDefinition))
                || definitionResource.isEmpty()
                || !BeeDesignerMyriad.recipesOnly(result) && !definitionResource.get().sourcePackId().equals(generatedPack)) {
            throw new IllegalStateException("Bee definition was not activated: " + id);
        }
        // Every recipe key is checked against both the recipe manager and the file that provides
        // it.
        for (String recipeId : result.getAsJsonObject("recipes").keySet()) {
            ResourceLocation location = ResourceLocation.parse(recipeId);
            Optional<Resource> resource = server.getResourceManager()
                    .getResource(location.withPath("recipe/" + location.getPath() + ".json"));
            JsonObject selected = BeeDesignerLifecycle.activeRecipe(result,
                    result.getAsJsonObject("recipes").getAsJsonObject(recipeId), retiredIds);
            // A deleted recipe must not be loaded, yet its file must still be served by the
            // generated pack, which is what keeps it out of the manager.
            if (selected == null) {
                if (server.getRecipeManager().byKey(location).isPresent() || resource.isEmpty()
                        || !resource.get().sourcePackId().equals(generatedPack)) {
                    throw new IllegalStateException("Deleted bee acquisition recipe is still active: " + recipeId);
                }
                continue;
            }
            if (server.getRecipeManager().byKey(location).isEmpty() || resource.isEmpty()
                    || !resource.get().sourcePackId().equals(generatedPack)) {
                throw new IllegalStateException("Recipe was not activated: " + recipeId);
            }
            // Both the expected JSON and the loaded recipe go through `Recipe.CODEC` and are
            // re-encoded, so the comparison uses the codec's own encoded form rather than the
            // source as written.
            RegistryOps<JsonElement> operations = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            Recipe<?> expectedRecipe = Recipe.CODEC.parse(operations, selected).getOrThrow();
            Recipe<?> actualRecipe = server.getRecipeManager().byKey(location).orElseThrow().value();
            JsonObject expected = Recipe.CODEC.encodeStart(operations, expectedRecipe).getOrThrow().getAsJsonObject();
            JsonObject actual = Recipe.CODEC.encodeStart(operations, actualRecipe).getOrThrow().getAsJsonObject();
            String expectedType = expected.get("type").getAsString();
            String actualType = actual.get("type").getAsString();
            // KubeJS shaped/shapeless recipe types count as their vanilla crafting equivalents
            if (expectedType.equals("minecraft:crafting_shaped") && actualType.equals("kubejs:shaped")
                    || expectedType.equals("minecraft:crafting_shapeless") && actualType.equals("kubejs:shapeless")) {
                // Only the type is rewritten; for example, actual "kubejs:shaped" against expected
                // "minecraft:crafting_shaped" becomes equal if every other field matches.
                actual.addProperty("type", expectedType);
            }
            if (!expected.equals(actual)) {
                ProductiveBeesGenesis.LOGGER.error(
                        "Bee designer recipe {} differs after reload; expected {}, actual type {}: {}",
                        recipeId, expected, actualType, actual);
                throw new IllegalStateException("Recipe contents were overridden: " + recipeId);
            }
        }
        // The lifecycle state recorded for the loaded bee id must match the deleted state in the
        // project document.
        if (BeeDesignerLifecycle.deleted(ResourceLocation.parse(id)) != BeeDesignerLifecycle.deleted(result)) {
            throw new IllegalStateException("Bee lifecycle state was not activated: " + id);
        }
        // A disabled recipe is skipped when the project also lists it under `recipes`, since that
        // loop has already checked it.
        for (JsonElement retired : BeeDesignerDocument.array(result, "disabled_recipes")) {
            String retiredId = retired.getAsString();
            if (!result.getAsJsonObject("recipes").has(retiredId)
                    && server.getRecipeManager().byKey(ResourceLocation.parse(retiredId)).isPresent()) {
                throw new IllegalStateException("Retired recipe is still active: " + retiredId);
            }
        }
    }

    /**
     * Quarantines a non-export revision in the store before reporting. An export has nothing
     * installed, so it fails at once as not uncertain.
     */
    private void reject(BeeDesignerStore.Revision revision, boolean uncertainState,
                        Throwable cause, Consumer<String> failure) {
        if (revision.export()) {
            finishFailure(cause, false, failure);
            return;
        }
        phase = "quarantining";
        String safeMessage = BeeDesignerServer.safeMessage(cause);
        CompletableFuture.runAsync(() -> {
            try {
                BeeDesignerStore.reject(revision, uncertainState, safeMessage);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, io).whenComplete((ignored, rejectionError) -> onServer(() -> {
            // A failure to quarantine is attached to the original cause and forces the uncertain
            // state.
            if (rejectionError != null) cause.addSuppressed(rejectionError);
            finishFailure(cause, uncertainState || rejectionError != null, failure);
        }));
    }

    /**
     * The shared end of every failure path: it releases `busy`, sets `uncertain` from the argument
     * (so false also clears it), logs, and reports the reduced message.
     */
    private void finishFailure(Throwable cause, boolean uncertain, Consumer<String> failure) {
        busy = false;
        this.uncertain = uncertain;
        phase = uncertain ? "uncertain" : "rejected";
        message = BeeDesignerServer.safeMessage(cause);
        ProductiveBeesGenesis.LOGGER.error("Bee designer operation {} ended in {}", operation, phase, cause);
        failure.accept(message);
    }

    /**
     * The stop check is repeated inside the task because `stop` may run between scheduling and
     * execution. After a stop, pending callbacks never run, so no success or failure is reported.
     */
    private void onServer(Runnable task) {
        if (!stopped) server.execute(() -> { if (!stopped) task.run(); });
    }

    void stop() {
        stopped = true;
        // `shutdownNow` interrupts the running store task and drops queued ones; their
        // server-thread callbacks are then skipped by `onServer`.
        io.shutdownNow();
    }
}
