/*
 * Keeps the ordered set of selected catalog ids and handles click toggling, anchored ranges and
 * drag-box selection over list indices. Ranges and boxes are stored as pending indices, because
 * their ids may not be loaded yet. resolve turns them into ids once idAt can supply every one,
 * merging them with a base set captured at the start. A drag runs beginBox, box, then endBox or
 * cancelBox, and cancelBox restores the pre-drag selection.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

/** Bee catalog selection with toggling, anchored ranges and box selection, capped at {@link #LIMIT} ids. */
final class DesignerCatalogSelection {
    static final int LIMIT = 4096;

    private final Set<String> ids = new LinkedHashSet<>();
    /**
     * Index of the last toggle or range start, -1 when none.
     */
    private int anchor = -1;
    private List<Integer> pending = List.of();
    /**
     * Ids kept under a pending range or box; empty when it replaces the selection.
     */
    private Set<String> base = Set.of();
    private Set<String> beforeBox;

    /**
     * Returns a copy, so later changes do not show through it.
     */
    Set<String> ids() { return Collections.unmodifiableSet(new LinkedHashSet<>(ids)); }
    boolean contains(String id) { return ids.contains(id); }
    int size() { return ids.size(); }

    boolean toggle(int index, String id) {
        pending = List.of();
        anchor = index;
        // Removal always succeeds; adding is refused once LIMIT ids are held.
        if (ids.remove(id)) return true;
        return ids.size() < LIMIT && ids.add(id);
    }

    boolean range(int target, boolean accumulate) {
        pending = List.of();
        int first = anchor >= 0 ? anchor : target;
        // Anchor 10 and target 4106 would cover 4097 indices, so the range is refused.
        if (Math.abs(target - first) >= LIMIT) return false;
        if (anchor < 0) anchor = target;
        List<Integer> range = new ArrayList<>();
        int step = target < first ? -1 : 1;
        // Both ends are inclusive in either direction: anchor 7 and target 4 give 7, 6, 5, 4.
        for (int index = first; index != target + step; index += step) range.add(index);
        base = accumulate ? new LinkedHashSet<>(ids) : Set.of();
        pending = List.copyOf(range);
        return true;
    }

    int missing(IntFunction<String> idAt) {
        // Returns the first index whose id is not available yet, so the caller knows what to load.
        for (int index : pending) if (idAt.apply(index) == null) return index;
        return -1;
    }

    /** Applies resolved pending indices and returns true after mutating the selection. */
    boolean resolve(IntFunction<String> idAt) {
        // Nothing is applied until every pending index has an id.
        if (pending.isEmpty() || missing(idAt) >= 0) return false;
        Set<String> next = new LinkedHashSet<>(base);
        for (int index : pending) next.add(idAt.apply(index));
        pending = List.of();
        // pending is already cleared, so a merge over LIMIT is dropped and the selection stays
        // unchanged.
        if (next.size() > LIMIT) return false;
        ids.clear();
        ids.addAll(next);
        return true;
    }

    boolean waiting() { return !pending.isEmpty(); }

    void beginBox(boolean accumulate) {
        beforeBox = new LinkedHashSet<>(ids);
        base = accumulate ? new LinkedHashSet<>(ids) : Set.of();
        pending = List.of();
    }

    boolean box(List<Integer> indices, IntFunction<String> idAt) {
        if (indices.size() > LIMIT) { pending = List.of(); return false; }
        pending = List.copyOf(indices);
        // An empty box falls back to base: the prior ids when accumulating, otherwise none.
        if (indices.isEmpty()) { ids.clear(); ids.addAll(base); return true; }
        // True when applied or still waiting; false when base plus the box went over LIMIT.
        return resolve(idAt) || waiting();
    }

    /**
     * Commits the drag by forgetting the pre-drag copy.
     */
    void endBox() { beforeBox = null; }

    void cancelBox() {
        if (beforeBox != null) {
            ids.clear();
            ids.addAll(beforeBox);
            beforeBox = null;
        }
        pending = List.of();
    }

    boolean add(Collection<String> append) {
        pending = List.of();
        Set<String> next = new LinkedHashSet<>(ids);
        next.addAll(append);
        // All or nothing: nothing is added if the union would exceed LIMIT.
        if (next.size() > LIMIT) return false;
        ids.clear();
        ids.addAll(next);
        return true;
    }

    boolean replace(Collection<String> selected) {
        Set<String> next = new LinkedHashSet<>(selected);
        if (next.size() > LIMIT) return false;
        // clear also drops the anchor and any pending range.
        clear();
        ids.addAll(next);
        return true;
    }

    void resetOrder() { cancelBox(); anchor = -1; }

    void clear() { ids.clear(); beforeBox = null; pending = List.of(); anchor = -1; }
}
