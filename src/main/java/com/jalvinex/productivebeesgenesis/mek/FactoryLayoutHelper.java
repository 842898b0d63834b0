package com.jalvinex.productivebeesgenesis.mek;

/**
 * Screen layout of the centrifuge factory by its number of processes. Processes are columns of one
 * input and three outputs; up to 7 processes fit the standard 176-pixel screen, more widen it by 19
 * pixels each.
 */
public final class FactoryLayoutHelper {
    private static final int STANDARD_WIDTH = 176;
    private static final int WIDE_START_X = 27;
    private static final int COLUMN_SPACING = 19;
    /** Right margin of a widened screen, after the last column. */
    private static final int WIDE_MARGIN = 12;

    private FactoryLayoutHelper() {
    }

    public static int getImageWidthAddition(int processes) {
        return Math.max(0, WIDE_START_X + processes * COLUMN_SPACING + WIDE_MARGIN - STANDARD_WIDTH);
    }

    /** X of the inventory label; -1 means centred on the (widened) screen. */
    public static int getInventoryLabelX(int processes) {
        return getImageWidthAddition(processes) > 0 ? -1 : 8;
    }

    /** Tiers above ultimate (Evolved Mekanism's, Mekanism Extras') with more than nine processes. */
    public static boolean isEMHighTier(int processes) {
        return processes > 9;
    }

    /** X of the energy slot on high tiers, in the centre of the widened screen's left part. */
    public static int getEnergySlotX(int processes) {
        return 7 + getImageWidthAddition(processes) / 2;
    }

    /** X of the first process column. */
    public static int getBaseX(int processes) {
        return switch (processes) {
            case 3 -> 55;
            case 5 -> 35;
            case 7 -> 29;
            default -> WIDE_START_X;
        };
    }

    /** Spacing between process columns. */
    public static int getBaseXMult(int processes) {
        return switch (processes) {
            case 3 -> 38;
            case 5 -> 26;
            default -> COLUMN_SPACING;
        };
    }

    /** X of the fluid gauge, right of the last column. */
    public static int getFluidTankX(int processes) {
        return getBaseX(processes) + processes * getBaseXMult(processes) + 2;
    }

    /** Y of the fluid gauge, level with the output slots. */
    public static int getFluidTankY(int processes) {
        return 56;
    }
}
