package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Energy amounts for pulling AE2 grid power into a machine buffer. None of them goes negative. */
final class Ae2EnergyMath {
    private static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    private Ae2EnergyMath() {
    }

    /** Room left in a buffer; 0 when it is full or over-full. */
    static long remainingCapacity(long current, long max) {
        long stored = Math.max(0L, current);
        return max <= stored ? 0L : max - stored;
    }

    /**
     * What a batch still lacks, bounded by the room left. Example: 300 stored, 1000 required, 500
     * room gives 500; 1200 stored gives 0.
     */
    static long requiredShortfall(long current, long required, long remaining) {
        long missing = Math.max(0L, required - Math.max(0L, current));
        return Math.max(0L, Math.min(remaining, missing));
    }

    /**
     * Whole FE to request so that the retained joules plus the request fill at most {@code missing}
     * joules. Rounded down, so the grid is never drained beyond what fits.
     */
    static long requestedFe(long missing, BigDecimal retainedJoules, double joulesPerFe) {
        if (missing <= 0L || !Double.isFinite(joulesPerFe) || joulesPerFe <= 0.0D) {
            return 0L;
        }
        BigDecimal stillMissing = BigDecimal.valueOf(missing)
                .subtract(retainedJoules == null ? BigDecimal.ZERO : retainedJoules);
        if (stillMissing.signum() <= 0) {
            return 0L;
        }
        BigDecimal fe = stillMissing.divide(BigDecimal.valueOf(joulesPerFe), 0, RoundingMode.FLOOR);
        return fe.compareTo(MAX_LONG) >= 0 ? Long.MAX_VALUE : fe.longValue();
    }
}
