package com.jalvinex.productivebeesgenesis.mek.ae2;

/**
 * Time-based backoff of one kind of ME work (input pulls, energy, returns, pushes). Times are
 * {@link System#nanoTime()} values and compared by difference, so any clock origin works.
 */
public final class Ae2PushBackoff {
    /** First failure waits one tick; each further one doubles it. */
    private static final long BASE_NANOS = 50_000_000L;
    private static final long MAX_NANOS = 5_000_000_000L;
    private static final int MAX_FAILURE_STEPS = 7;

    private long backoffEndNanos = System.nanoTime();
    private int failures;

    /** When the current backoff ends; in the past while none is active. */
    public long getBackoffEndNanos() {
        return backoffEndNanos;
    }

    public boolean shouldSkip(long nowNanos) {
        return nowNanos - backoffEndNanos < 0L;
    }

    /** Example: the 1st, 2nd and 3rd failure in a row wait 50, 100 and 200 ms, capped at 5 s. */
    public void recordFailure(long nowNanos) {
        failures = Math.min(MAX_FAILURE_STEPS, failures + 1);
        backoffEndNanos = nowNanos + Math.min(MAX_NANOS, BASE_NANOS << (failures - 1));
    }

    public void recordSuccess() {
        failures = 0;
        backoffEndNanos = System.nanoTime();
    }

    /** A success that still asks for a pause, e.g. after a slow but complete operation. */
    public void recordSuccessWithDelay(long nowNanos, long delayNanos) {
        failures = 0;
        backoffEndNanos = nowNanos + Math.max(0L, Math.min(MAX_NANOS, delayNanos));
    }

    /**
     * A slow operation that also degraded: waits twice its cost (at least one tick, at most 1 s),
     * without counting as a failure.
     */
    public void recordSlowOperation(long nowNanos, long costNanos) {
        long delay = Math.max(BASE_NANOS, Ae2StorageHealth.successfulExtractDelay(Math.max(costNanos, 0L)));
        long end = nowNanos + delay;
        if (end - backoffEndNanos > 0L) {
            backoffEndNanos = end;
        }
    }
}
