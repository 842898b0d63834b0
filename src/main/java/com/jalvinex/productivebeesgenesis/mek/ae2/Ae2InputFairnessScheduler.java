package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

/**
 * Counts how much of each ME item a machine pulled within a 10 s window, so keys that got less
 * are served first next time.
 */
final class Ae2InputFairnessScheduler {
    private static final long WINDOW_NANOS = 10_000_000_000L;
    private static final int MAX_KEYS = 256;

    private final Object2LongOpenHashMap<AEItemKey> served = new Object2LongOpenHashMap<>();
    private long windowStart = System.nanoTime();

    long served(AEItemKey key) {
        roll();
        return served.getLong(key);
    }

    void recordServed(AEItemKey key, int amount) {
        if (amount <= 0) {
            return;
        }
        roll();
        // A full window starts over rather than growing without bound.
        if (served.size() >= MAX_KEYS && !served.containsKey(key)) {
            served.clear();
        }
        long total = served.getLong(key) + amount;
        served.put(key, total < 0L ? Long.MAX_VALUE : total);
    }

    private void roll() {
        long now = System.nanoTime();
        if (now - windowStart >= WINDOW_NANOS) {
            served.clear();
            windowStart = now;
        }
    }
}
