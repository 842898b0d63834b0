package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

/**
 * What one machine (or one standalone resource output) spent on ME operations in the current game
 * tick, against a budget of {@link Ae2PushLimits#INSERT_TIME_BUDGET_NANOS}. It also remembers the
 * slowest operation of the previous tick to ask for a pause after slow successes.
 */
final class Ae2InsertCostTracker {
    private Object network;
    private long tick = Long.MIN_VALUE;
    private long tileSpentNanos;
    private long tickMaxCostNanos;
    private long previousTickMaxCostNanos;

    /** Switching networks drops what was measured on the old one. */
    void useNetwork(Object storage) {
        if (network != storage) {
            network = storage;
            previousTickMaxCostNanos = 0L;
            tickMaxCostNanos = 0L;
        }
    }

    /**
     * An operation on {@code scope} (the network, or the server when there is no storage). Work on
     * any scope counts for this machine; only slow operations on the current network ask for a
     * pause.
     */
    void recordForNetwork(Object scope, long gameTick, long costNanos) {
        roll(gameTick);
        tileSpentNanos = SaturatingMath.saturatingAdd(tileSpentNanos, Math.max(0L, costNanos));
        if (scope == network) {
            tickMaxCostNanos = Math.max(tickMaxCostNanos, costNanos);
        }
    }

    /**
     * A shared insert made on behalf of several machines. It is not charged to this machine here;
     * each participant is charged its share afterwards through {@link #record}.
     */
    void recordSharedTotal(long gameTick, long costNanos) {
        roll(gameTick);
        tickMaxCostNanos = Math.max(tickMaxCostNanos, costNanos);
    }

    void record(long gameTick, long costNanos) {
        roll(gameTick);
        long cost = Math.max(0L, costNanos);
        tileSpentNanos = SaturatingMath.saturatingAdd(tileSpentNanos, cost);
        tickMaxCostNanos = Math.max(tickMaxCostNanos, cost);
    }

    long tileSpentThisTickNanos(long gameTick) {
        roll(gameTick);
        return tileSpentNanos;
    }

    boolean isExhausted(long gameTick) {
        roll(gameTick);
        return tileSpentNanos >= Ae2PushLimits.INSERT_TIME_BUDGET_NANOS;
    }

    /** Pause asked after a success: twice the slowest recent operation once it was pathological. */
    long successDelayNanos() {
        return Ae2StorageHealth.successfulExtractDelay(Math.max(tickMaxCostNanos, previousTickMaxCostNanos));
    }

    void reset() {
        network = null;
        tick = Long.MIN_VALUE;
        tileSpentNanos = 0L;
        tickMaxCostNanos = 0L;
        previousTickMaxCostNanos = 0L;
    }

    private void roll(long gameTick) {
        if (tick != gameTick) {
            tick = gameTick;
            tileSpentNanos = 0L;
            previousTickMaxCostNanos = tickMaxCostNanos;
            tickMaxCostNanos = 0L;
        }
    }
}
