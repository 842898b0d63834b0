package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.IntSupplier;

/**
 * How many stacks a centrifuge factory's output slots hold, per tier: twice the input, since one
 * input yields several outputs.
 */
public final class CentrifugeOutputStackMultipliers {
    private static final int[] MEKANISM = {2, 4, 8, 16};
    private static final int[] MEKANISM_EXTRAS = {32, 64, 128, 256};

    private CentrifugeOutputStackMultipliers() {
    }

    public static IntSupplier forFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM, tierOrdinal);
    }

    public static IntSupplier forMEFactory(int tierOrdinal) {
        return StackMultipliers.of(MEKANISM_EXTRAS, tierOrdinal);
    }
}
