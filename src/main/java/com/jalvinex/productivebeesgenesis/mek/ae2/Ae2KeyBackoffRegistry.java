package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backoff per key (e.g. per ME item), so one key the network keeps refusing does not hold up the
 * others. Holds at most 256 keys and forgets the least recently used one beyond that.
 */
final class Ae2KeyBackoffRegistry<K> {
    private static final int MAX_KEYS = 256;
    private static final long BASE_NANOS = 250_000_000L;
    private static final long MAX_NANOS = 10_000_000_000L;
    private static final int MAX_FAILURE_STEPS = 6;

    private final LinkedHashMap<K, Backoff> entries = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, Backoff> eldest) {
            return size() > MAX_KEYS;
        }
    };

    boolean shouldSkip(K key, long nowNanos) {
        Backoff entry = entries.get(key);
        return entry != null && nowNanos - entry.untilNanos < 0L;
    }

    /** Example: 250 ms after the first failure, doubling up to 8 s, capped at 10 s. */
    void recordFailure(K key, long nowNanos) {
        Backoff entry = entries.computeIfAbsent(key, ignored -> new Backoff());
        entry.failures = Math.min(MAX_FAILURE_STEPS, entry.failures + 1);
        entry.untilNanos = nowNanos + Math.min(MAX_NANOS, BASE_NANOS << (entry.failures - 1));
    }

    void recordSuccess(K key) {
        entries.remove(key);
    }

    /** A success that still pauses the key for {@code delayNanos} (none when 0). */
    void recordSuccess(K key, long nowNanos, long delayNanos) {
        if (delayNanos <= 0L) {
            entries.remove(key);
            return;
        }
        Backoff entry = entries.computeIfAbsent(key, ignored -> new Backoff());
        entry.failures = 0;
        entry.untilNanos = nowNanos + Math.min(MAX_NANOS, delayNanos);
    }

    private static final class Backoff {
        private int failures;
        private long untilNanos;
    }
}
