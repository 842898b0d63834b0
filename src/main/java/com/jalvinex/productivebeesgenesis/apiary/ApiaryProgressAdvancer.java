package com.jalvinex.productivebeesgenesis.apiary;

/**
 * How many ticks one bee cycle takes in the apiary.
 */
final class ApiaryProgressAdvancer {
    private ApiaryProgressAdvancer() {
    }

    /**
     * The cycle length: {@code maxMinimum} ticks divided by the speed multiplier and rounded up,
     * never below 1 nor above {@code maxMinimum}. Quick mode finishes a cycle every tick. A
     * multiplier that is not a positive finite number counts as 1.
     */
    static int requiredTicks(BeeSlot slot, int maxMinimum, float multiplier, boolean quickMode) {
        int cap = Math.max(1, maxMinimum);
        if (quickMode) {
            return 1;
        }
        if (!Float.isFinite(multiplier) || multiplier <= 0F) {
            return cap;
        }
        double ticks = Math.ceil(cap / (double) multiplier);
        return (int) Math.max(1D, Math.min(cap, ticks));
    }
}
