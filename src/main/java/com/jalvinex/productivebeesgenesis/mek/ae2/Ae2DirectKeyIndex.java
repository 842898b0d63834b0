package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Filter rows by the exact key they name. Incomplete when some direct row could not be decoded. */
final class Ae2DirectKeyIndex<K> {
    private static final int[] NONE = new int[0];

    private final Map<K, int[]> slots;
    private final boolean complete;

    private Ae2DirectKeyIndex(Map<K, int[]> slots, boolean complete) {
        this.slots = slots;
        this.complete = complete;
    }

    /** Indexes the rows whose fingerprint is direct; {@code keys[i]} is row i's decoded key or null. */
    static <K> Ae2DirectKeyIndex<K> build(String[] fingerprints, K[] keys) {
        Map<K, int[]> slots = new HashMap<>();
        boolean complete = true;
        for (int row = 0; row < fingerprints.length; row++) {
            if (!Ae2InputFilter.isDirectFingerprint(fingerprints[row])) {
                continue;
            }
            K key = row < keys.length ? keys[row] : null;
            if (key == null) {
                complete = false;
                continue;
            }
            int[] rows = slots.getOrDefault(key, NONE);
            int[] grown = Arrays.copyOf(rows, rows.length + 1);
            grown[rows.length] = row;
            slots.put(key, grown);
        }
        return new Ae2DirectKeyIndex<>(slots, complete);
    }

    boolean isComplete() {
        return complete;
    }

    /** The rows naming the key, in ascending order; empty when none. */
    int[] slotsFor(K key) {
        return slots.getOrDefault(key, NONE);
    }
}
