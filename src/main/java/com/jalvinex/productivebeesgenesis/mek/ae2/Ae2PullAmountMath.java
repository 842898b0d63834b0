package com.jalvinex.productivebeesgenesis.mek.ae2;

/** Pull amounts of configured filter rows. */
final class Ae2PullAmountMath {
    private Ae2PullAmountMath() {
    }

    /**
     * How much may be pulled this round: what is available above the reserve, bounded by the row's
     * own amount and the global cap unless the row is unlimited (a bound of 0 or less means none).
     * Example: requested 32, available 100, reserve 80 gives 20; unlimited with the same reserve
     * gives 20 too, and without a reserve 100.
     */
    static long effectiveLimit(long requested, long available, boolean reserved, boolean unlimited,
            long globalMax, long reserve) {
        long limit = Math.max(0L, available);
        if (reserved) {
            limit = Math.max(0L, limit - Math.max(0L, reserve));
        }
        if (!unlimited) {
            if (requested > 0L) {
                limit = Math.min(limit, requested);
            }
            if (globalMax > 0L) {
                limit = Math.min(limit, globalMax);
            }
        }
        return limit;
    }
}
