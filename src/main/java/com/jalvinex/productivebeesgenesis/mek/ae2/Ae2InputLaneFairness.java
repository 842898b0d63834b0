package com.jalvinex.productivebeesgenesis.mek.ae2;

final class Ae2InputLaneFairness {
    static final int UNLIMITED_LANES = Integer.MAX_VALUE;

    private Ae2InputLaneFairness() {}

    // Rounded-up share of items per lane; with a single lane there is no limit.
    static int emptyLaneBudget(int items, int lanes) {
        if (lanes <= 1) return Integer.MAX_VALUE;
        if (items <= 0) return 0;
        // Example: 10 items over 3 lanes gives 4 per lane.
        return Math.max(1, (items + lanes - 1) / lanes);
    }

    static int remainingLaneBudget(int budget, int used) {
        // MAX_VALUE marks an unlimited budget, so it passes through unchanged; otherwise the
        // result never goes below zero, e.g. budget 3 with 5 used gives 0.
        if (budget == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return Math.max(0, budget - used);
    }

    // Rounded-up share of the total per lane, at least 1 when anything is left.
    static long typeQuotaShare(long total, int lanes) {
        if (lanes <= 1) return total;
        if (total <= 0) return 0;
        // The long addition keeps the rounding from overflowing for large totals.
        return Math.max(1L, (total + lanes - 1L) / lanes);
    }

    static boolean shouldRunPass(int pending, boolean forced) {
        return pending == 0 || forced;
    }
}
