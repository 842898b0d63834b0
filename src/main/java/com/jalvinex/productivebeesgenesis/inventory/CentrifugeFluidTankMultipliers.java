package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.IntSupplier;

/**
 * How many times the base capacity a centrifuge factory's fluid output tank holds, per tier.
 */
public final class CentrifugeFluidTankMultipliers {
    private static final int[] MEKANISM = {2, 4, 8, 16};
    private static final int[] MEKANISM_EXTRAS = {32, 64, 128, 256};

    private CentrifugeFluidTankMultipliers() {
    }

    public static IntSupplier forFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM, tierOrdinal);
    }

    public static IntSupplier forMEFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM_EXTRAS, tierOrdinal);
    }
}
