package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.IntSupplier;

/** Tier tables of the centrifuge multipliers. */
final class StackMultipliers {
    private StackMultipliers() {
    }

    /**
     * The table's value for the tier; tiers past the table keep doubling from its last value
     * (capped at 2^30), negative tiers use the first value.
     */
    static IntSupplier of(int[] table, int tierOrdinal) {
        int tier = Math.max(0, tierOrdinal);
        int last = table.length - 1;
        int value = tier <= last ? table[tier]
                : (int) Math.min(1L << 30, (long) table[last] << Math.min(30, tier - last));
        return () -> value;
    }
}
