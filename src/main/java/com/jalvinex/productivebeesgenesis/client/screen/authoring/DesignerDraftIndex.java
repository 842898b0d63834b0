/*
 * Caches the client's list of drafts, keyed by id in insertion order, and tells an open designer
 * screen when the list changes. refresh loads the list asynchronously and uses a generation
 * counter to ignore answers that arrive after a newer request, a save or a clear. saved updates
 * one entry directly from a saved document. revision grows on every change and lifecycle only on
 * clear, so readers can compare these counters to detect updates.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDrafts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class DesignerDraftIndex {
    private static final java.util.Map<String, BeeDesignerDrafts.Entry> ENTRIES = new LinkedHashMap<>();
    private static long generation;
    private static long revision;
    private static long lifecycle;
    private static boolean loaded;
    private static boolean loading;
    private static String problem = "";

    private DesignerDraftIndex() {}

    static void refresh() {
        // The generation is captured so the callbacks can tell whether they still belong to the
        // newest request.
        long request = ++generation;
        loading = true;
        DesignerProjectFiles.drafts(entries -> {
            if (request != generation) return;
            // A successful load replaces every entry, while a failure keeps the old entries and
            // only records the message.
            ENTRIES.clear();
            entries.forEach(entry -> ENTRIES.put(entry.id(), entry));
            loaded = true; loading = false; problem = ""; updated();
        }, message -> {
            if (request == generation) { loading = false; problem = message; updated(); }
        });
    }

    static void ensureLoaded() {
        // After a failure both flags are false, so the next call retries the load.
        if (!loaded && !loading) refresh();
    }

    static void saved(JsonObject document) {
        // Invalidates any refresh still in flight, whose result could predate this save.
        ++generation;
        loading = false;
        String id = document.get("id").getAsString();
        // New drafts are not added once the index holds 4096 entries.
        if (ENTRIES.size() >= 4096 && !ENTRIES.containsKey(id)) return;
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        document.getAsJsonObject("names").entrySet().forEach(entry ->
                names.put(entry.getKey(), entry.getValue().getAsString()));
        // A draft counts as pending when it carries recovery data or its fingerprint differs from
        // its baseline, which defaults to "new" when absent.
        boolean pending = document.has("_editor_recovery")
                || !BeeDesignerDocument.fingerprint(document).equals(
                        BeeDesignerDocument.text(document, "baseline", "new"));
        ENTRIES.put(id, new BeeDesignerDrafts.Entry(id, Map.copyOf(names), System.currentTimeMillis(), "",
                pending, BeeDesignerLifecycle.deleted(document), BeeDesignerLifecycle.purged(document)));
        // Before the first successful load, the index asks for the full list, and that result
        // replaces this entry.
        if (loaded) updated(); else refresh();
    }

    static long lifecycle() { return lifecycle; }
    static long version() { return revision; }

    static List<String> pendingIds() {
        return ENTRIES.values().stream().filter(BeeDesignerDrafts.Entry::pending)
                .filter(entry -> !entry.deleted())
                .sorted(Comparator.comparingLong(BeeDesignerDrafts.Entry::modified).reversed()
                        .thenComparing(BeeDesignerDrafts.Entry::id))
                .map(BeeDesignerDrafts.Entry::id).toList();
    }

    static List<String> allIds() { return List.copyOf(ENTRIES.keySet()); }

    static List<String> deletingIds() {
        // Unlike pendingIds, this list keeps the map's insertion order.
        return ENTRIES.values().stream().filter(BeeDesignerDrafts.Entry::deleted)
                .filter(BeeDesignerDrafts.Entry::pending).map(BeeDesignerDrafts.Entry::id).toList();
    }

    static boolean pending(String draftId) {
        BeeDesignerDrafts.Entry entry = ENTRIES.get(draftId);
        return entry != null && entry.pending();
    }

    static boolean restorable(String draftId) {
        BeeDesignerDrafts.Entry entry = ENTRIES.get(draftId);
        return entry != null && !entry.purged();
    }

    static Component name(String draftId) {
        BeeDesignerDrafts.Entry entry = ENTRIES.get(draftId);
        if (entry == null) return null;
        String language = Minecraft.getInstance().options.languageCode;
        // Falls back to en_us and then to an empty string. A blank name yields null, as does an
        // unknown id.
        String value = entry.names().getOrDefault(language, entry.names().getOrDefault("en_us", ""));
        return value.isBlank() ? null : Component.literal(value);
    }

    static String problem() { return problem; }

    static void clear() {
        // Bumping generation makes any pending refresh result be dropped.
        ++generation; ++revision; ++lifecycle;
        ENTRIES.clear(); loaded = false; loading = false; problem = "";
    }

    private static void updated() {
        ++revision;
        // Only a designer screen that is currently open is notified.
        if (Minecraft.getInstance().screen instanceof BeeDesignerScreen designer) designer.draftsUpdated();
    }
}
