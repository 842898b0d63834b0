/*
 * Runs the server side of the bee designer. Each running server gets a State that holds one
 * Session per player, and handle checks every client request's session token, sequence and rate
 * before dispatching it by action name. Slow reads (sources, history, revisions, shared owners,
 * config saves) run on the publication's io executor through CompletableFuture. They hop back with
 * server.execute, so their callbacks change State and Session fields on the server thread, and the
 * shared busy flag and exportReads counter keep them from piling up. Applies, imports and
 * deletions go through BeeDesignerPublication, which reports progress as receipts looked up by
 * operation token and calls publicationChanged to rebroadcast status and resume queued detail
 * requests.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.init.ModItems;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subscribed to the event bus for the tick, login, logout and server-stopped handlers near the
 * end, which expire sessions, push name lists and tear per-server state down.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class BeeDesignerServer {
    /**
     * One State per running server, created lazily by open or saveFilterConfig and removed in
     * stop. Callbacks compare STATES.get(server) with the State they captured to tell whether that
     * state was torn down meanwhile.
     */
    private static final Map<MinecraftServer, State> STATES = new HashMap<>();
    /**
     * 30 min × 60 s × 1,000,000,000 ns gives 1,800,000,000,000 ns. A session whose last accepted
     * request is older than this is dropped by active and by tick.
     */
    private static final long SESSION_LIFETIME_NANOS = 30L * 60L * 1_000_000_000L;

    private BeeDesignerServer() {}

    /**
     * Publishing needs creative mode plus either permission level 2 or, on a non-dedicated
     * (integrated) server, being its singleplayer owner. Async callbacks call this again after
     * their work because mode or permissions can change while a read runs.
     */
    public static boolean canPublish(ServerPlayer player) {
        return player.isCreative() && (player.hasPermissions(2)
            || (!player.server.isDedicatedServer() && player.server.isSingleplayerOwner(player.getGameProfile())));
    }

    /**
     * A session stays usable only while the player is in creative and holds the designer item in
     * either hand. Both active and tick evict the session as soon as this returns false.
     */
    private static boolean holding(Player player) {
        return player.isCreative() && (player.getMainHandItem().is(ModItems.BEE_DESIGNER.get())
            || player.getOffhandItem().is(ModItems.BEE_DESIGNER.get()));
    }

    /**
     * A new Session with a fresh random token replaces any earlier one for this player, so
     * callbacks still bound to the old session fail the identity check in active and their replies
     * are dropped. The open reply uses sequence 0, which is below any request sequence the new
     * session can accept, since acceptance needs a sequence above lastSequence, which starts at 0.
     */
    public static void open(ServerPlayer player) {
        if (!holding(player)) return;
        State state = STATES.computeIfAbsent(player.server, State::new);
        Session session = new Session();
        state.sessions.put(player.getUUID(), session);
        JsonObject status = new JsonObject();
        status.addProperty("can_publish", canPublish(player));
        status.add("publication", status(state));
        send(player, session, 0L, "open", status);
    }

    /**
     * Entry point for every client request. A request is ignored without any reply unless the
     * sender is a ServerPlayer with an active session whose token matches and whose sequence is
     * strictly above the last accepted one. For example, after sequence 7 was accepted, a replayed
     * 7 or a late 5 is ignored. A RuntimeException from any handler below is turned into a reply
     * shaped for its action in the catch block.
     */
    public static void handle(Player raw, BeeDesignerProtocol.Request request) {
        if (!(raw instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player.server);
        Session session = state == null ? null : state.sessions.get(player.getUUID());
        // The call to active can also evict the session here, if the player disconnected, stopped
        // holding the item or let the session expire.
        if (session == null || !active(player, state, session)) return;
        if (!session.token.equals(request.session()) || request.sequence() <= session.lastSequence) return;
        long now = System.nanoTime();
        // Requests arriving less than 100 ms after the previous one are rejected.
        if (session.lastSequence > 0L && now - session.lastAccess < 100_000_000L) {
            result(player, session, request.sequence(), false, "designer.error.rate");
            return;
        }
        // The sequence and time are recorded before dispatch. A request that later throws
        // therefore still counts, cannot be replayed, and still refreshes the 30-minute idle
        // timer.
        session.lastSequence = request.sequence();
        session.lastAccess = now;
        // Declared outside the try so the error handler can read the client's token field when
        // parsing succeeded. It stays null when parse itself threw, and the handler then reports
        // an empty token.
        JsonObject document = null;
        try {
            document = BeeDesignerProtocol.parse(request.json());
            // Actions that start async work return right after scheduling it. Their replies come
            // later from the callbacks and carry this request's sequence, so the client can match
            // them to the request.
            switch (request.action()) {
                case "status" -> send(player, session, request.sequence(), "status", status(state));
                case "history" -> history(player, state, session, request.sequence(), document);
                case "revision", "revision_bee" -> revision(player, state, session, request.sequence(),
                    request.action(), document);
                case "reconcile" -> {
                    // Reconciling needs publish rights and no running designer read, and it is
                    // refused while the Myriad save outcome is unknown; the error key tells these
                    // refusals apart. The active-and-permitted supplier lets the publication
                    // recheck the session later. Both callbacks rebroadcast status, but only the
                    // failure callback also sends this player a result.
                    if (!canPublish(player) || state.busy || state.uncertain) {
                        throw new IllegalArgumentException(state.uncertain ? "designer.error.myriad_unknown"
                            : "designer.error.permission_or_busy");
                    }
                    state.publication.reconcile(() -> active(player, state, session) && canPublish(player),
                        reconciled -> publicationChanged(player.server, state), message -> {
                            publicationChanged(player.server, state);
                            result(player, session, request.sequence(), false, message);
                        });
                    // Status is broadcast right after reconcile is started, so every online
                    // session sees the publication's new phase before it finishes.
                    publicationChanged(player.server, state);
                }
                case "catalog" -> send(player, session, request.sequence(), "catalog",
                    BeeDesignerCatalog.bees(document));
                // The session's own materials snapshot is passed in, so the material page call
                // works with state that lives exactly as long as this session.
                case "materials" -> send(player, session, request.sequence(), "materials",
                    BeeDesignerCatalog.page(player.server, document, session.materials));
                case "bee_data" -> send(player, session, request.sequence(), "bee_data",
                    BeeDesignerReader.beeData(player.server, ResourceLocation.parse(document.get("id").getAsString())));
                case "detail" -> detail(player, state, session, request.sequence(), document);
                case "export_snapshot" -> exportSnapshot(player, state, session, request.sequence(), document);
                case "copy_id" -> copyId(player, session, request.sequence(), document);
                case "import_begin" -> importBegin(player, state, session, request.sequence(), document);
                case "import_entry" -> importEntry(player, state, session, request.sequence(), document);
                case "import_commit" -> importCommit(player, state, session, request.sequence(), document);
                case "import_status" -> operationStatus(player, state, session, request.sequence(), document, false);
                case "apply_status" -> operationStatus(player, state, session, request.sequence(), document, true);
                case "import_document" -> operationDocument(player, state, session, request.sequence(), document);
                // Cancelling drops the staged batch only when the supplied token equals the batch
                // token. A mismatched or missing token is ignored, and neither case sends a reply.
                case "import_cancel" -> {
                    if (session.importBatch != null && session.importBatch.token.toString()
                        .equals(BeeDesignerDocument.text(document, "token", ""))) {
                        session.importBatch = null;
                    }
                }
                case "delete_prepare" -> prepareDeletion(player, state, session, request.sequence(), document);
                case "delete_confirm" -> confirmDeletion(player, state, session, request.sequence(), document);
                case "check", "apply", "export" -> publish(player, state, session, request, document);
                case "myriad" -> send(player, session, request.sequence(), "myriad", BeeDesignerMyriad.snapshot());
                case "myriad_save" -> {
                    if (!canPublish(player) || state.busy || state.publication.blocked()) {
                        throw new IllegalArgumentException("designer.error.permission_or_busy");
                    }
                    saveMyriad(player, state, session, request.sequence(), document);
                }
                // Closing removes the mapping, so active fails for any callback still pending for
                // this session and its later replies are dropped.
                case "close" -> state.sessions.remove(player.getUUID());
                // The message has no designer. prefix, so safeMessage turns it into
                // designer.error.operation_detail|Unknown designer action for the result.
                default -> throw new IllegalArgumentException("Unknown designer action");
            }
        } catch (RuntimeException error) {
            // Every rejection is logged at debug level with the action and player. Failures whose
            // key starts with designer.error.recipe_read| are also logged as a warning.
            ProductiveBeesGenesis.LOGGER.debug("Bee designer request {} rejected for {}",
                request.action(), player.getUUID(), error);
            if (safeMessage(error).startsWith("designer.error.recipe_read|")) {
                ProductiveBeesGenesis.LOGGER.warn("Bee designer could not preserve recipe data for {}",
                    player.getUUID(), error);
            }
            // Failed import_ actions reply in the import protocol. For status, commit and
            // document, the publication may already have recorded an outcome, so the failure is
            // sent as import_state with phase unknown and uncertain true, and the client must ask
            // again. Failures of begin, entry and cancel are sent as definite rejections
            // (import_rejected).
            if (request.action().startsWith("import_")) {
                JsonObject payload = new JsonObject();
                payload.addProperty("token", document == null ? "" :
                    BeeDesignerDocument.text(document, "token", ""));
                payload.addProperty("message", safeMessage(error));
                boolean unknown = request.action().equals("import_status")
                    || request.action().equals("import_commit")
                    || request.action().equals("import_document");
                payload.addProperty("uncertain", unknown);
                payload.addProperty("phase", unknown ? "unknown" : "rejected");
                send(player, session, request.sequence(), unknown ? "import_state" : "import_rejected", payload);
            } else if (request.action().equals("apply_status")) {
                JsonObject payload = new JsonObject();
                payload.addProperty("token", document == null ? "" :
                    BeeDesignerDocument.text(document, "token", ""));
                payload.addProperty("phase", "unknown");
                payload.addProperty("uncertain", true);
                payload.addProperty("message", safeMessage(error));
                send(player, session, request.sequence(), "publication_state", payload);
            } else {
                result(player, session, request.sequence(), false, safeMessage(error));
            }
        }
    }

    /**
     * Proposes an unused id for copying a bee. Taken ids are the managed sources plus the egg
     * bees, and taken recipe ids come from the live recipe manager plus the recipes object of
     * every managed source; all of them are passed to BeeDesignerDocument.nextCopyId. The client's
     * _copy_attempt lets it skip candidates it already tried, and the attempt in the reply tells
     * it where to resume.
     */
    private static void copyId(ServerPlayer player, Session session, long sequence,
                               JsonObject document) {
        Set<String> reserved = new HashSet<>(BeeDesignerSources.managed.keySet());
        reserved.addAll(BeeDesignerEggs.bees());
        // _copy_attempt is removed from the document as it is read, so nextCopyId never sees it.
        // Accepted values are 0 to 4095.
        int fromAttempt = document.has("_copy_attempt") ? document.remove("_copy_attempt").getAsInt() : 0;
        if (fromAttempt < 0 || fromAttempt >= 4096) {
            throw new IllegalArgumentException("designer.error.copy_limit");
        }
        // Any reservation list the client sent is discarded; only the sets built here decide which
        // ids are taken.
        document.remove("_copy_reserved_ids");
        ResourceLocation source = ResourceLocation.parse(document.get("id").getAsString());
        // The source path must be 1 to 96 characters of lowercase letters, digits, underscores,
        // dots or hyphens.
        if (!source.getPath().matches("[a-z0-9_.-]{1,96}")) {
            throw new IllegalArgumentException("designer.error.id");
        }
        Set<String> recipes = new HashSet<>();
        player.server.getRecipeManager().getRecipes().forEach(recipe ->
            recipes.add(recipe.id().toString()));
        for (String managed : BeeDesignerSources.managed.values()) {
            recipes.addAll(JsonParser.parseString(managed).getAsJsonObject()
                .getAsJsonObject("recipes").keySet());
        }
        // The base is the namespace, the path cut to 80 characters, and a _copy suffix. For
        // example, mod:honey_bee gives mod:honey_bee_copy. A path longer than 80 characters is
        // truncated, so the base path is at most 85 characters long.
        String base = source.getNamespace() + ":" + source.getPath().substring(0, Math.min(80,
            source.getPath().length())) + "_copy";
        // Candidate k is the base itself for k = 0 and base_(k+1) after that. So _copy_attempt 3
        // reserves base, base_2 and base_3, and nextCopyId has to look beyond them.
        for (int copy = 0; copy < fromAttempt; copy++) {
            reserved.add(copy == 0 ? base : base + "_" + (copy + 1));
        }
        String identity = BeeDesignerDocument.nextCopyId(document, reserved, recipes);
        // This inverts the candidate numbering: the base gives 0 and base_N gives N-1, so
        // mod:honey_bee_copy_4 gives attempt 3. parseInt needs the returned id to be the base
        // itself or the base, an underscore and an integer.
        int attempt = identity.equals(base) ? 0 : Integer.parseInt(identity.substring(base.length() + 1)) - 1;
        // The same 4096 ceiling is applied to the result, so an id found beyond it is refused
        // instead of being returned.
        if (attempt >= 4096) {
            throw new IllegalArgumentException("designer.error.copy_limit");
        }
        JsonObject response = new JsonObject();
        response.addProperty("id", identity);
        response.addProperty("attempt", attempt);
        send(player, session, sequence, "copy_id", response);
    }

    /**
     * First step of deleting or restoring a bee. It reads the bee's current sources off-thread and
     * stores them as the session baseline together with a Confirmation. The client must answer
     * that Confirmation's review through delete_confirm before a deleting publish is accepted.
     */
    private static void prepareDeletion(ServerPlayer player, State state, Session session,
                                        long sequence, JsonObject document) {
        if (!canPublish(player) || state.busy || state.publication.blocked()) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        ResourceLocation id = ResourceLocation.parse(document.get("id").getAsString());
        // purging set to true asks to restore a deleted bee, which is allowed only while the bee
        // is deleted and not purged. Without it, the bee must not be deleted yet.
        boolean restore = document.has("purging") && document.get("purging").getAsBoolean();
        if (restore && (!BeeDesignerLifecycle.deleted(id) || BeeDesignerLifecycle.purged(id))) {
            throw new IllegalArgumentException("designer.error.recycle_not_restorable");
        }
        if (!restore && BeeDesignerLifecycle.deleted(id)) {
            throw new IllegalArgumentException("designer.error.already_deleted");
        }
        // The snapshot is taken on the server thread. Its generation is compared after the read to
        // catch sources that changed while the read ran.
        BeeDesignerReader.Snapshot snapshot = BeeDesignerReader.snapshot(player.server, id);
        String baseline = BeeDesignerSources.managed.get(id.toString());
        // busy is shared by the whole server state, so no other detail, history, revision or
        // deletion read can start until this callback clears it.
        state.busy = true;
        // The previous confirmation is dropped before the read starts, so an older review cannot
        // be confirmed while the new one is still loading.
        session.deletion = null;
        CompletableFuture.supplyAsync(() -> BeeDesignerReader.readSources(snapshot), state.io)
            .whenComplete((source, error) -> player.server.execute(() -> {
                state.busy = false;
                if (!active(player, state, session) || !canPublish(player)) return;
                // A generation change during the read is reported as designer.error.conflict. A
                // read failure is passed through safeMessage instead.
                if (error != null || snapshot.generation() != BeeDesignerSources.generation) {
                    result(player, session, sequence, false,
                        error == null ? "designer.error.conflict" : safeMessage(error));
                    return;
                }
                // For the Myriad creations type, the recipes-only marker is removed and the
                // baseline fingerprint recomputed, as detail does for lifecycle requests. The
                // stored baseline then matches the form a lifecycle edit of this bee will send.
                if (id.equals(PBConstants.MYRIADCREATIONS_TYPE)) {
                    source.remove("myriad_recipes_only");
                    source.addProperty("baseline", BeeDesignerDocument.fingerprint(source));
                }
                // original, managedSource, sourceVersion and deletion together form the baseline
                // that publishNew checks when the deletion or restoration is published.
                session.original = source.deepCopy();
                session.managedSource = baseline;
                session.sourceVersion = snapshot.generation();
                session.deletion = new BeeDesignerLifecycle.Confirmation(source,
                    snapshot.generation(), restore);
                send(player, session, sequence, "delete_review", session.deletion.review());
            }));
    }

    /**
     * Each call passes the client's answers to the Confirmation, and the updated review is resent
     * until it reports ready. Once ready, the source generation must still equal the one read in
     * prepareDeletion. The staged reply is stamped with wall-clock milliseconds and the player's
     * UUID.
     */
    private static void confirmDeletion(ServerPlayer player, State state, Session session,
                                        long sequence, JsonObject document) {
        if (!canPublish(player) || state.busy || state.publication.blocked() || session.deletion == null) {
            throw new IllegalArgumentException("designer.error.delete_confirmation");
        }
        session.deletion.confirm(document);
        if (!session.deletion.ready()) {
            send(player, session, sequence, "delete_review", session.deletion.review());
            return;
        }
        if (session.sourceVersion != BeeDesignerSources.generation) {
            throw new IllegalArgumentException("designer.error.conflict");
        }
        send(player, session, sequence, "delete_staged",
            session.deletion.stage(System.currentTimeMillis(), player.getUUID()));
    }

    /**
     * Reads one page of the store's history under the world root off-thread; page defaults to 0
     * and is passed to BeeDesignerStore.history as given. IOException is wrapped in
     * UncheckedIOException because a Supplier cannot throw checked exceptions. safeMessage later
     * walks from the CompletionException through that wrapper to the IOException to build the
     * reply.
     */
    private static void history(ServerPlayer player, State state, Session session, long sequence,
                                JsonObject document) {
        if (!canPublish(player) || state.busy) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        int page = document.has("page") ? document.get("page").getAsInt() : 0;
        var root = player.server.getWorldPath(LevelResource.ROOT);
        state.busy = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.history(root, page);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, state.io).whenComplete((response, error) -> player.server.execute(() -> {
            state.busy = false;
            if (!active(player, state, session) || !canPublish(player)) return;
            if (error != null) result(player, session, sequence, false, safeMessage(error));
            else send(player, session, sequence, "history", response);
        }));
    }

    /**
     * Serves a stored revision: revision_bee returns one bee's full source, while revision lists
     * the revision's bee ids with their names in pages of 16. Unlike history, it is also refused
     * while a publication is running.
     */
    private static void revision(ServerPlayer player, State state, Session session, long sequence,
                                 String action, JsonObject document) {
        if (!canPublish(player) || state.busy || state.publication.running()) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        // A missing revision field makes this line throw, and the failure is reported through the
        // catch in handle.
        var revision = document.get("revision").getAsString();
        var bee = BeeDesignerDocument.text(document, "id", "");
        int pageRequest = document.has("page") ? document.get("page").getAsInt() : 0;
        var root = player.server.getWorldPath(LevelResource.ROOT);
        state.busy = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                return BeeDesignerStore.readRevision(root, revision);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }, state.io).whenComplete((sources, error) -> player.server.execute(() -> {
            state.busy = false;
            if (!active(player, state, session) || !canPublish(player)) return;
            if (error != null) {
                result(player, session, sequence, false, safeMessage(error));
                return;
            }
            if (action.equals("revision_bee")) {
                // A bee id that is absent from the stored revision is reported as
                // designer.error.revision_bee rather than sending an empty document.
                if (!sources.containsKey(bee)) {
                    result(player, session, sequence, false, "designer.error.revision_bee");
                    return;
                }
                send(player, session, sequence, action,
                    JsonParser.parseString(sources.get(bee)).getAsJsonObject());
                return;
            }
            // Sorting the ids keeps page boundaries the same between requests.
            List<String> ids = sources.keySet().stream().sorted().toList();
            // Pages round up and are never fewer than 1, and the requested page is clamped into
            // range. For example, 33 ids give (33+15)/16 = 3 pages; a request for page 5 is
            // clamped to page 2, which skips 32 ids and returns 1 row. With 0 ids there is one
            // empty page.
            int pages = Math.max(1, (ids.size() + 15) / 16);
            int request = Math.max(0, Math.min(pageRequest, pages - 1));
            JsonObject payload = new JsonObject();
            payload.addProperty("revision", revision);
            payload.addProperty("page", request);
            payload.addProperty("pages", pages);
            JsonArray results = new JsonArray();
            ids.stream().skip(request * 16L).limit(16).forEach(id -> {
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.add("names", JsonParser.parseString(sources.get(id))
                    .getAsJsonObject().get("names"));
                results.add(row);
            });
            payload.add("entries", results);
            send(player, session, sequence, action, payload);
        }));
    }

    /**
     * Called by the publication whenever its state changes, and also after reconcile. It first
     * sends the merged status to every session whose player is online, using sequence 0 because
     * this status answers no request. Calls for a stopped or replaced State are ignored.
     */
    private static void publicationChanged(MinecraftServer server, State state) {
        if (state.stopped || STATES.get(server) != state) return;
        JsonObject status = status(state);
        var sessions = List.copyOf(state.sessions.entrySet());
        for (var entry : sessions) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) send(player, entry.getValue(), 0L, "status", status);
        }
        // While a publication is running, queued detail requests stay queued; they are failed or
        // resumed only after it stops.
        if (state.publication.running()) return;
        // When the publication ends up blocked, each queued detail is removed and answered with a
        // failure carrying the status message instead of being retried.
        if (state.publication.blocked()) {
            for (var entry : sessions) {
                Session session = entry.getValue();
                PendingDetail pending = session.pendingDetail;
                session.pendingDetail = null;
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (pending != null && player != null) {
                    result(player, session, pending.sequence(), false,
                        status.get("message").getAsString());
                }
            }
            return;
        }
        resumeDetails(server, state);
    }

    /**
     * Replays the detail requests that detail parked while the publication initialised or another
     * detail read ran. Each pending request is cleared before it is replayed, so a request that
     * parks again is stored fresh. Nothing runs while busy, blocked or stopped.
     */
    private static void resumeDetails(MinecraftServer server, State state) {
        if (state.busy || state.publication.blocked() || state.stopped) return;
        for (var entry : List.copyOf(state.sessions.entrySet())) {
            Session session = entry.getValue();
            PendingDetail pending = session.pendingDetail;
            if (pending == null) continue;
            session.pendingDetail = null;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !active(player, state, session)) continue;
            // A queued request can fail on replay, for example because its bee id no longer
            // parses. The failure goes back to its own player and does not stop the loop.
            try {
                detail(player, state, session, pending.sequence(), pending.query());
            } catch (RuntimeException error) {
                ProductiveBeesGenesis.LOGGER.debug(
                    "Queued bee designer detail rejected for {}",
                    player.getUUID(), error);
                result(player, session, pending.sequence(), false, safeMessage(error));
            }
            // detail sets busy when it starts a read, so the loop stops after the first replayed
            // request that actually started one. That read's completion calls resumeDetails again
            // for the rest. Requests answered without a read, such as a Myriad snapshot or a
            // rejection, let the loop continue.
            if (state.busy) return;
        }
    }

    /**
     * Starts from the publication's status and merges in the designer's own flags.
     */
    private static JsonObject status(State state) {
        JsonObject status = state.publication.status();
        // busy is true when either a designer read is running or the publication reports itself
        // busy.
        status.addProperty("busy", state.busy || status.get("busy").getAsBoolean());
        status.addProperty("detail_loading", state.detailLoading);
        // An unknown Myriad save outcome overrides the publication's own fields and marks the
        // designer not ready. Only a later successful saveMyriad clears it.
        if (state.uncertain) {
            status.addProperty("uncertain", true);
            status.addProperty("ready", false);
            status.addProperty("phase", "myriad_uncertain");
            status.addProperty("message", "designer.error.myriad_unknown");
        }
        return status;
    }

    /**
     * Saves the Myriad creations bee filter. It must run on the server thread and throws
     * IllegalStateException with designer.error.busy while a designer read or publication is
     * running. The completion consumer receives a message key once the write has finished.
     */
    public static void saveFilterConfig(MinecraftServer server, ModConfig.FilterMode mode,
                                        List<String> ids, Consumer<String> completion) {
        if (!server.isSameThread()) throw new IllegalStateException("Filter settings require the server thread");
        State state = STATES.computeIfAbsent(server, State::new);
        if (state.busy || state.stopped || state.publication.running()) {
            throw new IllegalStateException("designer.error.busy");
        }
        // The config values and filter cache change immediately on the server thread; only writing
        // the spec file is deferred. A failed write therefore leaves the new in-memory settings in
        // effect and reports designer.filter_save_unknown.
        ModConfig.SERVER.myriadCreationsFilteredBeeTypes.set(List.copyOf(ids));
        ModConfig.SERVER.myriadCreationsFilterMode.set(mode);
        MyriadCreationsEventHandler.invalidateFilterCache();
        state.busy = true;
        CompletableFuture.runAsync(ModConfig::saveGameplayServerSpec, state.io)
            .whenComplete((value, error) -> server.execute(() -> {
                state.busy = false;
                // A server that stopped meanwhile gets no completion message, though busy is still
                // cleared on the old State.
                if (state.stopped || STATES.get(server) != state) return;
                if (error != null) {
                    ProductiveBeesGenesis.LOGGER.error("Filter settings persistence needs inspection", error);
                    completion.accept("designer.filter_save_unknown");
                } else {
                    completion.accept("designer.filter_saved");
                }
            }));
    }

    /**
     * Validates the Myriad settings, then checks them against the server's resources before
     * anything is changed. The caller in handle has already required publish rights and an idle,
     * unblocked publication.
     */
    private static void saveMyriad(ServerPlayer player, State state, Session session,
                                   long sequence, JsonObject document) {
        var settings = BeeDesignerMyriad.validate(document);
        BeeDesignerMyriad.validateResources(settings, player.server);
        // Settings are applied in memory before the config is written and resources are reloaded,
        // so a failure afterwards leaves the applied values in place.
        BeeDesignerMyriad.apply(settings);
        state.busy = true;
        // The ids of the selected packs are collected on the server thread, and the reload uses
        // the same selection.
        List<String> selected = player.server.getPackRepository().getSelectedPacks().stream()
            .map(pack -> pack.getId())
            .toList();
        // reloadResources returns its own future; thenCompose waits for that reload to complete
        // instead of finishing as soon as it is scheduled.
        CompletableFuture.supplyAsync(() -> {
            ModConfig.saveGameplayServerSpec();
            return player.server.reloadResources(selected);
        }, state.io)
            .thenCompose(value -> value)
            .whenComplete((ignored, error) -> player.server.execute(() -> {
                state.busy = false;
                if (state.stopped) return;
                if (error != null) {
                    // A failure in either the save or the reload leaves the live state unknown.
                    // uncertain blocks reconcile and new publications and makes status show
                    // myriad_uncertain until a later save succeeds. The current snapshot is still
                    // sent so the client shows what is live.
                    state.uncertain = true;
                    ProductiveBeesGenesis.LOGGER.error("Myriad designer settings need inspection", error);
                    send(player, session, sequence, "myriad", BeeDesignerMyriad.snapshot());
                    result(player, session, sequence, false, safeMessage(error));
                    return;
                }
                state.uncertain = false;
                send(player, session, sequence, "myriad", BeeDesignerMyriad.snapshot());
                result(player, session, sequence, true, "designer.status.myriad_saved");
            }));
    }

    /**
     * Builds the common import reply from session.importBatch, which the caller must have checked
     * is non-null. It carries the token, the staged count, the expected count and the batch's
     * current request digest, plus the entry id when a staged document is given.
     */
    private static void importReceipt(ServerPlayer player, Session session, long sequence,
                                      String action, JsonObject document) {
        JsonObject reply = new JsonObject();
        reply.addProperty("token", session.importBatch.token.toString());
        reply.addProperty("count", session.importBatch.size());
        reply.addProperty("expected", session.importBatch.expected());
        reply.addProperty("request_digest", session.importBatch.requestDigest());
        if (document != null) reply.add("id", document.get("id"));
        send(player, session, sequence, action, reply);
    }

    /**
     * Stages one document of the session's import batch. Documents for bees that already exist
     * have their current sources read first, so the batch holds a baseline for them. A session may
     * run only one read at a time, and all sessions together at most 4.
     */
    private static void importEntry(ServerPlayer player, State state, Session session,
                                    long sequence, JsonObject wire) {
        if (!canPublish(player) || state.busy || state.publication.blocked()
            || session.exporting || state.exportReads >= 4
            || session.importBatch == null) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        BeeDesignerImportBatch batch = session.importBatch;
        // batch.check runs here and again in the callback, just before the entry is added.
        batch.check(wire);
        JsonObject document = wire.getAsJsonObject("document").deepCopy();
        // The reply is keyed by the document's own id, while sources are looked up under the id
        // returned by BeeDesignerIdentity.sourceId.
        String token = document.get("id").getAsString();
        ResourceLocation id = ResourceLocation.parse(BeeDesignerIdentity.sourceId(document));
        // A bee known neither to the loaded Productive Bees data nor to the native bee list has no
        // sources to read, so it is staged with a null source and acknowledged at once.
        if (BeeReloadListener.INSTANCE.getData(id) == null && !BeeDesignerNativeBees.contains(id)) {
            batch.add(document, null);
            importReceipt(player, session, sequence, "import_staged", batch.document(token));
            return;
        }
        BeeDesignerReader.Snapshot snapshot = BeeDesignerReader.snapshot(player.server, id);
        // exporting limits each session to one source read, and exportReads counts reads across
        // all sessions against the cap of 4. Both are undone on the server thread when the read
        // finishes.
        session.exporting = true;
        state.exportReads++;
        CompletableFuture.supplyAsync(() -> BeeDesignerReader.readSources(snapshot), state.io)
            .whenComplete((source, error) -> player.server.execute(() -> {
                session.exporting = false;
                state.exportReads--;
                // If the batch was cancelled or replaced (importBatch is no longer the same
                // object), the finished read is discarded without a reply.
                if (!active(player, state, session) || session.importBatch != batch) return;
                if (error != null) {
                    result(player, session, sequence, false, safeMessage(error));
                    return;
                }
                try {
                    batch.check(wire);
                    // For a recipes-only document, the read source is prepared with
                    // BeeDesignerMyriad.prepareRecipes before it is staged.
                    if (BeeDesignerMyriad.recipesOnly(document)) {
                        BeeDesignerMyriad.prepareRecipes(source);
                    }
                    batch.add(document, source);
                    importReceipt(player, session, sequence, "import_staged", batch.document(token));
                } catch (RuntimeException rejected) {
                    result(player, session, sequence, false, safeMessage(rejected));
                }
            }));
    }

    /**
     * Opens a new import batch for the client's token. A token matching the session's current
     * preparation gets a preparing receipt. A token the publication already knows gets its
     * recorded receipt, so a repeated begin reports the earlier outcome instead of creating a new
     * batch.
     */
    private static void importBegin(ServerPlayer player, State state, Session session,
                                    long sequence, JsonObject wire) {
        if (!canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        UUID token = UUID.fromString(wire.get("token").getAsString());
        if (preparingReceipt(player, session, sequence, token, "", false)) return;
        // The query runs through the publication and may answer later. The busy checks therefore
        // run inside the callback, against the state at that moment.
        state.publication.query(token, player.getUUID(), "",
            () -> active(player, state, session) && canPublish(player), receipt -> {
                if (receipt != null) {
                    operationReceipt(player, session, sequence, receipt, false);
                    return;
                }
                try {
                    if (state.busy || state.publication.blocked() || session.exporting) {
                        throw new IllegalArgumentException("designer.error.permission_or_busy");
                    }
                    session.importBatch = new BeeDesignerImportBatch(wire);
                    importReceipt(player, session, sequence, "import_ready", null);
                } catch (RuntimeException error) {
                    operationRejected(player, session, sequence, token, false, safeMessage(error));
                }
            }, message -> operationUnknown(player, session, sequence, token, false, message));
    }

    /**
     * Commits the staged batch as an import publication. The client's request_digest must match
     * the batch's current digest. Bees with shared owners have their baselines read off-thread
     * first, and the preparing fields stand in for the operation until the publication has
     * started.
     */
    private static void importCommit(ServerPlayer player, State state, Session session,
                                     long sequence, JsonObject wire) {
        if (!canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        UUID token = UUID.fromString(wire.get("token").getAsString());
        String fingerprint = BeeDesignerDocument.text(wire, "request_digest", "");
        // request_digest must be exactly 64 lowercase hexadecimal characters; anything else is
        // treated as a changed collection.
        if (!fingerprint.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        if (preparingReceipt(player, session, sequence, token, fingerprint, false)) return;
        state.publication.query(token, player.getUUID(), fingerprint,
            () -> active(player, state, session) && canPublish(player), receipt -> {
                if (receipt != null) {
                    operationReceipt(player, session, sequence, receipt, false);
                    return;
                }
                try {
                    // Preparation is checked again because this callback can run after another
                    // request for the same token began preparing.
                    if (preparingReceipt(player, session, sequence, token, fingerprint, false)) return;
                    if (state.busy || state.publication.blocked() || session.exporting
                        || state.exportReads >= 4
                        || session.importBatch == null) {
                        throw new IllegalArgumentException("designer.error.permission_or_busy");
                    }
                    BeeDesignerImportBatch batch = session.importBatch;
                    batch.check(wire);
                    // The commit is accepted only when the client's digest equals the batch's
                    // current digest. Entries staged after the client computed its digest
                    // therefore cause collection_changed.
                    if (!fingerprint.equals(batch.requestDigest())) {
                        throw new IllegalArgumentException("designer.error.collection_changed");
                    }
                    Map<String, BeeDesignerReader.Snapshot> owners = batch.sharedOwnerSnapshots(player.server);
                    // With no shared owners to read, the import is published immediately on this
                    // thread.
                    if (owners.isEmpty()) {
                        publishImport(player, state, session, sequence, wire, batch, fingerprint, Map.of());
                        return;
                    }
                    // While the shared owners are read, busy, exporting and exportReads keep other
                    // work off. The preparing fields make status, begin and commit calls for this
                    // token answer with a preparing receipt.
                    state.busy = true;
                    session.exporting = true;
                    state.exportReads++;
                    session.preparingToken = token;
                    session.preparingDigest = fingerprint;
                    session.preparingSingle = false;
                    session.preparingBees = batch.baselines().keySet();
                    CompletableFuture.supplyAsync(
                            () -> BeeDesignerIdentity.readSharedOwners(owners), state.io)
                        .whenComplete((baselines, readError) -> player.server.execute(() -> {
                            state.busy = false;
                            session.exporting = false;
                            state.exportReads--;
                            clearPreparing(session);
                            // If the session ended or the batch was replaced during the read, the
                            // operation is rebuilt from the batch's baselines and requested
                            // documents and passed to rejectPreparation instead of being
                            // published. rejectPreparation replies only if the session is still
                            // active.
                            if (!active(player, state, session) || session.importBatch != batch) {
                                Map<String, String> requested = new LinkedHashMap<>();
                                for (String id : batch.baselines().keySet()) {
                                    requested.put(id, batch.document(id).toString());
                                }
                                rejectPreparation(player, state, session, sequence, BeeDesignerOperation.create(
                                    token, player.getUUID(), fingerprint, "import",
                                    batch.baselines(), requested), false, readError);
                                return;
                            }
                            try {
                                if (readError != null) {
                                    throw new IllegalArgumentException(safeMessage(readError), readError);
                                }
                                publishImport(player, state, session, sequence, wire, batch,
                                    fingerprint, baselines);
                            } catch (RuntimeException rejected) {
                                // Once the publication is running, the failure may have come after
                                // work began, so the outcome is reported as unknown; before that
                                // it is a plain rejection.
                                if (state.publication.running()) {
                                    operationUnknown(player, session, sequence, token, false,
                                        safeMessage(rejected));
                                } else {
                                    operationRejected(player, session, sequence, token, false,
                                        safeMessage(rejected));
                                }
                            }
                        }));
                } catch (RuntimeException error) {
                    if (state.publication.running()) {
                        operationUnknown(player, session, sequence, token, false, safeMessage(error));
                    } else {
                        operationRejected(player, session, sequence, token, false, safeMessage(error));
                    }
                }
            }, message -> operationUnknown(player, session, sequence, token, false, message));
    }

    /**
     * Validates the batch against any shared baselines and compiles it into files. It then
     * describes the import as a BeeDesignerOperation and starts the publication. Both outcome
     * callbacks answer with a fresh import status query rather than a direct result.
     */
    private static void publishImport(ServerPlayer player, State state, Session session,
                                      long sequence, JsonObject wire, BeeDesignerImportBatch batch,
                                      String fingerprint, Map<String, JsonObject> sharedBaselines) {
        if (!canPublish(player) || state.publication.blocked() || session.importBatch != batch) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        batch.check(wire);
        // validate returns the staged definitions, which are compiled into the file map;
        // publishedDocuments then derives the stored documents from the compiled index.
        var staged = batch.validate(player.server, sharedBaselines);
        Map<String, String> files = BeeDesignerCompiler.files(staged);
        BeeDesignerOperation operation = BeeDesignerOperation.create(batch.token, player.getUUID(),
            fingerprint, "import", batch.baselines(), publishedDocuments(files));
        // The batch is cleared before start, so a second commit finds no batch even if start
        // throws.
        session.importBatch = null;
        state.publication.start(batch.first(), files, false, operation,
            () -> active(player, state, session) && canPublish(player),
            () -> batch.generation == BeeDesignerSources.generation, path -> {}, applied -> {
                if (active(player, state, session)) {
                    operationStatus(player, state, session, sequence, wire, false);
                }
                // A completed import changes the managed sources, so every online player receives
                // a fresh name list.
                player.server.getPlayerList().getPlayers().forEach(BeeDesignerServer::sendNames);
            }, message -> {
                if (active(player, state, session)) {
                    operationStatus(player, state, session, sequence, wire, false);
                }
            });
    }

    /**
     * Returns true and sends a preparing receipt when the token is the one whose shared owners are
     * being read. It returns false for any other token, and throws when the token matches but the
     * kind or digest does not.
     */
    private static boolean preparingReceipt(ServerPlayer player, Session session, long sequence,
                                            UUID token, String fingerprint, boolean apply) {
        if (!token.equals(session.preparingToken)) return false;
        // The condition parses as (a fingerprint is given and differs) or (the apply/import kind
        // differs). An empty fingerprint, as importBegin passes, skips the digest comparison. For
        // example, an import commit that arrives with the token of a preparing apply is refused
        // with collection_changed.
        if (!fingerprint.isEmpty() && !fingerprint.equals(session.preparingDigest)
            || apply != session.preparingSingle) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("token", token.toString());
        receipt.addProperty("request_digest", session.preparingDigest);
        receipt.addProperty("phase", "preparing");
        receipt.addProperty("kind", apply ? "apply" : "import");
        receipt.addProperty("message", "designer.status.applying");
        JsonObject fingerprints = new JsonObject();
        // The per-bee fingerprints are empty strings because the shared owners are still being
        // read.
        session.preparingBees.forEach(id -> fingerprints.addProperty(id, ""));
        receipt.add("fingerprints", fingerprints);
        operationReceipt(player, session, sequence, receipt, apply);
        return true;
    }

    /**
     * Hands an operation whose preparation was abandoned to the publication as rejected. The
     * receipt or unknown-outcome reply goes only to a still-active session.
     */
    private static void rejectPreparation(ServerPlayer player, State state, Session session,
                                          long sequence, BeeDesignerOperation operation, boolean apply,
                                          Throwable failure) {
        // No failure means the preparation was abandoned because the session ended, which is
        // reported as designer.error.designer_session.
        String message = failure == null ? "designer.error.designer_session" : safeMessage(failure);
        if (failure != null) {
            ProductiveBeesGenesis.LOGGER.warn(
                "Bee designer preparation {} for {} failed before cancellation",
                operation.token(), operation.owner(), failure);
        }
        state.publication.rejectPreparation(operation, message,
            receipt -> {
                if (active(player, state, session)) {
                    operationReceipt(player, session, sequence, receipt, apply);
                }
            }, reason -> {
                if (active(player, state, session)) {
                    operationUnknown(player, session, sequence, operation.token(), apply, reason);
                }
            });
    }

    /**
     * Nulling preparingToken is enough for preparingReceipt to stop matching, so preparingSingle
     * is left as it is.
     */
    private static void clearPreparing(Session session) {
        session.preparingToken = null;
        session.preparingDigest = "";
        session.preparingBees = Set.of();
    }

    /**
     * Turns the compiled bee_designer index into the id-to-document map stored with an operation.
     */
    private static Map<String, String> publishedDocuments(Map<String, String> files) {
        JsonObject index = JsonParser.parseString(files.get(
            "data/productivebeesgenesis/bee_designer/index.json")).getAsJsonObject();
        Map<String, String> result = new LinkedHashMap<>();
        for (var entry : index.entrySet()) {
            // Each copy gets a baseline fingerprint and goes through BeeDesignerProtocol.parse.
            // Its result is discarded, so the call matters only for what it throws. The map stores
            // the index entry's own text, without the added baseline.
            JsonObject document = entry.getValue().getAsJsonObject().deepCopy();
            document.addProperty("baseline", BeeDesignerDocument.fingerprint(document));
            BeeDesignerProtocol.parse(document.toString());
            result.put(entry.getKey(), entry.getValue().toString());
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap order does not carry over.
        return Map.copyOf(result);
    }

    /**
     * Reports the publication's receipt for a token, or the preparing receipt while its shared
     * owners are being read. apply selects the publication_state reply; otherwise import reply
     * names are used.
     */
    private static void operationStatus(ServerPlayer player, State state, Session session,
                                        long sequence, JsonObject document, boolean apply) {
        if (!canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        UUID token = UUID.fromString(document.get("token").getAsString());
        String fingerprint = BeeDesignerDocument.text(document, "request_digest", "");
        if (preparingReceipt(player, session, sequence, token, fingerprint, apply)) return;
        // A null receipt means the publication does not know the token, and it is reported as an
        // unknown operation.
        state.publication.query(token, player.getUUID(), fingerprint,
            () -> active(player, state, session) && canPublish(player),
            receipt -> operationReceipt(player, session, sequence,
                receipt == null ? BeeDesignerOperation.unknown(token) : receipt, apply),
            message -> operationUnknown(player, session, sequence, token, apply, message));
    }

    /**
     * Fetches one stored document of an operation from the publication, starting at offset, which
     * defaults to 0. The id is parsed and normalised through ResourceLocation first. A null
     * response is reported as unknown with designer.error.collection_changed.
     */
    private static void operationDocument(ServerPlayer player, State state, Session session,
                                          long sequence, JsonObject document) {
        if (!canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        UUID token = UUID.fromString(document.get("token").getAsString());
        String fingerprint = BeeDesignerDocument.text(document, "request_digest", "");
        String id = ResourceLocation.parse(document.get("id").getAsString()).toString();
        int offset = document.has("offset") ? document.get("offset").getAsInt() : 0;
        state.publication.document(token, player.getUUID(), fingerprint, id, offset,
            () -> active(player, state, session) && canPublish(player), response -> {
                if (response == null) {
                    operationUnknown(player, session, sequence, token, false,
                        "designer.error.collection_changed");
                } else send(player, session, sequence, "import_document", response);
            }, message -> operationUnknown(player, session, sequence, token, false, message));
    }

    /**
     * Normalises a receipt and picks the reply action. Apply receipts always go out as
     * publication_state. Import receipts map phase committed to import_applied, rejected to
     * import_rejected, and anything else, including a missing phase read as unknown, to
     * import_state.
     */
    private static void operationReceipt(ServerPlayer player, Session session, long sequence,
                                         JsonObject receipt, boolean apply) {
        JsonObject response = BeeDesignerOperation.receipt(receipt);
        String phase = BeeDesignerDocument.text(response, "phase", "unknown");
        String action = apply ? "publication_state" :
            phase.equals("committed") ? "import_applied" :
                phase.equals("rejected") ? "import_rejected" : "import_state";
        send(player, session, sequence, action, response);
    }

    /**
     * Builds a minimal rejected receipt with just the token, phase and message.
     */
    private static void operationRejected(ServerPlayer player, Session session, long sequence,
                                          UUID token, boolean apply, String message) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("token", token.toString());
        receipt.addProperty("phase", "rejected");
        receipt.addProperty("message", message);
        operationReceipt(player, session, sequence, receipt, apply);
    }

    /**
     * Builds the unknown receipt for the token and attaches the message explaining why the outcome
     * is unknown.
     */
    private static void operationUnknown(ServerPlayer player, Session session, long sequence,
                                         UUID token, boolean apply, String message) {
        JsonObject receipt = BeeDesignerOperation.unknown(token);
        receipt.addProperty("message", message);
        operationReceipt(player, session, sequence, receipt, apply);
    }

    /**
     * Reads a bee's full sources and sends them for export. Unlike detail, it needs no publish
     * right and does not set busy; it takes one of the 4 shared read slots instead.
     */
    private static void exportSnapshot(ServerPlayer player, State state, Session session,
                                       long sequence, JsonObject document) {
        if (state.busy || state.publication.blocked() || session.exporting
            || state.exportReads >= 4) {
            throw new IllegalArgumentException("designer.error.busy");
        }
        ResourceLocation id = ResourceLocation.parse(document.get("id").getAsString());
        // A client that sends a generation gets collection_changed if the sources changed since;
        // without the field the check is skipped.
        if (document.has("generation") && document.get("generation").getAsLong()
            != BeeDesignerSources.generation) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        BeeDesignerReader.Snapshot snapshot = BeeDesignerReader.snapshot(player.server, id);
        session.exporting = true;
        state.exportReads++;
        CompletableFuture.supplyAsync(() -> BeeDesignerReader.readSources(snapshot), state.io)
            .whenComplete((source, error) -> player.server.execute(() -> {
                session.exporting = false;
                state.exportReads--;
                if (!active(player, state, session)) return;
                if (error != null || snapshot.generation() != BeeDesignerSources.generation) {
                    result(player, session, sequence, false,
                        error == null ? "designer.error.conflict" : safeMessage(error));
                    return;
                }
                try {
                    // A Myriad creations bee that is not deleted has its source passed through
                    // BeeDesignerMyriad.prepareRecipes before export.
                    if (id.equals(PBConstants.MYRIADCREATIONS_TYPE) && !BeeDesignerLifecycle.deleted(id)) {
                        BeeDesignerMyriad.prepareRecipes(source);
                    }
                    // The snapshot is stamped with the generation it was read at.
                    source.addProperty("_editor_export_generation", snapshot.generation());
                    send(player, session, sequence, "export_snapshot", source);
                } catch (RuntimeException rejected) {
                    result(player, session, sequence, false, safeMessage(rejected));
                }
            }));
    }

    /**
     * Loads one bee's sources into the session as its editing baseline. The request is parked when
     * another detail read or the publication's start-up is in progress. It is refused while busy
     * or blocked. The Myriad creations type is answered from its settings unless a lifecycle or
     * recipes-only view is asked for.
     */
    private static void detail(ServerPlayer player, State state, Session session, long sequence,
                               JsonObject document) {
        ResourceLocation id = ResourceLocation.parse(document.get("id").getAsString());
        // The request is parked as the session's single pending detail, replacing any earlier one.
        // The client gets a status reply with detail_pending set to the id, and the parked request
        // is replayed by resumeDetails.
        if (state.publication.initializing() || state.detailLoading) {
            session.pendingDetail = new PendingDetail(sequence, document.deepCopy());
            JsonObject delayed = status(state);
            delayed.addProperty("detail_pending", id.toString());
            send(player, session, sequence, "status", delayed);
            return;
        }
        // When the publication reports uncertain, an IllegalStateException carries its message key
        // to the client; other busy states give designer.error.busy.
        if (state.busy || state.publication.blocked()) {
            JsonObject blocked = state.publication.status();
            if (blocked.get("uncertain").getAsBoolean()) {
                throw new IllegalStateException(blocked.get("message").getAsString());
            }
            throw new IllegalArgumentException("designer.error.busy");
        }
        // A Myriad creations bee that is not deleted and is not asked for as lifecycle or recipes
        // only is served without a read. With copy set, it returns the ordinary template, giving a
        // normal bee document; otherwise it returns the Myriad settings snapshot.
        if (id.equals(PBConstants.MYRIADCREATIONS_TYPE) && !BeeDesignerLifecycle.deleted(id)
            && (!document.has("lifecycle") || !document.get("lifecycle").getAsBoolean())
            && (!document.has("recipes_only") || !document.get("recipes_only").getAsBoolean())) {
            if (document.has("copy") && document.get("copy").getAsBoolean()) {
                send(player, session, sequence, "detail", BeeDesignerMyriad.ordinaryTemplate());
            } else {
                send(player, session, sequence, "myriad", BeeDesignerMyriad.snapshot());
            }
            return;
        }
        BeeDesignerReader.Snapshot snapshot = BeeDesignerReader.snapshot(player.server, id);
        String baseline = BeeDesignerSources.managed.get(id.toString());
        // busy blocks other reads, and detailLoading makes new detail requests wait in the queue
        // instead of being refused.
        state.busy = true;
        state.detailLoading = true;
        CompletableFuture.supplyAsync(() -> BeeDesignerReader.readSources(snapshot), state.io)
            .whenComplete((source, error) -> player.server.execute(() -> {
                state.busy = false;
                state.detailLoading = false;
                try {
                    if (!active(player, state, session)) return;
                    if (error != null || snapshot.generation() != BeeDesignerSources.generation) {
                        result(player, session, sequence, false,
                            error == null ? "designer.error.conflict" : safeMessage(error));
                        return;
                    }
                    // A recipes-only request prepares the source's recipes. A lifecycle request
                    // strips the recipes-only marker and recomputes the baseline, matching what
                    // prepareDeletion stores.
                    if (id.equals(PBConstants.MYRIADCREATIONS_TYPE)
                        && document.has("recipes_only") && document.get("recipes_only").getAsBoolean()) {
                        BeeDesignerMyriad.prepareRecipes(source);
                    } else if (id.equals(PBConstants.MYRIADCREATIONS_TYPE)
                        && document.has("lifecycle") && document.get("lifecycle").getAsBoolean()) {
                        source.remove("myriad_recipes_only");
                        source.addProperty("baseline", BeeDesignerDocument.fingerprint(source));
                    }
                    // The source is kept as a deep copy, so later edits to the sent object cannot
                    // change the baseline publishNew compares against.
                    session.original = source.deepCopy();
                    session.managedSource = baseline;
                    session.sourceVersion = snapshot.generation();
                    send(player, session, sequence, "detail", source);
                } catch (RuntimeException rejected) {
                    ProductiveBeesGenesis.LOGGER.warn(
                        "Bee designer detail could not be completed for {} at {}",
                        player.getUUID(), id, rejected);
                    result(player, session, sequence, false, safeMessage(rejected));
                } finally {
                    resumeDetails(player.server, state);
                }
            }));
    }

    /**
     * Entry point for check, apply and export. export picks or validates a pack name. check and
     * export go straight to publishNew without a token. apply first asks the publication whether
     * its token already has an operation and reports that receipt if so.
     */
    private static void publish(ServerPlayer player, State state, Session session,
                                BeeDesignerProtocol.Request request, JsonObject document) {
        // export_name is removed for every action, so it never reaches the fingerprint or the
        // compiled document.
        JsonElement chosenName = document.remove("export_name");
        String exportName = null;
        if (request.action().equals("export")) {
            // Without a chosen name, one is suggested from the bee id. A chosen name must be a
            // JSON string and is passed through BeeDesignerExportName.validate.
            if (chosenName == null) {
                exportName = BeeDesignerExportName.suggest(
                    List.of(document.get("id").getAsString()), "datapack");
            } else if (!chosenName.isJsonPrimitive() ||
                !chosenName.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("designer.error.export_name");
            } else {
                exportName = BeeDesignerExportName.validate(chosenName.getAsString());
            }
        }
        if (!request.action().equals("apply")) {
            publishNew(player, state, session, request, document, exportName, null, "");
            return;
        }
        if (!canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        // The client can send _publication_token to retry the same apply, and the field is removed
        // before fingerprinting. Without it, a random token is used, which no recorded operation
        // can match.
        UUID token = document.has("_publication_token")
            ? UUID.fromString(document.remove("_publication_token").getAsString())
            : UUID.randomUUID();
        JsonObject requestSource = new JsonObject();
        requestSource.add("document", document.deepCopy());
        // The fingerprint is taken over a wrapper object that holds a copy of the document under
        // document, after both fields were removed.
        String fingerprint = BeeDesignerDocument.fingerprint(requestSource);
        if (preparingReceipt(player, session, request.sequence(), token, fingerprint, true)) return;
        state.publication.query(token, player.getUUID(), fingerprint,
            () -> active(player, state, session) && canPublish(player), receipt -> {
                if (receipt != null) {
                    operationReceipt(player, session, request.sequence(), receipt, true);
                    return;
                }
                try {
                    publishNew(player, state, session, request, document, null, token, fingerprint);
                } catch (RuntimeException error) {
                    if (state.publication.running()) {
                        operationUnknown(player, session, request.sequence(), token,
                            true, safeMessage(error));
                    } else {
                        operationRejected(player, session, request.sequence(), token,
                            true, safeMessage(error));
                    }
                }
            }, message -> operationUnknown(player, session, request.sequence(), token, true, message));
    }

    /**
     * Validates a single-bee check, apply or export against the session's baseline and the live
     * data. It rejects id, display-key and recipe clashes, stale baselines and unconfirmed
     * deletions, and fills in the definition path and disabled recipes. Explicit identity
     * migrations first read their shared owners off-thread; everything else goes straight to
     * publishPrepared.
     */
    private static void publishNew(ServerPlayer player, State state, Session session,
                                   BeeDesignerProtocol.Request request, JsonObject document,
                                   String exportName, UUID publicationToken, String fingerprint) {
        // An apply can reach this line later from the query callback, so the preparing check is
        // repeated for its token.
        if (publicationToken != null && preparingReceipt(player, session, request.sequence(),
            publicationToken, fingerprint, true)) {
            return;
        }
        if (state.busy || state.uncertain || state.publication.blocked()
            || session.exporting || state.exportReads >= 4) {
            throw new IllegalArgumentException("designer.error.busy");
        }
        boolean check = request.action().equals("check");
        // Only check computes a digest of the document, returned with the diagnostics; apply
        // carries its own fingerprint and export has none.
        String requestDigest = check ? BeeDesignerDocument.fingerprint(document) : "";
        if (!check && !canPublish(player)) throw new IllegalArgumentException("designer.error.permission");
        String id = document.get("id").getAsString();
        ResourceLocation resource = ResourceLocation.parse(id);
        boolean explicitMigration = document.has("identity_migration");
        // migrationSource is the id whose baseline this document replaces, as decided by
        // BeeDesignerIdentity.prepareMigration from the session's original and the document.
        String migrationSource = BeeDesignerIdentity.prepareMigration(session.original, document);
        // An explicit identity migration may not target an id that Productive Bees already loads
        // or that is already managed.
        if (explicitMigration && (BeeReloadListener.INSTANCE.getData(resource) != null
            || BeeDesignerSources.managed.containsKey(id))) {
            throw new IllegalArgumentException("designer.error.exists");
        }
        // Every egg bee other than this id and its migration source must have a different
        // translation key; two ids with the same key from BeeDesignerDocument.translationKey are
        // refused.
        if (BeeDesignerEggs.bees().stream().anyMatch(other -> !other.equals(id)
            && !other.equals(migrationSource)
            && BeeDesignerDocument.translationKey(other)
            .equals(BeeDesignerDocument.translationKey(id)))) {
            throw new IllegalArgumentException(
                "Another bee already uses the PB display name key: " + resource.getPath());
        }
        // Native bees, and documents flagged as recipes only, must pass
        // BeeDesignerNativeBees.validate.
        if (BeeDesignerNativeBees.contains(resource) ||
            BeeDesignerNativeBees.recipesOnly(document)) {
            BeeDesignerNativeBees.validate(document);
        }
        // For the Myriad creations type this path accepts recipe edits on a recipes-only baseline,
        // checked against it. It also accepts a document that is deleted, or one whose original is
        // deleted. Any other edit is refused and sent to the Myriad settings.
        if (resource.equals(PBConstants.MYRIADCREATIONS_TYPE)) {
            if (session.original != null && BeeDesignerMyriad.recipesOnly(session.original)
                && !BeeDesignerLifecycle.deleted(document)) {
                BeeDesignerMyriad.validateRecipes(session.original, document);
            } else if (!BeeDesignerLifecycle.deleted(document)
                && (session.original == null || !BeeDesignerLifecycle.deleted(session.original))) {
                throw new IllegalArgumentException("Use Myriad settings for its config-owned attributes");
            }
        }
        // A missing baseline means the document is treated as a new bee.
        String baseline = BeeDesignerDocument.text(document, "baseline", "new");
        BeeDesignerLifecycle.validateTransition(session.original, document, session.deletion);
        // Moving a bee into the deleted state needs a Confirmation from delete_prepare and
        // delete_confirm that permits this exact document. Editing or restoring a bee that was
        // already deleted does not.
        if (BeeDesignerLifecycle.deleted(document)
            && (session.original == null || !BeeDesignerLifecycle.deleted(session.original))
            && (session.deletion == null || !session.deletion.permits(document))) {
            throw new IllegalArgumentException("designer.error.delete_confirmation");
        }
        // A new bee must not exist in Productive Bees' loaded data, in the native list, or among
        // managed sources. Its definition path is its own id, and any client-sent disabled recipes
        // are dropped.
        if (baseline.equals("new")) {
            if (BeeReloadListener.INSTANCE.getData(resource) != null
                || BeeDesignerNativeBees.contains(resource) || BeeDesignerSources.managed.containsKey(id)) {
                throw new IllegalArgumentException("designer.error.exists");
            }
            document.addProperty("definition_path", id);
            document.remove("disabled_recipes");
        } else {
            // An existing bee conflicts if the session has no original, or the original's id or
            // baseline differ. Because && binds tighter than ||, a changed generation alone is no
            // conflict. It conflicts only if, in addition, this bee's managed source changed, the
            // original was recipes only, or BeeDesignerReader.unchanged reports a change.
            JsonObject original = session.original;
            if (original == null || !migrationSource.equals(original.get("id").getAsString())
                || !baseline.equals(original.get("baseline").getAsString())
                || session.sourceVersion != BeeDesignerSources.generation
                && (!Objects.equals(session.managedSource, BeeDesignerSources.managed.get(migrationSource))
                || BeeDesignerMyriad.recipesOnly(original)
                || !BeeDesignerReader.unchanged(player.server, original))) {
                throw new IllegalArgumentException("designer.error.conflict");
            }
            // The check passed, so the session adopts the current generation as its baseline
            // version.
            session.sourceVersion = BeeDesignerSources.generation;
            if (!explicitMigration) {
                document.add("definition_path", original.get("definition_path"));
            }
            document.add("_editor_origin", original.get("_editor_origin").deepCopy());
            // Disabled recipes are the original's list plus every original recipe the document
            // dropped. For example, an original with recipes {a, b} and disabled [c], edited to
            // recipes {a}, yields [c, b].
            JsonArray disabled = original.has("disabled_recipes")
                ? original.getAsJsonArray("disabled_recipes").deepCopy() : new JsonArray();
            for (String oldRecipe : original.getAsJsonObject("recipes").keySet()) {
                if (!document.getAsJsonObject("recipes").has(oldRecipe)) disabled.add(oldRecipe);
            }
            document.add("disabled_recipes", disabled);
        }
        // Any recipe id already known to the server must belong to the original; for a new bee
        // every known id is refused.
        JsonObject originalRecipes = baseline.equals("new") ? new JsonObject()
            : session.original.getAsJsonObject("recipes");
        for (String recipeId : document.getAsJsonObject("recipes").keySet()) {
            if (player.server.getRecipeManager().byKey(ResourceLocation.parse(recipeId)).isPresent()
                && !originalRecipes.has(recipeId)) {
                throw new IllegalArgumentException("Recipe ID already belongs to other content: " + recipeId);
            }
        }
        Map<String, JsonObject> documents = Map.of(id, document);
        Map<String, JsonObject> originals = baseline.equals("new") ? Map.of()
            : Map.of(id, session.original);
        // Shared owners are looked up only for explicit migrations, so any other request publishes
        // immediately.
        Map<String, BeeDesignerReader.Snapshot> baselines = explicitMigration
            ? BeeDesignerIdentity.sharedOwnerSnapshots(player.server, documents, originals) : Map.of();
        if (baselines.isEmpty()) {
            publishPrepared(player, state, session, request, document, exportName, publicationToken,
                fingerprint, requestDigest, originals, Map.of());
            return;
        }
        // The generation is captured before the read, and a change by the time the read finishes
        // becomes designer.error.conflict.
        long sourceVersion = BeeDesignerSources.generation;
        state.busy = true;
        session.exporting = true;
        state.exportReads++;
        session.preparingToken = publicationToken;
        session.preparingDigest = fingerprint;
        session.preparingSingle = true;
        session.preparingBees = Set.of(id);
        CompletableFuture.supplyAsync(() -> BeeDesignerIdentity.readSharedOwners(baselines), state.io)
            .whenComplete((loaded, error) -> player.server.execute(() -> {
                state.busy = false;
                session.exporting = false;
                state.exportReads--;
                clearPreparing(session);
                // When the session ended during the read, only an apply, which carries a token, is
                // rejected through the publication; check and export just stop.
                if (!active(player, state, session)) {
                    if (publicationToken != null) {
                        BeeDesignerOperation interrupted = BeeDesignerOperation.create(
                            publicationToken, player.getUUID(), fingerprint, "apply",
                            Map.of(id, baseline), Map.of(id, document.toString()));
                        rejectPreparation(player, state, session, request.sequence(), interrupted, true, error);
                    }
                    return;
                }
                try {
                    if (error != null || sourceVersion != BeeDesignerSources.generation) {
                        throw new IllegalArgumentException(
                            error == null ? "designer.error.conflict" : safeMessage(error), error);
                    }
                    publishPrepared(player, state, session, request, document, exportName,
                        publicationToken, fingerprint, requestDigest, originals, loaded);
                } catch (RuntimeException rejected) {
                    // check and export have no token, so their failures come back as a plain
                    // result.
                    if (publicationToken == null) {
                        result(player, session, request.sequence(), false, safeMessage(rejected));
                    } else if (state.publication.running()) {
                        operationUnknown(player, session, request.sequence(), publicationToken,
                            true, safeMessage(rejected));
                    } else {
                        operationRejected(player, session, request.sequence(), publicationToken,
                            true, safeMessage(rejected));
                    }
                }
            }));
    }

    /**
     * Final step: coordinates identity migration, then either returns diagnostics for check or
     * compiles the files and starts the publication for apply or export. The callbacks update the
     * session baseline on success and broadcast new names.
     */
    private static void publishPrepared(ServerPlayer player, State state, Session session,
                                        BeeDesignerProtocol.Request request, JsonObject document,
                                        String exportName, UUID publicationToken,
                                        String fingerprint, String requestDigest,
                                        Map<String, JsonObject> originals,
                                        Map<String, JsonObject> sharedBaselines) {
        boolean check = request.action().equals("check");
        boolean export = request.action().equals("export");
        if (!check && !canPublish(player) || state.publication.blocked()) {
            throw new IllegalArgumentException("designer.error.permission_or_busy");
        }
        String id = document.get("id").getAsString();
        JsonObject expected = originals.get(id);
        // originals holds the session's original as it was when publishNew ran; comparing by
        // identity catches a detail load that replaced it during the shared-owner read.
        if (expected != null && expected != session.original) {
            throw new IllegalArgumentException("designer.error.conflict");
        }
        String baseline = BeeDesignerDocument.text(document, "baseline", "new");
        Map<String, String> definitions = BeeDesignerIdentity.coordinateMigration(player.server,
            Map.of(id, document), originals, sharedBaselines);
        // check returns after diagnostics and compiles nothing, though the migration coordination
        // above has already run.
        if (check) {
            JsonObject diagnostics = BeeDesignerDiagnostics.check(document, player.server);
            diagnostics.addProperty("fingerprint", requestDigest);
            send(player, session, request.sequence(), "diagnostics", diagnostics);
            return;
        }
        BeeDesignerCompiler.validate(document, player.server);
        Map<String, String> files = BeeDesignerCompiler.files(definitions);
        long sourceVersion = BeeDesignerSources.generation;
        // The immediate success result only means work has started; the outcome follows as
        // exported, applied, or a failure result.
        result(player, session, request.sequence(), true,
            export ? "designer.status.exporting" : "designer.status.applying");
        // Exports carry no operation, so they are not visible to token queries.
        BeeDesignerOperation operation = export ? null : BeeDesignerOperation.create(
            publicationToken, player.getUUID(), fingerprint, "apply",
            Map.of(id, baseline), publishedDocuments(files));
        state.publication.start(document, files, export, exportName, operation,
            () -> active(player, state, session) && canPublish(player),
            () -> sourceVersion == BeeDesignerSources.generation,
            root -> {
                JsonObject response = new JsonObject();
                response.addProperty("path", root.toString());
                // names_path drops the last four characters of the file name and appends
                // -names.zip, so pack.zip gives pack-names.zip next to it.
                String fileName = root.getFileName().toString();
                response.addProperty("names_path", root.resolveSibling(
                    fileName.substring(0, fileName.length() - 4) + "-names.zip").toString());
                send(player, session, request.sequence(), "exported", response);
            }, published -> {
                // The published document gets a fresh baseline fingerprint. An active session
                // adopts it as its new original and clears its deletion confirmation, so the next
                // edit compares against what was just published.
                published.addProperty("baseline", BeeDesignerDocument.fingerprint(published));
                if (active(player, state, session)) {
                    session.original = published.deepCopy();
                    session.managedSource = BeeDesignerSources.managed.get(id);
                    session.sourceVersion = BeeDesignerSources.generation;
                    session.deletion = null;
                    send(player, session, request.sequence(), "applied", published);
                }
                player.server.getPlayerList().getPlayers().forEach(BeeDesignerServer::sendNames);
            }, error -> {
                if (active(player, state, session)) {
                    result(player, session, request.sequence(), false, error);
                    // After a failed apply, the client also gets the operation's receipt, whose
                    // phase shows whether anything was committed.
                    if (!export) {
                        JsonObject status = new JsonObject();
                        status.addProperty("token", publicationToken.toString());
                        operationStatus(player, state, session, request.sequence(), status, true);
                    }
                }
            });
        // An apply immediately sends its operation receipt, so the client knows the token's phase
        // while the publication runs.
        if (!export) {
            JsonObject status = new JsonObject();
            status.addProperty("token", publicationToken.toString());
            operationStatus(player, state, session, request.sequence(), status, true);
        }
    }

    /**
     * A session is active only while its State is live and it is still the player's mapped
     * session. Otherwise the player must be connected, in creative holding the item, and accepted
     * a request within the last 30 minutes. Failures of the second kind remove the mapping, but
     * only if it still points to this session.
     */
    private static boolean active(ServerPlayer player, State state, Session session) {
        if (state.stopped || state.sessions.get(player.getUUID()) != session) return false;
        if (player.hasDisconnected() || !holding(player)
            || System.nanoTime() - session.lastAccess > SESSION_LIFETIME_NANOS) {
            state.sessions.remove(player.getUUID(), session);
            return false;
        }
        return true;
    }

    /**
     * Pushes the names of every managed bee in three stages: names_reset with the count, one names
     * packet per source with its deleted flag, then names_complete. A random token and the current
     * generation in the sequence field let the client group the packets. It bypasses send, so it
     * works without a designer session, as on login.
     */
    public static void sendNames(ServerPlayer player) {
        UUID session = UUID.randomUUID();
        long generation = BeeDesignerSources.generation;
        JsonObject empty = new JsonObject();
        empty.addProperty("count", BeeDesignerSources.managed.size());
        PacketDistributor.sendToPlayer(player, new BeeDesignerProtocol.Response(
            session, generation, "names_reset", empty.toString()));
        for (String source : BeeDesignerSources.managed.values()) {
            JsonObject definition = JsonParser.parseString(source).getAsJsonObject();
            JsonObject payload = new JsonObject();
            payload.addProperty("id", definition.get("id").getAsString());
            payload.add("names", definition.get("names"));
            payload.addProperty("deleted", BeeDesignerLifecycle.deleted(definition));
            PacketDistributor.sendToPlayer(player, new BeeDesignerProtocol.Response(
                session, generation, "names", payload.toString()));
        }
        PacketDistributor.sendToPlayer(player, new BeeDesignerProtocol.Response(
            session, generation, "names_complete", empty.toString()));
    }

    /**
     * Wraps a success flag and message key in a result reply for the given sequence.
     */
    private static void result(ServerPlayer player, Session session, long sequence, boolean success,
                               String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("success", success);
        payload.addProperty("message", message);
        send(player, session, sequence, "result", payload);
    }

    /**
     * Every designer reply passes through here. Replies for a server without state or for an
     * inactive session are dropped, and the JSON size is checked by BeeDesignerProtocol.checkSize
     * before the packet is built.
     */
    private static void send(ServerPlayer player, Session session, long sequence, String action,
                             JsonObject payload) {
        State state = STATES.get(player.server);
        if (state == null || !active(player, state, session)) return;
        String json = payload.toString();
        BeeDesignerProtocol.checkSize(json);
        PacketDistributor.sendToPlayer(player, new BeeDesignerProtocol.Response(
            session.token, sequence, action, json));
    }

    /**
     * Finds the first message in the cause chain that starts with designer. and returns it capped
     * at 400 characters. Otherwise it uses the last error reached, its message or its class simple
     * name, capped at 350 and prefixed with designer.error.operation_detail|. For example, a
     * CompletionException wrapping an IOException with message disk full yields
     * designer.error.operation_detail|disk full. The seen set stops the walk on a cyclic cause
     * chain.
     */
    public static String safeMessage(Throwable root) {
        Throwable error = root;
        Set<Throwable> seen = new HashSet<>();
        while (seen.add(error)) {
            if (error.getMessage() != null && error.getMessage().startsWith("designer.")) {
                String key = error.getMessage();
                return key.length() <= 400 ? key : key.substring(0, 400);
            }
            if (error.getCause() == null) break;
            error = error.getCause();
        }
        String raw = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        if (raw.length() > 350) {
            raw = raw.substring(0, 350);
        }
        return "designer.error.operation_detail|" + raw;
    }

    /**
     * Sweeps sessions after each server tick, removing those whose player is gone or disconnected,
     * no longer holds the item, or has been idle past the lifetime. The sweep uses the same rules
     * as active.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        State state = STATES.get(server);
        if (state == null || state.sessions.isEmpty()) return;
        long now = System.nanoTime();
        state.sessions.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            return player == null || player.hasDisconnected() || !holding(player)
                || now - entry.getValue().lastAccess > SESSION_LIFETIME_NANOS;
        });
    }

    /**
     * Each joining player receives the full name list, whether or not they ever open the designer.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendNames(player);
    }

    /**
     * Logging out drops the player's session, so callbacks still pending for it no longer reply.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.get(player.server);
            if (state != null) state.sessions.remove(player.getUUID());
        }
    }

    /**
     * Clears the per-server caches, marks the State stopped so callbacks still in flight do
     * nothing, and stops the publication. It then empties the static BeeDesignerSources maps, so
     * no data carries over into the next server.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        BeeDesignerRecipeIndex.clear(event.getServer());
        BeeDesignerFilterCatalog.clear(event.getServer());
        BeeDesignerReader.clear();
        State state = STATES.remove(event.getServer());
        if (state != null) {
            state.stopped = true;
            state.sessions.clear();
            state.publication.stop();
        }
        BeeDesignerSources.definitions = Map.of();
        BeeDesignerSources.managed = Map.of();
        BeeDesignerSources.sourcePacks = Map.of();
        BeeDesignerSources.deleted = Set.of();
    }

    /**
     * Per-server designer state, touched from the server thread. busy allows one designer read at
     * a time, detailLoading makes detail requests wait instead of failing, uncertain records an
     * unknown Myriad save outcome, and exportReads counts running source reads against the cap of
     * 4.
     */
    private static final class State {
        private final Map<UUID, Session> sessions = new HashMap<>();
        private final BeeDesignerPublication publication;
        private final ExecutorService io;
        private boolean busy;
        private boolean detailLoading;
        private boolean uncertain;
        private boolean stopped;
        private int exportReads;

        private State(MinecraftServer server) {
            // The publication reports its changes through publicationChanged. Designer reads share
            // its io executor.
            publication = new BeeDesignerPublication(server, () -> publicationChanged(server, this));
            io = publication.io;
        }
    }

    /**
     * A detail request parked while another read or the publication's start-up runs, kept with the
     * sequence it must answer.
     */
    private record PendingDetail(long sequence, JsonObject query) {}

    /**
     * Per-player designer session: the token checked on every request, the sequence and time of
     * the last accepted request, the baseline of the bee being edited, any staged import or
     * deletion, and the preparing fields used while shared owners are read.
     */
    private static final class Session {
        private final UUID token = UUID.randomUUID();
        private final BeeDesignerCatalog.Snapshot materials = new BeeDesignerCatalog.Snapshot();
        private long lastSequence;
        private long lastAccess = System.nanoTime();
        /**
         * The source generation the baseline was read at, compared with
         * BeeDesignerSources.generation to detect changes.
         */
        private long sourceVersion;
        /**
         * The baseline document from the last detail, deletion read or successful apply, which
         * publishNew compares edits against.
         */
        private JsonObject original;
        /**
         * The managed source text seen when the baseline was read; publishNew compares it with the
         * current text after a generation change.
         */
        private String managedSource;
        private boolean exporting;
        private BeeDesignerImportBatch importBatch;
        private BeeDesignerLifecycle.Confirmation deletion;
        private UUID preparingToken;
        private String preparingDigest = "";
        private boolean preparingSingle;
        private Set<String> preparingBees = Set.of();
        private PendingDetail pendingDetail;
    }
}
