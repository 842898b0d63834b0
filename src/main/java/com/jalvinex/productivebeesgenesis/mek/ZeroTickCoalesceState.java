package com.jalvinex.productivebeesgenesis.mek;

import java.util.function.IntSupplier;

/**
 * Per-process state for machines that finish several operations in one tick (speed upgrades
 * bring the required ticks below one). The operations of one game tick are coalesced: the output
 * handler and the cached recipe ask how many operations may still run in this tick, and record
 * the ones that ran.
 */
public final class ZeroTickCoalesceState implements IntSupplier {
    private final IntSupplier operationsPerTick;
    private long tick = Long.MIN_VALUE;
    private int used;

    public ZeroTickCoalesceState(IntSupplier operationsPerTick) {
        this.operationsPerTick = operationsPerTick;
    }

    /** Operations this process may run per tick, at least 1. */
    public int operationsPerTick() {
        return Math.max(1, operationsPerTick.getAsInt());
    }

    /** Most operations one tick may coalesce into the output slot (the output handler's cap). */
    @Override
    public int getAsInt() {
        return operationsPerTick();
    }

    /** Operations still allowed in {@code gameTime}. */
    public int remaining(long gameTime) {
        roll(gameTime);
        return Math.max(0, operationsPerTick() - used);
    }

    /** Records {@code operations} finished in {@code gameTime}; returns how many were allowed. */
    public int record(long gameTime, int operations) {
        int allowed = Math.min(Math.max(0, operations), remaining(gameTime));
        used += allowed;
        return allowed;
    }

    private void roll(long gameTime) {
        if (gameTime != tick) {
            tick = gameTime;
            used = 0;
        }
    }
}
