package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;

/**
 * A draft being captured: a deep copy of the root document into which the open designer pages
 * write their unfinished input. Pages find their place in the copy through the live objects they
 * edit, since every live object of the document (and whatever a page binds) is mapped to its
 * copy. Input that cannot be written into the document is kept as an entry of the copy's
 * _editor_recovery array, which the root page reopens when the draft is loaded again.
 */
final class DesignerDraftSnapshot {
    private static final String RECOVERY = "_editor_recovery";

    private final JsonObject copy;
    /** Live element to its copy, by identity. */
    private final Map<JsonElement, JsonElement> copies = new IdentityHashMap<>();

    private DesignerDraftSnapshot(JsonObject document) {
        copy = document.deepCopy();
        bind(document, copy);
    }

    /**
     * The unsaved input of every page from the root up to current, joined into one string for
     * comparison; empty when no page has any.
     */
    static String pendingState(BeeDesignerScreen root, DesignerFormScreen current) {
        StringBuilder state = new StringBuilder();
        List<DesignerFormScreen> pages = chain(root, current);
        for (int index = 0; index < pages.size(); index++) {
            String pending = pages.get(index).pendingDraftState();
            if (pending.isEmpty()) continue;
            state.append(index).append(':').append(pages.get(index).getClass().getName()).append('\n')
                    .append(pending).append('\u0000');
        }
        return state.toString();
    }

    /**
     * The draft to save: a copy of the document with the input of every open page from the root up
     * to current applied, root first, so a page sees what the pages below it wrote.
     */
    static JsonObject capture(BeeDesignerScreen root, DesignerFormScreen current, JsonObject document) {
        DesignerDraftSnapshot snapshot = new DesignerDraftSnapshot(document);
        for (DesignerFormScreen page : chain(root, current)) page.snapshotDraft(snapshot);
        return snapshot.copy;
    }

    /**
     * Follows a recovery path (object keys and array indices) from root; null when a step does not
     * exist or the end is no object.
     */
    static JsonObject target(JsonObject root, JsonArray path) {
        JsonElement current = root;
        for (JsonElement step : path) {
            if (current == null || !step.isJsonPrimitive()) return null;
            JsonPrimitive key = step.getAsJsonPrimitive();
            if (current.isJsonObject() && key.isString()) {
                current = current.getAsJsonObject().get(key.getAsString());
            } else if (current.isJsonArray() && key.isNumber()) {
                JsonArray array = current.getAsJsonArray();
                int index = key.getAsInt();
                current = index >= 0 && index < array.size() ? array.get(index) : null;
            } else {
                return null;
            }
        }
        return current != null && current.isJsonObject() ? current.getAsJsonObject() : null;
    }

    /** The copy of a live object, or null when it is not part of this snapshot. */
    JsonObject target(JsonObject live) {
        JsonElement found = copies.get(live);
        return found != null && found.isJsonObject() ? found.getAsJsonObject() : null;
    }

    /** Puts updated in the place the copy of original holds. */
    void replace(JsonObject original, JsonObject updated) {
        replaceValue(original, updated);
    }

    /**
     * Puts updated in the place the copy of original holds; afterwards original maps to the new
     * copy. Primitives are shared between a document and its deep copy, so one that was never
     * mapped is looked up as itself.
     */
    void replaceValue(JsonElement original, JsonElement updated) {
        if (original == null || updated == null) return;
        JsonElement current = copies.containsKey(original) ? copies.get(original)
                : original.isJsonPrimitive() ? original : null;
        if (current == null) return;
        JsonElement replacement = updated.deepCopy();
        if (current == copy) {
            // The whole document is replaced: its members change in place.
            if (!replacement.isJsonObject()) return;
            JsonElement recovery = copy.get(RECOVERY);
            copy.keySet().clear();
            replacement.getAsJsonObject().entrySet().forEach(entry -> copy.add(entry.getKey(), entry.getValue()));
            if (recovery != null && !copy.has(RECOVERY)) copy.add(RECOVERY, recovery);
            copies.put(original, copy);
            return;
        }
        if (!swap(copy, current, replacement)) return;
        copies.put(original, replacement);
    }

