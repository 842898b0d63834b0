/*
 * A client screen that turns a map of bee JSON documents into a migration plan and either writes
 * it into local project files or sends it to the server as a token-keyed transaction. The
 * transaction runs as import_begin, then one import_entry per document in id order, then
 * import_commit. After commit, each committed document is downloaded in chunks and checked, and
 * only then written locally. A static map of pending publications, scoped by server and player
 * through connected(), lets the editor screen offer query rows after this screen has closed. Each
 * request id is matched in receive(), tick() enforces a 30 second timeout, and fail() resets the
 * transfer state.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMigration;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Imports project files and applies bundles to the server.
 *
 * <p>The request digest returned while staging is echoed in every later
 * request. A mismatched digest, duplicate staged entries or wrong counts abort
 * the transfer. After commit, a lost result is not retried: the player must
 * query the current result.
 */
final class DesignerBatchImportScreen extends DesignerFormScreen {

    /** Pending publications by token; each is bound to the server and player that started it. */
    private static final Map<UUID, PendingPublication> PUBLICATIONS = new LinkedHashMap<>();

    /**
     * Set only by connected(); every static lookup compares records against it with equals, so
     * records made under another server or player stay in the map but are not shown or matched.
     */
    private static PublicationOwner publicationOwner;

    /** Last completed remote apply, kept after its screen closes. */
    private static RecentPublication recentOnlinePublication;

    /**
     * Supplies canPublish, isPublishing, changeDocument, leaveTo and editIdentity, which gate and
     * wrap each write.
     */
    private final BeeDesignerScreen editor;

    /**
     * Screen restored by onClose; it is also stored in the inherited editorParent.
     */
    private final DesignerFormScreen parent;
    /**
     * Keyed by source id, the same keys as plan.identities(); init looks up each row's source text
     * here.
     */
    private final Map<String, String> sources;
    /**
     * True when existing drafts are applied to the world: identities map one-for-one, there is no
     * policy selector, and the save step is skipped.
     */
    private final boolean drafts;

    /**
     * Turned into a BeeDesignerMigration.Policy by uppercasing, e.g. "skip_conflicts" becomes
     * SKIP_CONFLICTS; changing it clears the plan so init plans again.
     */
    private String policy = "copy_conflicts";
    /**
     * Null means init must call prepare() again; a failed prepare also leaves it null, which
     * disables the primary button.
     */
    private BeeDesignerMigration.Plan plan;
    private boolean writing;
    private boolean saved;

    /*
     * The transfer is split into upload, commit, and local write. A lost response after commit
     * means the server may already have applied the bundle, so the screen records that uncertainty
     * and only offers a query of the final state.
     */
    private final Map<String, String> staged = new LinkedHashMap<>();
    /**
     * Planned entries, sorted by target id, that are not yet uploaded; one is removed for each
     * import_ready or import_staged response.
     */
    private ArrayDeque<Map.Entry<String, String>> pending;
    /**
     * Null until apply() or a query screen sets it; message() puts it in every request.
     */
    private UUID token;
    /**
     * Id of the single outstanding request, or -1 when none, in which case receive() ignores every
     * response.
     */
    private long request = -1L;
    /**
     * Time the last request was sent, used by tick() for the 30 second timeout.
     */
    private long requestedAt;
    /**
     * True from sending import_commit until a commit result or a failure; while set, the screen
     * cannot be closed and fail() marks the outcome uncertain.
     */
    private boolean committing;
    private boolean applied;
    /**
     * True when the server may have applied the bundle but the local write has not finished; the
     * primary button then queries instead of applying.
     */
    private boolean uncertain;
    private boolean transferring;
    /**
     * Connection captured when a transfer or query starts; tick() compares it by identity.
     */
    private Object connection;
    /**
     * Empty until the first import_staged response sets it; message() echoes it only when
     * non-empty.
     */
    private String requestDigest = "";
    /**
     * Selects apply_status rather than import_status in queryResult().
     */
    private boolean singlePublication;
    /**
     * Set by the query rows from addPending so the first init sends a query once.
     */
    private boolean queryOnOpen;
    private boolean applyAfterExport;
    private Path exportedPath;
    /**
     * Verified documents from the post-commit download, keyed by id; only these are written
     * locally.
     */
    private final Map<String, String> completed = new LinkedHashMap<>();
    /**
     * Ids still to download, sorted; downloadingId, Fingerprint, Total and Text hold the document
     * currently being received.
     */
    private ArrayDeque<String> downloading;
    private String downloadingId;
    private String downloadingFingerprint = "";
    private int downloadingTotal;
    private final StringBuilder downloadingText = new StringBuilder();

