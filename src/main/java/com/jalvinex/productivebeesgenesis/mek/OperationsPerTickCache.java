package com.jalvinex.productivebeesgenesis.mek;

import java.util.function.IntSupplier;

/**
 * Holds a machine's operations per tick between upgrade changes. The value is worked out on the
 * first read after {@link #invalidate()} and then reused.
 */
public final class OperationsPerTickCache {
    private boolean valid;
    private int value;

    /** The cached value, computed with {@code compute} when none is held. */
    public int get(IntSupplier compute) {
        if (!valid) {
            value = Math.max(1, compute.getAsInt());
            valid = true;
        }
        return value;
    }

    /** Drops the cached value, e.g. after speed upgrades changed. */
    public void invalidate() {
        valid = false;
    }
}
