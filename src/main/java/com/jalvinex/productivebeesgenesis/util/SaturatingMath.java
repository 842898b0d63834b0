package com.jalvinex.productivebeesgenesis.util;

/**
 * long arithmetic that clamps to the type's range instead of wrapping.
 */
public final class SaturatingMath {
    private SaturatingMath() {}

    public static long saturatingAdd(long a, long b) {
        long sum = a + b;
        // Overflow happened only if both operands have the sign the sum lacks.
        if (((a ^ sum) & (b ^ sum)) < 0L) return a < 0L ? Long.MIN_VALUE : Long.MAX_VALUE;
        return sum;
    }

    public static long saturatingMultiply(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        // The product fits when the high half is just the sign extension of the low half.
        if ((high == 0L && low >= 0L) || (high == -1L && low < 0L)) return low;
        return (a < 0L) == (b < 0L) ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    public static int saturatingToInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
