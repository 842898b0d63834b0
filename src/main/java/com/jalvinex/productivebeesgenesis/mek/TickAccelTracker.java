package com.jalvinex.productivebeesgenesis.mek;

/**
 * Counts the virtual ticks a tick accelerator gave a machine and hands them out as batches.
 */
public final class TickAccelTracker {
    private long pendingTicks;

    /** Adds accelerated ticks; non-positive amounts are ignored. */
    public void addVirtualTicks(int ticks) {
        if (ticks > 0) {
            pendingTicks = Math.min(Long.MAX_VALUE - ticks, pendingTicks) + ticks;
        }
    }

    /** Takes at most {@code max} pending ticks and returns how many were taken. */
    public int takeVirtualTicks(int max) {
        int taken = (int) Math.min(Math.max(0, max), pendingTicks);
        pendingTicks -= taken;
        return taken;
    }

    public long pendingTicks() {
        return pendingTicks;
    }
}
