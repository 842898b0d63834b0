/*
 * Shows what a recent designer publication (identified by its token) produced on the server, and
 * lets the user open each resulting document as JSON. The first `init` calls `query`, which sends
 * one status request. If `receive` gets a committed state back, it queues every id from the
 * publication, and `nextDocument`, `requestDocument` and `receiveDocument` then fetch each
 * document in text chunks, one request at a time. Each finished document is checked, counted
 * against a byte budget and stored. Any bad reply, connection change or timeout goes through
 * `fail`, which cancels the outstanding request and shows the error.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

final class DesignerRecentApplicationScreen extends DesignerFormScreen {
    /**
     * Budget for the combined UTF-8 size of all downloaded documents: 8 × 1024 × 1024 = 8,388,608
     * bytes; going over fails the whole load with the export-budget error.
     */
    private static final int MAX_DOCUMENT_BYTES = 8 * 1024 * 1024;
    private final BeeDesignerScreen parent;
    private final DesignerBatchImportScreen.RecentPublication recent;
    /**
     * Insertion order follows the download queue, which is taken from the publication's id list,
     * so the result buttons appear in that order.
     */
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();
    private final StringBuilder downloadingText = new StringBuilder();
    /**
     * Ids still to download; stays null until a committed status reply has arrived.
     */
    private ArrayDeque<String> downloading;
    private String downloadingId;
    /**
     * The fingerprint and total length from the first chunk of the current document; every later
     * chunk must repeat both.
     */
    private String downloadingFingerprint = "";
    private int downloadingTotal;
    private int documentBytes;
    /**
     * Starts as the publication's digest; if that is empty, the first digest the server reports is
     * adopted and every later reply must match it.
     */
    private String requestDigest;
    /**
     * Id of the one outstanding request, or -1 when none; `receive` ignores everything while it is
     * -1.
     */
    private long request = -1L;
    private long requestedAt;
    /**
     * Connection captured when the query starts; `tick` compares it by identity to detect a
     * reconnect.
     */
    private Object connection;
    private boolean reading;
    private boolean complete;
    /**
     * Lets only the first `init` start a query automatically, so later calls to `init` do not
     * restart the download.
     */
    private boolean queryOnOpen = true;

    DesignerRecentApplicationScreen(BeeDesignerScreen parent,
                                    DesignerBatchImportScreen.RecentPublication recent) {
        super(tr("recent_application"));
        this.parent = parent;
        this.recent = recent;
        requestDigest = recent.requestDigest();
        editorParent = parent;
    }

    @Override
    protected void init() {
        begin();
        note("", tr("recent_application_help"));
        if (complete) {
            note("", Component.translatable("designer.recent_application_ready",
                    documents.size()));
            for (Map.Entry<String, JsonObject> entry : documents.entrySet()) {
                String key = entry.getKey();
                JsonObject value = entry.getValue();
                rows.add(new Row("", (x, y, width) -> addRenderableWidget(
                        new DesignerBeeButton(x, y, width, key,
                                DesignerCollectionScreen.localizedName(value), false,
                                () -> minecraft.setScreen(new DesignerJsonScreen(
                                        this, value, key, true)))), 38));
            }
        } else if (reading) {
            note("", Component.translatable("designer.recent_application_loading",
                    documents.size(), recent.ids().size()));
        }
        // Only error keys and the unknown-outcome key get an error note; loading and success
        // statuses are not shown this way.
        if (status.startsWith("designer.error.")
                || status.equals("designer.batch_import_unknown")) {
            note("error", statusMessage(status));
        }
        finishRows();
        int width = (contentWidth - 6) / 2;
        button(left, footerY(), width, tr("refresh"), this::query).active = !reading;
        button(left + width + 6, footerY(), width, tr("back"), this::onClose);
        if (queryOnOpen) {
            queryOnOpen = false;
            query();
        }
    }

    /**
     * Base payload shared by status and chunk requests; the digest is sent only once one is known.
     */
    private JsonObject message() {
        JsonObject message = new JsonObject();
        message.addProperty("token", recent.token().toString());
        if (!requestDigest.isEmpty()) {
            message.addProperty("request_digest", requestDigest);
        }
        return message;
    }

    /**
     * Clears all earlier results and download state before sending, so a refresh always starts
     * from an empty document map. Single publications ask for `apply_status`, batches for
     * `import_status`.
     */
    private void query() {
        if (!DesignerBatchImportScreen.currentOwner(recent)) {
            fail("designer.error.designer_session");
            return;
        }
        BeeDesignerClient.cancelRequest(request);
        documents.clear();
        documentBytes = 0;
        downloadingId = null;
        downloading = null;
        downloadingText.setLength(0);
        complete = false;
        reading = true;
        connection = minecraft.getConnection();
        status = "designer.status.loading";
        send(recent.single() ? "apply_status" : "import_status", message());
        if (minecraft.screen == this) {
            rebuild();
        }
    }

    /**
     * Records the send time for the 30-second timeout in `tick`; a negative id means the request
     * could not be sent, which is treated as a lost session.
     */
    private void send(String type, JsonObject payload) {
        request = BeeDesignerClient.request(type, payload);
        requestedAt = System.currentTimeMillis();
        if (request < 0L) {
            fail("designer.error.designer_session");
        }
    }

    /**
     * Returns false when the message does not belong to this screen's current request. A
     * successful `result` leaves the request open so that the real state reply can still arrive; a
     * failed one ends it.
     */
    boolean receive(long id, String type, JsonObject payload) {
        if (request < 0L || request != id) {
            return false;
        }
        if (type.equals("result")) {
            if (!payload.get("success").getAsBoolean()) {
                fail(payload.get("message").getAsString());
            }
            return true;
        }
        if (!Set.of("publication_state", "import_state", "import_applied",
                "import_rejected", "import_document").contains(type)
                || !recent.token().toString().equals(
                BeeDesignerDocument.text(payload, "token", ""))) {
            return false;
        }
        // Clearing the id first means each request accepts only one state or chunk reply; the next
        // chunk request sets a new id.
        request = -1L;
        try {
            if (!type.equals("import_document")
                    && !BeeDesignerDocument.text(payload, "phase", "").equals("committed")) {
                fail(BeeDesignerDocument.text(payload, "message", "designer.batch_import_unknown"));
                return true;
            }
            String digest = BeeDesignerDocument.text(payload, "request_digest", "");
            // Example: with no stored digest, a reply carrying digest D is accepted and D is
            // pinned; a later reply carrying E, or no digest at all, is rejected as a changed
            // collection.
            if (digest.isEmpty()
                    || !requestDigest.isEmpty()
                    && !digest.equals(requestDigest)) {
                throw new IllegalArgumentException("designer.error.collection_changed");
            }
            requestDigest = digest;
            if (type.equals("import_document")) {
                receiveDocument(payload);
            } else {
                // The server's document count must equal the number of ids this client expects to
                // download.
                if (payload.get("count").getAsInt() != recent.ids().size()) {
                    throw new IllegalArgumentException("designer.error.collection_changed");
                }
                downloading = new ArrayDeque<>(recent.ids());
                nextDocument();
            }
        } catch (RuntimeException e) {
            ProductiveBeesGenesis.LOGGER.warn(
                    "Rejected recent application {} document {}",
                    recent.token(), downloadingId, e);
            fail("designer.error.export_budget".equals(e.getMessage())
                    ? "designer.error.export_budget" : "designer.error.collection_changed");
        }
        return true;
    }

    /**
     * Reaching an empty queue marks the load complete; otherwise it resets the chunk state and
     * asks for the next id from offset 0.
     */
    private void nextDocument() {
        if (downloading.isEmpty()) {
            reading = false;
            complete = true;
            status = "designer.batch_import_applied";
            rebuild();
            return;
        }
        downloadingId = downloading.removeFirst();
        downloadingText.setLength(0);
        downloadingFingerprint = "";
        downloadingTotal = 0;
        requestDocument();
        if (minecraft.screen == this) {
            rebuild();
        }
    }

    private void requestDocument() {
        JsonObject message = message();
        message.addProperty("id", downloadingId);
        // The offset is the number of characters received so far, so each request continues right
        // after the last accepted chunk.
        message.addProperty("offset", downloadingText.length());
        send("import_document", message);
    }

    private void receiveDocument(JsonObject payload) {
        String id = BeeDesignerDocument.text(payload, "id", "");
        String fingerprint = BeeDesignerDocument.text(payload, "fingerprint", "");
        String text = payload.get("text").getAsString();
        int offset = payload.get("offset").getAsInt();
        int next = payload.get("next_offset").getAsInt();
        int total = payload.get("total").getAsInt();
        // Each chunk must continue the current document exactly where the previous one ended.
        if (!id.equals(downloadingId)
                || offset != downloadingText.length()
                || next != offset + text.length()
                || next <= offset
                || next > total
                || total > 28_000
                || total <= 0
                || fingerprint.isEmpty()
                || offset != 0
                && (total != downloadingTotal
                || !fingerprint.equals(downloadingFingerprint))) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        // Example: total 10,000 and a first chunk of 4,000 characters (offset 0, next 4,000) store
        // the total and fingerprint, then the next request asks from offset 4,000. No document may
        // be longer than 28,000 characters.
        downloadingTotal = total;
        downloadingFingerprint = fingerprint;
        downloadingText.append(text);
        if (next < total) {
            requestDocument();
            return;
        }
        // After the final chunk, the parsed document must carry the same id, and both its computed
        // fingerprint and its `baseline` field must equal the chunk fingerprint.
        JsonObject document = BeeDesignerProtocol.parse(downloadingText.toString());
        if (!id.equals(BeeDesignerDocument.text(document, "id", ""))
                || !fingerprint.equals(BeeDesignerDocument.fingerprint(document))
                || !fingerprint.equals(BeeDesignerDocument.text(document, "baseline", ""))) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        // Bytes are counted on the UTF-8 encoding and added up across documents, not checked per
        // document.
        documentBytes += downloadingText.toString().getBytes(
                StandardCharsets.UTF_8).length;
        if (documentBytes > MAX_DOCUMENT_BYTES) {
            throw new IllegalArgumentException("designer.error.export_budget");
        }
        documents.put(id, document);
        nextDocument();
    }

    /**
     * `status` holds a translation key, and `init` shows it as an error note when it is one of the
     * error keys.
     */
    private void fail(String message) {
        BeeDesignerClient.cancelRequest(request);
        request = -1L;
        reading = false;
        complete = false;
        status = message;
        if (minecraft.screen == this) {
            rebuild();
        }
    }

    boolean ready() {
        return complete;
    }

    @Override
    public void tick() {
        // A reconnect during loading is a session failure; the timeout is measured from the latest
        // send, so each chunk gets its own 30,000 ms.
        if (reading && minecraft.getConnection() != connection) {
            fail("designer.error.designer_session");
        }
        if (request >= 0L
                && System.currentTimeMillis() - requestedAt
                > 30000L) {
            fail("designer.error.bee_catalog_timeout");
        }
    }

    @Override
    public void onClose() {
        // Already downloaded documents are kept; only the pending request and the loading flag are
        // cleared.
        BeeDesignerClient.cancelRequest(request);
        request = -1L;
        reading = false;
        minecraft.setScreen(parent);
    }
}
