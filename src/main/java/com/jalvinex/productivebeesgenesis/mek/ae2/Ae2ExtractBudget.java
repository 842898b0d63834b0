package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

/**
 * Per-machine time budget for ME extracts and stock queries within one game tick. The first
 * extract of a tick is always allowed, so a slow network still makes progress; further ones fit
 * 250 us per pull entry, at most 2 ms, including what the machine spent on inserts.
 */
final class Ae2ExtractBudget {
    private static final long PER_ENTRY_NANOS = 250_000L;
    private static final long MAX_TICK_NANOS = 2_000_000L;

    private long tick = Long.MIN_VALUE;
    private long spentNanos;
    private int extracts;

    boolean canExtractNow(long gameTick, int entries, long tileSpentNanos) {
        roll(gameTick);
        if (extracts == 0) {
            return true;
        }
        long budget = Math.min(MAX_TICK_NANOS, SaturatingMath.saturatingMultiply(PER_ENTRY_NANOS, Math.max(1, entries)));
        return SaturatingMath.saturatingAdd(spentNanos, Math.max(0L, tileSpentNanos)) < budget;
    }

    /** A stock query; it costs time but is not an extract. */
    void recordProbe(long gameTick, long costNanos) {
        roll(gameTick);
        spentNanos = SaturatingMath.saturatingAdd(spentNanos, Math.max(0L, costNanos));
    }

    void record(long gameTick, long costNanos) {
        recordProbe(gameTick, costNanos);
        extracts++;
    }

    private void roll(long gameTick) {
        if (tick != gameTick) {
            tick = gameTick;
            spentNanos = 0L;
            extracts = 0;
        }
    }
}
