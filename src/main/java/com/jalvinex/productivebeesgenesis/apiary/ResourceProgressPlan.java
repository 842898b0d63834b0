package com.jalvinex.productivebeesgenesis.apiary;

/**
 * One progress step of a resource bee: how many ticks advance, how many cycles complete and the
 * ticks left over. Progress may run at most into the cycle after the last one the account can
 * take, so completed cycles never exceed the committed count and unpaid ticks are not advanced.
 */
record ResourceProgressPlan(int advancedTicks, long completedCycles, int remainingTicks) {

    static ResourceProgressPlan plan(int previousTicks, int required, int advanceTicks, long committedCycles) {
        if (required < 1 || previousTicks < 0 || advanceTicks < 0 || committedCycles < 0L) {
            throw new IllegalArgumentException("Invalid resource progress");
        }
        // The furthest total progress the committed cycles allow: all of them plus a partial one.
        long limit = committedCycles >= Long.MAX_VALUE / required - 1L
                ? Long.MAX_VALUE
                : (committedCycles + 1L) * required - 1L;
        int advanced = (int) Math.max(0L, Math.min(advanceTicks, limit - previousTicks));
        long total = (long) previousTicks + advanced;
        long completed = Math.min(total / required, committedCycles);
        return new ResourceProgressPlan(advanced, completed, (int) (total - completed * required));
    }
}