    /** Links a live element (and, where their shapes agree, its members) to its copy. */
    void bind(JsonElement live, JsonElement copied) {
        if (live == null || copied == null) return;
        copies.put(live, copied);
        if (live.isJsonObject() && copied.isJsonObject()) {
            JsonObject source = copied.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : live.getAsJsonObject().entrySet()) {
                bind(entry.getValue(), source.get(entry.getKey()));
            }
        } else if (live.isJsonArray() && copied.isJsonArray()) {
            JsonArray source = live.getAsJsonArray();
            JsonArray target = copied.getAsJsonArray();
            for (int index = 0; index < Math.min(source.size(), target.size()); index++) {
                bind(source.get(index), target.get(index));
            }
        }
    }

    /** Adds a recovery entry with the given id, replacing an earlier entry of that id. */
    void recover(JsonObject entry, String id) {
        entry.addProperty("id", id);
        completeRecovery(id);
        JsonArray entries = copy.has(RECOVERY) && copy.get(RECOVERY).isJsonArray()
                ? copy.getAsJsonArray(RECOVERY) : new JsonArray();
        entries.add(entry);
        copy.add(RECOVERY, entries);
    }

    /**
     * Writes where the copy of live sits as "path". Inside a bound recovery entry (the state of a
     * production page) the path starts at that entry and "parent" names it; otherwise the path
     * starts at the document. Nothing is written for an object outside the snapshot.
     */
    void recoveryPath(JsonObject live, JsonObject entry) {
        JsonElement found = copies.get(live);
        if (found == null) return;
        List<JsonElement> path = new ArrayList<>();
        if (locate(copy, found, path, Set.of(RECOVERY))) {
            entry.add("path", array(path));
            return;
        }
        if (!copy.has(RECOVERY) || !copy.get(RECOVERY).isJsonArray()) return;
        for (JsonElement element : copy.getAsJsonArray(RECOVERY)) {
            if (!element.isJsonObject()) continue;
            JsonObject recovery = element.getAsJsonObject();
            path.clear();
            if (recovery != found && locate(recovery, found, path, Set.of())) {
                entry.addProperty("parent", BeeDesignerDocument.text(recovery, "id", ""));
                entry.add("path", array(path));
                return;
            }
        }
    }

    /** Removes the recovery entry with this id; an emptied recovery array is dropped. */
    void completeRecovery(String id) {
        if (!copy.has(RECOVERY) || !copy.get(RECOVERY).isJsonArray()) return;
        JsonArray entries = copy.getAsJsonArray(RECOVERY);
        entries.asList().removeIf(element -> element.isJsonObject()
                && id.equals(BeeDesignerDocument.text(element.getAsJsonObject(), "id", "")));
        if (entries.isEmpty()) copy.remove(RECOVERY);
    }

    /**
     * The pages from the root up to current along their editor parents. A current page outside the
     * root's chain contributes nothing but itself on top of the root.
     */
    private static List<DesignerFormScreen> chain(BeeDesignerScreen root, DesignerFormScreen current) {
        List<DesignerFormScreen> pages = new ArrayList<>();
        Set<Screen> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Screen screen = current;
        while (screen instanceof DesignerFormScreen page && seen.add(page)) {
            pages.add(page);
            if (page == root) break;
            screen = page.editorParent;
        }
        if (!pages.contains(root)) pages.add(root);
        Collections.reverse(pages);
        return pages;
    }

    /** Finds target by identity below container, collecting the keys and indices leading to it. */
    private static boolean locate(JsonElement container, JsonElement target, List<JsonElement> path, Set<String> skipped) {
        if (container == target) return true;
        if (container.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : container.getAsJsonObject().entrySet()) {
                if (skipped.contains(entry.getKey())) continue;
                path.add(new JsonPrimitive(entry.getKey()));
                if (locate(entry.getValue(), target, path, Set.of())) return true;
                path.removeLast();
            }
        } else if (container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            for (int index = 0; index < array.size(); index++) {
                path.add(new JsonPrimitive(index));
                if (locate(array.get(index), target, path, Set.of())) return true;
                path.removeLast();
            }
        }
        return false;
    }

    /** Replaces current, found by identity below container, with replacement. */
    private static boolean swap(JsonElement container, JsonElement current, JsonElement replacement) {
        if (container.isJsonObject()) {
            JsonObject object = container.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue() == current) {
                    entry.setValue(replacement);
                    return true;
                }
                if (swap(entry.getValue(), current, replacement)) return true;
            }
        } else if (container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            for (int index = 0; index < array.size(); index++) {
                if (array.get(index) == current) {
                    array.set(index, replacement);
                    return true;
                }
                if (swap(array.get(index), current, replacement)) return true;
            }
        }
        return false;
    }

    private static JsonArray array(List<JsonElement> path) {
        JsonArray result = new JsonArray();
        path.forEach(result::add);
        return result;
    }
}
