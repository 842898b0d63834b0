/*
 * Records one designer operation: its token, owner, request digest, kind, and for each document
 * path a baseline and the fingerprint of the document as loaded. create() fingerprints the loaded
 * documents, and the constructor enforces matching key sets and size limits. json() gives the
 * stored form. receipt() and documentChunk() read an operation object that also carries a phase,
 * and report status or serve a committed document in size-bounded slices.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Token, owner, request digest and per-path baselines and fingerprints of one designer operation. */
record BeeDesignerOperation(UUID token, UUID owner, String requestDigest, String kind, Map<String, String> baselines,
                            Map<String, String> fingerprints) {
    BeeDesignerOperation(UUID token, UUID owner, String requestDigest, String kind, Map<String, String> baselines,
                         Map<String, String> fingerprints) {
        // The copies are immutable and reject null keys or values, so later changes to the
        // caller's maps cannot reach the record.
        baselines = Map.copyOf(baselines); fingerprints = Map.copyOf(fingerprints);
        // The digest must be exactly 64 lowercase hex characters. The path count must be between 1
        // and 4096, and each baseline path needs exactly one fingerprint.
        if (!requestDigest.matches("[a-f0-9]{64}") || baselines.isEmpty()
                || baselines.size() > 4096 || !baselines.keySet().equals(fingerprints.keySet()))
            throw new IllegalArgumentException("designer.error.collection_changed");
        this.token = token; this.owner = owner; this.requestDigest = requestDigest; this.kind = kind;
        this.baselines = baselines; this.fingerprints = fingerprints;
    }

    static BeeDesignerOperation create(UUID token, UUID owner, String requestDigest, String kind,
                                       Map<String, String> baselines, Map<String, String> loadedDocuments) {
        Map<String, String> actual = new LinkedHashMap<>();
        for (String path : baselines.keySet()) {
            String document = loadedDocuments.get(path);
            if (document == null) throw new IllegalArgumentException("designer.error.collection_changed");
            actual.put(path, BeeDesignerDocument.fingerprint(JsonParser.parseString(document).getAsJsonObject()));
        }
        return new BeeDesignerOperation(token, owner, requestDigest, kind, baselines, actual);
    }

    JsonObject json() {
        JsonObject root = new JsonObject(); root.addProperty("token", token.toString());
        root.addProperty("owner", owner.toString()); root.addProperty("request_digest", requestDigest);
        root.addProperty("kind", kind);
        JsonObject base = new JsonObject(); baselines.forEach(base::addProperty); root.add("baselines", base);
        JsonObject actual = new JsonObject(); fingerprints.forEach(actual::addProperty); root.add("fingerprints", actual);
        return root;
    }

    /**
     * Placeholder status for a token with no stored operation; it is marked uncertain and not
     * done.
     */
    static JsonObject unknown(UUID token) {
        JsonObject root = new JsonObject(); root.addProperty("token", token.toString());
        root.addProperty("phase", "unknown"); root.addProperty("uncertain", true); root.addProperty("done", false); return root;
    }

    static JsonObject receipt(JsonObject operation) {
        JsonObject result = new JsonObject();
        for (String key : new String[]{"token", "request_digest", "revision", "kind", "phase", "message"})
            if (operation.has(key)) result.add(key, operation.get(key).deepCopy());
        String phase = BeeDesignerDocument.text(operation, "phase", "unknown");
        // A missing phase defaults to "unknown", so it also reports as uncertain; only "committed"
        // counts as done.
        result.addProperty("uncertain", phase.equals("uncertain") || phase.equals("unknown"));
        result.addProperty("done", phase.equals("committed"));
        // The count is the number of document paths the operation fingerprinted.
        result.addProperty("count", operation.has("fingerprints") ? operation.getAsJsonObject("fingerprints").size() : 0);
        return result;
    }

    /** Returns a slice of a committed document, starting at the offset, that fits the response budget. */
    static JsonObject documentChunk(JsonObject operation, String path, String document, int offset) {
        // Only committed operations serve documents, and only for paths they fingerprinted.
        if (!BeeDesignerDocument.text(operation, "phase", "").equals("committed") || !operation.has("fingerprints")
                || !operation.getAsJsonObject("fingerprints").has(path))
            throw new IllegalArgumentException("designer.error.collection_changed");
        JsonObject parsed = JsonParser.parseString(document).getAsJsonObject();
        String actual = BeeDesignerDocument.fingerprint(parsed);
        // The document's id must equal the requested path, and its current fingerprint must equal
        // the recorded one, so a document changed since commit is refused.
        if (!path.equals(BeeDesignerDocument.text(parsed, "id", ""))
                || !actual.equals(operation.getAsJsonObject("fingerprints").get(path).getAsString()))
            throw new IllegalArgumentException("designer.error.collection_changed");
        parsed.addProperty("baseline", actual);
        // The parse result is discarded; the call checks that the canonical text with its baseline
        // still parses before any slice is sent.
        String canonical = parsed.toString(); BeeDesignerProtocol.parse(canonical);
        // The offset must fall inside the text and must not start on the low half of a surrogate
        // pair.
        if (offset < 0 || offset >= canonical.length() || (offset > 0 && Character.isLowSurrogate(canonical.charAt(offset))))
            throw new IllegalArgumentException("designer.error.collection_changed");
        JsonObject result = receipt(operation); result.addProperty("id", path); result.addProperty("fingerprint", actual);
        result.addProperty("offset", offset); result.addProperty("total", canonical.length());
        // Halve the slice until the encoded response fits, never ending between a surrogate pair.
        int end = canonical.length();
        while (true) {
            // Moving back one char keeps a surrogate pair together at the slice's end.
            if (end < canonical.length() && Character.isLowSurrogate(canonical.charAt(end))) end--;
            if (end <= offset) throw new IllegalArgumentException("designer.error.export_budget");
            result.addProperty("next_offset", end); result.addProperty("text", canonical.substring(offset, end));
            // The limit applies to the whole encoded response, including receipt fields and
            // escaping. For example, a 100000-char text from offset 0 tries ends at 100000, then
            // 50000, then 25000, and so on until the response fits. The client resumes at
            // next_offset.
            if (result.toString().getBytes(StandardCharsets.UTF_8).length <= 28_000) return result;
            end = offset + (end - offset) / 2;
        }
    }
}
