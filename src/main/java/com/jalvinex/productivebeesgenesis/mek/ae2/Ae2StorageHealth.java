/*
 * Flags storage operations slower than 5 ms and derives a delay for successful extracts.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

final class Ae2StorageHealth {
    static final long PATHOLOGICAL_OPERATION_NANOS = 5_000_000L;

    private Ae2StorageHealth() {}

    static boolean isPathological(long durationNanos) {
        return durationNanos > PATHOLOGICAL_OPERATION_NANOS;
    }

    static long successfulExtractDelay(long durationNanos) {
        if (!isPathological(durationNanos)) return 0L;
        // Cap at 500 ms, then double: 8 ms gives 16 ms, 2 s gives 1 s.
        return Math.min(500_000_000L, durationNanos) * 2L;
    }
}
