package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

/**
 * One time budget per game tick shared by all ME work of this mod's machines (inserts, extracts,
 * probes). Once a tick has used it up, or one operation in it was pathologically slow, further
 * optional work waits for the next tick.
 */
final class Ae2GlobalInsertBudget {
    static final long TICK_BUDGET_NANOS = 10_000_000L;

    private static long tick = Long.MIN_VALUE;
    private static long spentNanos;
    private static boolean pathological;

    private Ae2GlobalInsertBudget() {
    }

    static synchronized void recordCost(long gameTick, long costNanos) {
        roll(gameTick);
        spentNanos = SaturatingMath.saturatingAdd(spentNanos, Math.max(0L, costNanos));
    }

    /** Same as {@link #recordCost(long, long)}; an operation above the threshold also exhausts the tick. */
    static synchronized void recordCost(long gameTick, long costNanos, long thresholdNanos) {
        recordCost(gameTick, costNanos);
        if (costNanos > thresholdNanos) {
            pathological = true;
        }
    }

    static synchronized boolean isExhausted(long gameTick) {
        roll(gameTick);
        return pathological || spentNanos >= TICK_BUDGET_NANOS;
    }

    private static void roll(long gameTick) {
        if (tick != gameTick) {
            tick = gameTick;
            spentNanos = 0L;
            pathological = false;
        }
    }
}
