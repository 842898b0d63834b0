/*
 * Keeps a single search index over bee ids and builds a new one whenever the client level, the
 * Productive Bees definition data, the language or the draft-index version differs from the last
 * call. Callers get it from source() and call advance() repeatedly, each call indexing a bounded
 * slice, until ready() is true. clear() drops the cache so the next source() starts a new index.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

final class DesignerBeeCatalog {
    /**
     * Held weakly, so the cache does not keep a previous level reachable.
     */
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    private static Object definitions;
    private static Language language;
    private static long draftVersion = -1;
    private static Source current;

    private DesignerBeeCatalog() {
    }

    static Source source() {
        var client = Minecraft.getInstance();
        var currentDefinitions = BeeReloadListener.INSTANCE.getData();
        var currentLanguage = Language.getInstance();
        long currentDraftVersion = DesignerDraftIndex.version();
        // The checks compare references, so a reload that produces a new data object or language
        // instance forces a rebuild even when the contents are equal.
        if (current == null || level.get() != client.level || definitions != currentDefinitions
                || language != currentLanguage || draftVersion != currentDraftVersion) {
            current = new Source();
            level = new WeakReference<>(client.level);
            definitions = currentDefinitions;
            language = currentLanguage;
            draftVersion = currentDraftVersion;
        }
        return current;
    }

    static void clear() {
        current = null;
        level.clear();
        definitions = null;
        language = null;
        draftVersion = -1;
    }

    static final class Source {
        private final Iterator<String> pending;
        private final DesignerSearch.Index<String> index;
        private int size;
        private boolean ready;

        private Source() {
            var order = new HashMap<String, Integer>();
            var pendingIds = DesignerDraftIndex.pendingIds();
            // Ranks pending draft ids 0, 1, 2… in the order pendingIds yields them.
            for (var id : pendingIds) order.put(id, order.size());
            var targets = new TreeSet<String>(BeeDesignerEggs.bees());
            targets.addAll(pendingIds);
            // Retired bees are dropped unless a pending draft still refers to them.
            targets.removeIf(id -> BeeDesignerClient.retired(id) && !order.containsKey(id));
            pending = targets.iterator();
            // Pending drafts sort first in draft order and all other ids follow by id; with
            // pending b and a plus bee c, the order is b, a, c.
            index = new DesignerSearch.Index<>(Comparator.comparingInt((String id) ->
                    order.getOrDefault(id, Integer.MAX_VALUE)).thenComparing(id -> id));
        }

        boolean advance() {
            // Returns false only after indexing is done, while the call that completes it still
            // returns true.
            if (ready) return false;
            // Index in small slices: at most 512 entries or about 2 ms per call.
            long start = System.nanoTime();
            int budget = 512;
            while (pending.hasNext()
                    && budget-- > 0
                    && System.nanoTime() - start < 2_000_000) {
                var id = pending.next();
                // A draft's name takes precedence over the registered bee name.
                var name = DesignerDraftIndex.name(id);
                if (name == null) name = BeeDesignerClient.beeName(id);
                // The id's namespace becomes a separate index field, and the search text joins the
                // id with the name.
                index.add(id, ResourceLocation.parse(id).getNamespace(),
                        DesignerSearch.indexed(id + " " + name.getString()), List.of());
                size++;
            }
            // With an empty target set, the first call finishes at once; the ready flag keeps
            // finish from running twice.
            if (!pending.hasNext()) {
                index.finish();
                ready = true;
            }
            return true;
        }

        List<String> search(String query) {
            return index.search(query);
        }

        int size() {
            // Counts the ids indexed so far, so it grows while advance is still being called.
            return size;
        }

        boolean ready() {
            return ready;
        }
    }
}
