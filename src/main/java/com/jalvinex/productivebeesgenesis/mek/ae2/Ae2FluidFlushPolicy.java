package com.jalvinex.productivebeesgenesis.mek.ae2;

final class Ae2FluidFlushPolicy {
    private static final long SATURATION_ACCUMULATE_THRESHOLD_MB = 250_000L;

    private Ae2FluidFlushPolicy() {
    }

    static boolean shouldFlush(boolean anyStoreAccepted,
                               boolean saturatedByPending,
                               long newPendingTotalMb,
                               long largestStoreCapacityMb) {
        // No store accepted, so holding fluid back gains nothing; flush now.
        if (!anyStoreAccepted) {
            return true;
        }

        // Keep accumulating until the pending amount reaches the larger of the fixed threshold and the largest capacity
        long flushThresholdMb = Math.max(SATURATION_ACCUMULATE_THRESHOLD_MB, largestStoreCapacityMb);
        // Flushes once pending is saturated or reaches the threshold; e.g. with largest capacity
        // 400,000 mB, pending must reach 400,000, but with capacity 100,000 the 250,000 floor
        // applies.
        return saturatedByPending || newPendingTotalMb >= flushThresholdMb;
    }
}
