package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.IntSupplier;

/**
 * How many stacks a centrifuge factory's input slot holds, per tier. Mekanism Extras tiers
 * (absolute to infinite) continue the doubling of the Mekanism tiers.
 */
public final class CentrifugeInputStackMultipliers {
    private static final int[] MEKANISM = {1, 2, 4, 8};
    private static final int[] MEKANISM_EXTRAS = {16, 32, 64, 128};

    private CentrifugeInputStackMultipliers() {
    }

    /** Mekanism factory tiers (basic to ultimate, then Evolved Mekanism's); later tiers keep doubling. */
    public static IntSupplier forFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM, tierOrdinal);
    }

    /** Mekanism Extras factory tiers. */
    public static IntSupplier forMEFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM_EXTRAS, tierOrdinal);
    }
}
