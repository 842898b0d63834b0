/*
 * Downloads the full "materials" list of one kind, page by page, into a single entry list. start
 * resets all state and requests page 0; each accepted receive appends that page's entries and asks
 * for the next until every page has arrived. Each reply is checked against the generation, total
 * and page count of the first reply. A mismatch, an 8-second timeout found by tick, or a failed
 * send clears the entries and records a problem. At most one request is outstanding, tracked by
 * sequence, where -1 means none.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class DesignerRemoteCatalog {
    private final String kind;
    private final List<JsonObject> entries = new ArrayList<>();

    private long sequence = -1L;
    private long requestedAt;
    private long generation = -1L;
    private int nextPage;
    private int expectedTotal = -1;
    private int expectedPages;
    private boolean started;
    private String problem = "";
    private JsonObject metadata;

    DesignerRemoteCatalog(String kind) {
        this.kind = kind;
    }

    void start() {
        cancel();
        entries.clear();
        generation = -1L;
        nextPage = 0;
        expectedTotal = -1;
        metadata = null;
        problem = "";
        started = true;
        request();
    }

    private void request() {
        var request = new JsonObject();
        request.addProperty("kind", kind);
        request.addProperty("search", "");
        request.addProperty("page", nextPage);
        try {
            // A negative sequence means the request could not be queued for the session. The
            // problem is recorded while sequence stays negative, so loading() reports false.
            sequence = BeeDesignerClient.request("materials", request);
            requestedAt = System.currentTimeMillis();
            if (sequence < 0L) problem = "designer.error.designer_session";
        } catch (RuntimeException exception) {
            sequence = -1L;
            problem = exception.getMessage() == null ? "designer.error.queue" : exception.getMessage();
        }
    }

    boolean receive(long requestSequence, JsonObject response) {
        if (sequence < 0L || requestSequence != sequence
                || !kind.equals(response.get("kind").getAsString())) return false;
        long responseGeneration = response.get("generation").getAsLong();
        int total = response.get("total").getAsInt();
        int pages = response.get("pages").getAsInt();
        JsonArray page = response.getAsJsonArray("entries");
        // Consistency rules: pages must equal ceil(total / 24) with a minimum of 1, so a total of
        // 50 needs 3 pages and page 2 must hold 50 - 48 = 2 entries. A total of 0 gives one empty
        // page, and totals above 4096 are rejected.
        if (total < 0 || total > 4096 || pages != Math.max(1, (total + 23) / 24)
                || response.get("page").getAsInt() != nextPage
                || page.size() != Math.min(24, total - nextPage * 24)
                || (generation >= 0L && responseGeneration != generation)
                || (expectedTotal >= 0 && (total != expectedTotal
                || pages != expectedPages))) {
            // Any mismatch discards everything loaded so far. It still returns true because the
            // reply belonged to this catalog.
            fail(requestSequence, "designer.remote_catalog_changed");
            return true;
        }
        // The sequence is cleared before request, so the next page gets a fresh sequence.
        sequence = -1L;
        generation = responseGeneration;
        expectedTotal = total;
        expectedPages = pages;
        metadata = response;
        for (var entry : page) entries.add(entry.getAsJsonObject());
        nextPage++;
        if (nextPage < pages) request();
        return true;
    }

    boolean fail(long requestSequence, String message) {
        if (sequence < 0L || requestSequence != sequence) return false;
        cancel();
        // started stays true after a failure, although cancel cleared it, so callers see an
        // attempt that finished with a problem.
        started = true;
        entries.clear();
        metadata = null;
        problem = message;
        return true;
    }

    boolean tick() {
        // Returns true only when this tick caused a timeout failure: a request outstanding for at
        // least 8000 ms.
        return sequence >= 0L
            && System.currentTimeMillis() - requestedAt >= 8000L
            && fail(sequence, "designer.error.catalog_timeout");
    }

    void cancel() {
        if (sequence >= 0L) {
            BeeDesignerClient.cancelRequest(sequence);
            // Cancelling an outstanding request marks the catalog as not started; start sets it
            // back to true right after.
            started = false;
        }
        sequence = -1L;
    }

    boolean started() { return started; }
    boolean loading() { return sequence >= 0L; }
    String problem() { return problem; }
    /**
     * Returns the live list, which start and fail clear in place.
     */
    List<JsonObject> entries() { return entries; }
    JsonObject metadata() { return metadata; }
}