    DesignerBatchImportScreen(BeeDesignerScreen editor, DesignerFormScreen parent, Map<String, String> sources) {
        // Defaults to a project import with the policy selector and a save step.
        this(editor, parent, sources, false);
    }

    DesignerBatchImportScreen(
            BeeDesignerScreen editor,
            DesignerFormScreen parent,
            Map<String, String> sources,
            boolean drafts) {
        // Title key depends on drafts mode.
        super(tr(drafts ? "batch_apply_world" : "batch_import"));
        this.editor = editor;
        this.parent = parent;
        editorParent = parent;
        // Map.copyOf gives an unmodifiable snapshot and throws on null keys or values.
        this.sources = Map.copyOf(sources);
        this.drafts = drafts;
        // Drafts already exist locally, so they start as saved and go straight to apply.
        saved = drafts;
    }

    /**
     * Shows the exported path and starts the apply on the next tick.
     */
    void continueAfterExport(Path path) {
        exportedPath = path;
        // Deferred so apply() runs from tick() after this screen is set up, not inside the caller.
        applyAfterExport = true;
    }

    /**
     * Binds pending publications to the current server and player.
     */
    static void connected() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        // The key is "remote:" plus the server address for a remote game, or "local:" plus the
        // absolute, normalized world folder for singleplayer, so two local worlds do not share
        // pending records.
        String owner = server == null
                ? "remote:" + minecraft.getCurrentServer().ip
                : "local:" + server.getWorldPath(LevelResource.ROOT)
                        .toAbsolutePath()
                        .normalize();
        // The player's UUID is part of the key, so a second account on the same server sees none
        // of these records.
        publicationOwner = new PublicationOwner(owner, minecraft.player.getUUID());
    }

    /**
     * Rejects a new publication when the current owner already has 16 pending
     * or one that touches any of the same identifiers.
     */
    static void requirePublicationCapacity(Set<String> identifiers) {
        // Only the current owner's records count toward the limit.
        List<PendingPublication> pending = PUBLICATIONS.values().stream()
                .filter(publication -> publication.owner().equals(publicationOwner))
                .toList();
        // Overlap is checked on target ids (plan.documents keys), e.g. a pending record holding
        // "a" rejects a new set {"a","b"}; the 17th pending record is refused even with no
        // overlap.
        if (pending.size() >= 16 || pending.stream().anyMatch(publication -> publication.plan()
                .documents().keySet().stream().anyMatch(identifiers::contains))) {
            throw new IllegalStateException("designer.batch_import_pending");
        }
    }

    /**
     * Records a pending single-document publication.
     */
    static void rememberPublication(UUID token, JsonObject document) {
        // The document must carry a string "id"; a missing member throws.
        String id = document.get("id").getAsString();
        Map<String, String> sources = Map.of(id, document.toString());
        // A one-document plan that maps the id to itself and skips nothing.
        BeeDesignerMigration.Plan plan = new BeeDesignerMigration.Plan(
                sources,
                Map.of(id, id),
                List.of());
        // Stored as drafts and single with an empty digest, so queryResult() later sends
        // apply_status and recordPublicationState() may fill in the digest.
        PUBLICATIONS.put(token, new PendingPublication(
                token,
                publicationOwner,
                sources,
                plan,
                true,
                true,
                ""));
    }

    /**
     * Drops the pending record and keeps it as the recent publication.
     */
    static void completePublication(UUID token) {
        // The record is removed under any owner, but it becomes the recent publication only when
        // it belongs to the current owner.
        PendingPublication publication = PUBLICATIONS.remove(token);
        if (publication != null && publication.owner().equals(publicationOwner)) {
            recentOnlinePublication = new RecentPublication(
                    publication.owner(),
                    token,
                    publication.plan().documents().keySet().stream()
                            .sorted()
                            .toList(),
                    publication.single(),
                    publication.requestDigest());
            // Rebuilding an open editor makes addPending show the new recent application row.
            if (Minecraft.getInstance().screen instanceof BeeDesignerScreen editorScreen) {
                editorScreen.rebuild();
            }
        }
    }

    /** Whether the publication belongs to the current server and player. */
    static boolean currentOwner(RecentPublication publication) {
        return publication.owner().equals(publicationOwner);
    }

    /**
     * Updates a pending publication's digest from a server status; a rejected
     * publication is dropped and a conflicting digest is ignored.
     */
    static void recordPublicationState(JsonObject result) {
        // Tokens are compared as strings, and only among the current owner's records.
        String requested = BeeDesignerDocument.text(result, "token", "");
        PendingPublication pending = PUBLICATIONS.values().stream()
                .filter(publication -> publication.owner().equals(publicationOwner)
                        && publication.token().toString().equals(requested))
                .findFirst()
                .orElse(null);
        if (pending == null) {
            return;
        }
        // A rejected publication has nothing left to query, so its row disappears.
        if (BeeDesignerDocument.text(result, "phase", "").equals("rejected")) {
            PUBLICATIONS.remove(pending.token());
            return;
        }
        // Falls back to the stored digest, so a status without one leaves the record unchanged.
        String digest = BeeDesignerDocument.text(result, "request_digest", pending.requestDigest());
        // An empty stored digest accepts the first value reported, e.g. "" then "d1" stores "d1";
        // a stored "d1" against a reported "d2" keeps the old record.
        if (!pending.requestDigest().isEmpty() && !pending.requestDigest().equals(digest)) {
            return;
        }
        // Records are immutable, so the updated digest needs a replacement entry under the same
        // token.
        PUBLICATIONS.put(pending.token(), new PendingPublication(
                pending.token(),
                pending.owner(),
                pending.sources(),
                pending.plan(),
                pending.drafts(),
                pending.single(),
                digest));
    }

    /**
     * Adds the recent application row and a query row for each pending
     * publication of the current owner.
     */
    static void addPending(BeeDesignerScreen screen) {
        // Read once so the button callback keeps this publication even if the static field changes
        // later.
        RecentPublication recent = recentOnlinePublication;
        if (recent != null && currentOwner(recent)) {
            screen.anchor("recent_application");
            // The button is enabled only while the editor can publish.
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> screen.button(
                    x, y, w, tr("recent_application"),
                    () -> Minecraft.getInstance().setScreen(
                            new DesignerRecentApplicationScreen(screen, recent))).active = screen.canPublish));
        }
        // A snapshot, because the map can change before rows are drawn or clicked.
        for (PendingPublication pending : List.copyOf(PUBLICATIONS.values())) {
            if (!pending.owner().equals(publicationOwner)) {
                continue;
            }
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> screen.button(
                    x, y, w,
                    tr("batch_import_query")
                            .copy()
                            .append(" · " + pending.token().toString().substring(0, 8)),
                    () -> {
                        DesignerBatchImportScreen query = new DesignerBatchImportScreen(
                                screen,
                                screen,
                                pending.sources(),
                                pending.drafts());
                        // The query screen reuses the stored plan and digest rather than planning
                        // again.
                        query.plan = pending.plan();
                        query.saved = true;
                        query.token = pending.token();
                        query.requestDigest = pending.requestDigest();
                        query.singlePublication = pending.single();
                        // uncertain makes the primary button query, blocks policy changes and
                        // suppresses import_cancel on close; queryOnOpen sends the first query
                        // from init.
                        query.uncertain = true;
                        query.policy = "keep_identities";
                        query.queryOnOpen = true;
                        Minecraft.getInstance().setScreen(query);
                    })));
        }
    }

    /**
     * Overwrites any record under the same token; it runs before commit and again after a commit
     * result so a query row survives if the screen closes or the response is lost.
     */
    private void remember() {
        PUBLICATIONS.put(token, new PendingPublication(
                token,
                publicationOwner,
                sources,
                plan,
                drafts,
                singlePublication,
                requestDigest));
    }

    private void prepare() {
        // With no migration step, conflicts cannot change ids and nothing is skipped.
        if (drafts) {
            // Drafts keep their identities one-for-one.
            LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
            sources.keySet().forEach(id -> mapping.put(id, id));
            plan = new BeeDesignerMigration.Plan(sources, mapping, List.of());
            return;
        }
        // Existing bee package ids, draft ids and recipe ids are given to the planner for conflict
        // detection under the chosen policy.
        List<String> packages = BeeDesignerEggs.bees();
        List<String> recipes = minecraft.level.getRecipeManager().getRecipes().stream()
                .map(holder -> holder.id().toString())
                .toList();
        plan = BeeDesignerMigration.plan(
                sources,
                packages,
                DesignerDraftIndex.allIds(),
                recipes,
                BeeDesignerMigration.Policy.valueOf(policy.toUpperCase(Locale.ROOT)));
    }

    @Override
    protected void init() {
        begin();
        note("", tr(drafts ? "batch_apply_world_help" : "batch_import_help"));
        if (exportedPath != null) {
            note("", Component.translatable(
                    "designer.batch_export_saved",
                    exportedPath.toString()));
        }
        /*
         * Error statuses are shown as a note, including the import codes that
         * do not use the designer.error. prefix.
         */
        if (status.startsWith("designer.error.")
                || status.equals("designer.batch_import_unknown")
                || status.equals("designer.apply_world_busy")
                || status.equals("designer.apply_world_requires_author")) {
            note("error", statusMessage(status));
        }
        if (!drafts) {
            // Changes are ignored during a write, a transfer or an uncertain outcome, so the plan
            // bound to a token cannot be replaced.
            rows.add(new DesignerFormScreen.Row("import_conflict_policy", (x, y, w) -> selection(x, y, w, policy,
                    new String[]{"copy_conflicts", "keep_identities", "skip_conflicts", "copy_all"}, value -> {
                        if (writing || transferring || uncertain) {
                            return;
                        }
                        policy = value;
                        saved = false;
                        applied = false;
                        plan = null;
                        rebuild();
                    })));
        }
        try {
            // The plan is not rebuilt while a write or transfer is running, keeping it equal to
            // what the server received.
            if (plan == null && !writing && !transferring) {
                prepare();
            }
            note("", Component.translatable(
                    "designer.batch_import_count", plan.documents().size(), plan.skipped().size()));
            // Rows are sorted by source id; each shows "source → target" and opens the target
            // document as planned.
            for (Map.Entry<String, String> mapping : plan.identities().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                JsonObject source = JsonParser.parseString(sources.get(mapping.getKey())).getAsJsonObject();
                MutableComponent copy = Component.literal(mapping.getKey() + " → " + mapping.getValue());
                rows.add(new DesignerFormScreen.Row("", (x, y, w) -> addRenderableWidget(new DesignerBeeButton(
                        x, y, w, mapping.getValue(), DesignerCollectionScreen.localizedName(source), false,
                        () -> minecraft.setScreen(new DesignerJsonScreen(
                                this, JsonParser.parseString(plan.documents().get(mapping.getValue())).getAsJsonObject(),
                                mapping.getValue(), true)))
                        .detail(copy)), 38));
            }
            for (String skipped : plan.skipped()) {
                note("", Component.translatable("designer.import_skipped_bee", skipped));
            }
        } catch (RuntimeException exception) {
            // An unresolvable plan is shown as an error instead of failing init.
            plan = null;
            // The exception message is used as a status key.
            note("error", statusMessage(exception.getMessage()));
        }
        // Reads as applied || (saved && !drafts): drafts never show the saved note, because they
        // start saved.
        if (applied || saved && !drafts) {
            note("", tr(applied ? "batch_import_applied" : "batch_import_saved"));
        }
        if (transferring) {
            // Shows staged documents against the planned total, e.g. 3 of 10 after three
            // import_staged acknowledgements.
            note("", Component.translatable(
                    "designer.batch_upload_progress", staged.size(), plan.documents().size()));
        }
        finishRows();
        // Two footer buttons split the width with a 6 pixel gap.
        int half = (contentWidth - 6) / 2;
        String label = "batch_import_save";
        // E.g. saved, can publish, not applied and uncertain gives "batch_import_query"; saved and
        // applied gives "local_drafts"; drafts neither applied nor publishable gives
        // "batch_import_apply", but the active rule below disables that case.
        if (saved && editor.canPublish && !applied) {
            label = uncertain ? "batch_import_query" : "batch_import_apply";
        } else if (saved) {
            label = drafts && !applied ? "batch_import_apply" : "local_drafts";
        }
        // The click follows the same branches as the label, so the action always matches the text
        // shown.
        primaryButton(left, footerY(), half, tr(label), () -> {
            if (!saved) {
                save();
            } else if (editor.canPublish && !applied) {
                if (uncertain) {
                    queryResult();
                } else {
                    apply();
                }
            } else {
                minecraft.setScreen(new DesignerDraftsScreen(editor));
            }
        }).active = !writing && !transferring && plan != null
                && !plan.documents().isEmpty()
                && (!drafts || applied
                || editor.canPublish && (uncertain || !editor.isPublishing()));
        // Matches onClose, which does nothing while writing or committing.
        button(left + half + 6, footerY(), half, tr("back"), this::onClose)
                .active = !writing && !committing;
        if (queryOnOpen) {
            // Cleared before querying so later rebuilds do not send the query again.
            queryOnOpen = false;
            queryResult();
        }
    }

    private void save() {
        if (writing || plan == null) {
            return;
        }
        try {
            // The local write runs inside the editor's document change and leave step; this screen
            // is shown again before writing starts.
            editor.changeDocument(() -> editor.leaveTo(() -> {
                minecraft.setScreen(this);
                writing = true;
                status = "designer.status.loading";
                // Captured so the success status is shown only if the same connection and screen
                // are still current.
                ClientPacketListener source = minecraft.getConnection();
                DesignerProjectFiles.importBatch(plan, () -> {
                    // saved becomes true even if the player has left this screen, so a later visit
                    // to it skips the save.
                    writing = false;
                    saved = true;
                    if (minecraft.screen == this && minecraft.getConnection() == source) {
                        status = "designer.batch_import_saved";
                        rebuild();
                    }
                }, error -> {
                    writing = false;
                    status = error;
                    if (minecraft.screen == this) {
                        rebuild();
                    }
                });
                // Shows the loading status while the write runs.
                rebuild();
            }));
        } catch (RuntimeException exception) {
            status = exception.getMessage();
            rebuild();
        }
    }

    private void apply() {
        // Requires a saved plan and no transfer, apply or uncertain outcome in progress.
        if (!saved || transferring || applied || uncertain || plan == null) {
            return;
        }
        if (!editor.canPublish || editor.isPublishing()) {
            status = editor.canPublish
                    ? "designer.apply_world_busy"
                    : "designer.apply_world_requires_author";
            rebuild();
            return;
        }
        try {
            // Checked on target ids before any state changes, so a refusal leaves the screen as it
            // was.
            requirePublicationCapacity(plan.documents().keySet());
        } catch (IllegalStateException exception) {
            status = exception.getMessage();
            return;
        }
        // Starts a fresh transaction: a new token, no digest, and empty staged and completed maps.
        connection = minecraft.getConnection();
        transferring = true;
        committing = false;
        uncertain = false;
        token = UUID.randomUUID();
        requestDigest = "";
        completed.clear();
        staged.clear();
        // Uploads follow target id order; the same order is used for downloads after commit.
        pending = new ArrayDeque<>(plan.documents().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList());
        JsonObject prepare = message();
        // The server is told the expected count up front; each later acknowledgement must report
        // it as "expected".
        prepare.addProperty("count", plan.documents().size());
        prepare.addProperty("drafts", drafts);
        // The import_ready response triggers the first import_entry.
        send("import_begin", prepare);
        rebuild();
    }

    private JsonObject message() {
        JsonObject message = new JsonObject();
        message.addProperty("token", token.toString());
        // Before the first import_staged there is no digest to echo.
        if (!requestDigest.isEmpty()) {
            message.addProperty("request_digest", requestDigest);
        }
        return message;
    }

    private void send(String action, JsonObject message) {
        try {
            // A negative id means no request was made, e.g. no designer session.
            request = BeeDesignerClient.request(action, message);
            // Each send restarts the 30 second timeout in tick().
            requestedAt = System.currentTimeMillis();
            if (request < 0) {
                fail("designer.error.designer_session");
            }
        } catch (RuntimeException exception) {
            // The exception message becomes the status key.
            fail(exception.getMessage());
        }
    }

    /** Applies a response only to the still-active and digest-matching transaction. */
    boolean receive(long requestId, String action, JsonObject result) {
        // Only a response to the current request is handled; false lets the caller pass it
        // elsewhere.
        if (request < 0 || request != requestId) {
            return false;
        }
        if (action.equals("result")) {
            if (!result.get("success").getAsBoolean()) {
                /*
                 * Before commit the transaction is cancelled on the server; once
                 * commit has begun the outcome stays uncertain and is kept for a query.
                 */
                boolean preparing = !committing;
                fail(result.get("message").getAsString());
                // Cancelled only before commit and with a token; after commit the outcome is left
                // for a query.
                if (preparing && !uncertain && token != null) {
                    BeeDesignerClient.request("import_cancel", message());
                }
            }
            return true;
        }
        // Any action not listed, or a different token, is refused and the request stays
        // outstanding.
        if (!Set.of("import_rejected", "import_ready", "import_staged", "import_applied", "import_state",
                "import_document", "publication_state").contains(action)
                || !token.toString().equals(BeeDesignerDocument.text(result, "token", ""))) {
            return false;
        }
        // This response answers the request, so it is cleared before any follow-up send sets a new
        // one.
        request = -1L;
        // import_staged is skipped because it sets the digest; otherwise a stored "d1" against a
        // reported "d2" marks the collection changed and the outcome uncertain.
        if (!action.equals("import_staged") && !BeeDesignerDocument.text(result, "request_digest", "").isEmpty()
                && !requestDigest.isEmpty() && !requestDigest.equals(result.get("request_digest").getAsString())) {
            fail("designer.error.collection_changed");
            uncertain = true;
            return true;
        }
        if (action.equals("import_rejected")) {
            boolean ambiguous = result.has("uncertain") && result.get("uncertain").getAsBoolean();
            fail(BeeDesignerDocument.text(result, "message", "designer.check_failed"));
            // Overwrites the uncertainty fail() may have set, using the server's flag.
            uncertain = ambiguous;
            if (!ambiguous && token != null) {
                // A definite rejection leaves nothing to query, so the record and server
                // transaction are dropped.
                PUBLICATIONS.remove(token);
                BeeDesignerClient.request("import_cancel", message());
            }
        } else if (action.equals("import_ready") || action.equals("import_staged")) {
            if (action.equals("import_staged")) {
                // An unknown or repeated identity cancels the transaction.
                String id = result.get("id").getAsString();
                // E.g. a second import_staged for "a", or an id outside the plan, aborts the
                // transfer.
                if (!plan.documents().containsKey(id) || staged.containsKey(id)) {
                    fail("designer.error.collection_changed");
                    BeeDesignerClient.request("import_cancel", message());
                    return true;
                }
                staged.put(id, plan.documents().get(id));
                // The server's latest digest replaces the stored one; a staged response without a
                // digest fails.
                requestDigest = BeeDesignerDocument.text(result, "request_digest", "");
                if (requestDigest.isEmpty()) {
                    fail("designer.error.collection_changed");
                    return true;
                }
            }
            // Counts must match exactly: after three staged of ten, the server must report count 3
            // and expected 10; import_ready must report 0.
            if (result.get("count").getAsInt() != staged.size()
                    || result.get("expected").getAsInt() != plan.documents().size()) {
                fail("designer.error.collection_changed");
                BeeDesignerClient.request("import_cancel", message());
                return true;
            }
            if (!pending.isEmpty()) {
                // One entry at a time: each acknowledgement sends the next document.
                Map.Entry<String, String> next = pending.removeFirst();
                JsonObject entry = message();
                entry.add("document", JsonParser.parseString(next.getValue()));
                send("import_entry", entry);
            } else {
                committing = true;
                // Recorded before commit so a lost commit response still leaves a query row.
                remember();
                send("import_commit", message());
            }
        } else if (action.equals("import_applied") || (action.equals("import_state") || action.equals("publication_state"))
                && BeeDesignerDocument.text(result, "phase", "").equals("committed")) {
            // The committed count must equal the planned count, or the state is treated as
            // uncertain.
            if (result.get("count").getAsInt() != plan.documents().size()) {
                fail("designer.error.collection_changed");
                uncertain = true;
                return true;
            }
            // Keeps the stored digest if the response has none; an empty result fails.
            requestDigest = BeeDesignerDocument.text(result, "request_digest", requestDigest);
            if (requestDigest.isEmpty()) {
                fail("designer.error.collection_changed");
                uncertain = true;
                return true;
            }
            committing = false;
            // The server has committed; stay uncertain until the local write finishes.
            uncertain = true;
            // Stays true during the download, so tick() still checks the connection and timeout.
            transferring = true;
            // Download each committed document and verify it before writing.
            remember();
            completed.clear();
            // Downloads run in sorted id order.
            downloading = new ArrayDeque<>(plan.documents().keySet().stream().sorted().toList());
            nextDocument();
        } else if (action.equals("import_document")) {
            receiveDocument(result);
        } else if (action.equals("import_state") || action.equals("publication_state")) {
            // Anything but a rejection stays pending so that it can be queried later.
            transferring = false;
            committing = false;
            // Any phase other than "rejected", e.g. "staging", stays pending for a later query.
            uncertain = !BeeDesignerDocument.text(result, "phase", "").equals("rejected");
            if (!uncertain) {
                PUBLICATIONS.remove(token);
            }
            status = uncertain
                    ? "designer.batch_import_pending"
                    : BeeDesignerDocument.text(result, "message", "designer.check_failed");
        }
        // A response can arrive after the player leaves, and only the visible screen is rebuilt.
        if (minecraft.screen == this) {
            rebuild();
        }
        return true;
    }

    /** Downloads the committed documents one by one, then writes them locally. */
    private void nextDocument() {
        if (downloading.isEmpty()) {
            // All documents are verified; the download ends and the local write begins.
            transferring = false;
            writing = true;
            // Captured so the status is shown only if the editor is still on the same edit when
            // the write finishes.
            BeeDesignerScreen.EditIdentity editSource = editor.editIdentity();
            DesignerProjectFiles.importBatch(
                    new BeeDesignerMigration.Plan(Map.copyOf(completed), plan.identities(), plan.skipped()),
                    () -> {
                        writing = false;
                        applied = true;
                        uncertain = false;
                        // Moves the pending record to the recent publication and refreshes an open
                        // editor.
                        completePublication(token);
                        if (editor.currentEdit(editSource)) {
                            status = "designer.batch_import_applied";
                            rebuild();
                        }
                    },
                    error -> {
                        writing = false;
                        // The server applied the bundle but the local write failed, so the query
                        // stays available.
                        uncertain = true;
                        if (editor.currentEdit(editSource)) {
                            status = error;
                            rebuild();
                        }
                    });
            return;
        }
        // Resets the chunk buffer, total and fingerprint before requesting from offset 0.
        downloadingId = downloading.removeFirst();
        downloadingText.setLength(0);
        downloadingTotal = 0;
        downloadingFingerprint = "";
        requestDocument();
    }

    private void requestDocument() {
        JsonObject message = message();
        message.addProperty("id", downloadingId);
        // The offset is the number of characters already buffered, so each request resumes after
        // the last chunk.
        message.addProperty("offset", downloadingText.length());
        send("import_document", message);
    }

    /**
     * Appends one chunk of the current document and, once complete, verifies
     * its id, fingerprint and baseline.
     */
    private void receiveDocument(JsonObject message) {
        try {
            String id = BeeDesignerDocument.text(message, "id", "");
            String fingerprint = BeeDesignerDocument.text(message, "fingerprint", "");
            String chunk = message.get("text").getAsString();
            int offset = message.get("offset").getAsInt();
            int nextOffset = message.get("next_offset").getAsInt();
            int total = message.get("total").getAsInt();
            // E.g. with total 5000, a first chunk at offset 0 of 2000 characters must report
            // next_offset 2000; the next chunk must start at 2000 with the same total and
            // fingerprint.
            if (!id.equals(downloadingId) || offset != downloadingText.length()
                    || nextOffset != offset + chunk.length() || nextOffset <= offset
                    || nextOffset > total || total > 28_000 || total <= 0
                    || fingerprint.isEmpty()
                    || offset != 0 && (total != downloadingTotal
                    || !fingerprint.equals(downloadingFingerprint))) {
                throw new IllegalArgumentException("designer.error.collection_changed");
            }
            downloadingTotal = total;
            downloadingFingerprint = fingerprint;
            downloadingText.append(chunk);
            if (nextOffset < total) {
                requestDocument();
                return;
            }
            // The assembled text is parsed only after the last chunk arrives.
            JsonObject document = BeeDesignerProtocol.parse(downloadingText.toString());
            // The parsed document must have the requested id, recompute to the server's
            // fingerprint, and carry a baseline other than "new".
            if (!id.equals(BeeDesignerDocument.text(document, "id", ""))
                    || !fingerprint.equals(BeeDesignerDocument.fingerprint(document))
                    || !document.has("baseline")
                    || BeeDesignerDocument.text(document, "baseline", "new").equals("new")) {
                throw new IllegalArgumentException("designer.error.collection_changed");
            }
            completed.put(id, document.toString());
            nextDocument();
        } catch (RuntimeException exception) {
            // Any failure here, including a missing field, comes after commit, so the outcome is
            // marked uncertain.
            uncertain = true;
            fail(exception.getMessage());
        }
    }

    private void fail(String message) {
        // Cancels the outstanding request so a late response is ignored.
        BeeDesignerClient.cancelRequest(request);
        request = -1L;
        transferring = false;
        // Uncertainty is never cleared here; failing during commit adds it.
        uncertain = uncertain || committing;
        committing = false;
        status = message;
        if (minecraft.screen == this) {
            rebuild();
        }
    }

    private void queryResult() {
        // Without a token there is nothing to query; during a transfer a query would replace the
        // outstanding request.
        if (token == null || transferring) {
            return;
        }
        connection = minecraft.getConnection();
        transferring = true;
        // The response returns as import_state or publication_state and is handled by receive().
        send(singlePublication ? "apply_status" : "import_status", message());
    }

    @Override
    public void tick() {
        // The deferred apply from continueAfterExport runs once the screen is ticking.
        if (applyAfterExport) {
            applyAfterExport = false;
            apply();
        }
        // A changed connection ends the transfer.
        if (transferring && minecraft.getConnection() != connection) {
            fail("designer.error.designer_session");
        }
        // E.g. a request sent at time t with no response by t + 30,000 ms fails; during commit the
        // status says the outcome is unknown.
        if (request >= 0 && System.currentTimeMillis() - requestedAt > 30_000) {
            // A lost response after commit leaves the outcome unknown.
            fail(committing ? "designer.batch_import_unknown" : "designer.error.bee_catalog_timeout");
        }
    }

    @Override
    public void onClose() {
        // Leaving while writing or committing would drop the result, so the screen stays open.
        if (writing || committing) {
            return;
        }
        if (transferring && token != null) {
            BeeDesignerClient.cancelRequest(request);
            // After commit the server may have applied the bundle, so only a pre-commit transfer
            // is cancelled on the server.
            if (!uncertain) {
                BeeDesignerClient.request("import_cancel", message());
            }
        }
        minecraft.setScreen(parent);
    }

    /**
     * Compared by value, so the same server key and player UUID match across sessions.
     */
    private record PublicationOwner(String server, UUID player) {}

    /**
     * Holds everything needed to rebuild a query screen for a token.
     */
    private record PendingPublication(
            UUID token,
            PublicationOwner owner,
            Map<String, String> sources,
            BeeDesignerMigration.Plan plan,
            boolean drafts,
            boolean single,
            String requestDigest) {}

    /**
     * Package-visible so the recent application screen can show the ids, sorted by
     * completePublication.
     */
    record RecentPublication(
            PublicationOwner owner,
            UUID token,
            List<String> ids,
            boolean single,
            String requestDigest) {}

}
