package com.jalvinex.productivebeesgenesis.apiary;

/**
 * The bee mod's productivity gene (0 normal, 1 medium, 2 high, 3 very high) applied to produce:
 * each level adds half of the base amount, so very high gives two and a half times the base.
 */
public final class BeeProductivityGene {
    private BeeProductivityGene() {
    }

    /** The item count for a base count, rounded up; levels outside 0..3 are clamped. */
    public static long adjustCount(long base, int level) {
        if (base <= 0L) {
            return 0L;
        }
        long scaled = Math.multiplyExact(base, 2L + Math.clamp(level, 0, 3));
        return (scaled + 1L) / 2L;
    }

    /** The number of whole stacks for a base stack count, rounded down and capped at int range. */
    static int adjustStackCount(int base, int level) {
        if (base <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, (long) base * (2L + Math.clamp(level, 0, 3)) / 2L);
    }
}
