package com.jalvinex.productivebeesgenesis.mek;

/**
 * A centrifuge factory that accepts tick acceleration (JDTE time fluid and the like) as batched
 * virtual ticks instead of extra full ticks.
 */
public interface IJdteCentrifugeFactory {
    /** Adds accelerated ticks to be run as one batch. */
    void productivebeesgenesis$accumulateAcceleratedTicks(int amplifier);

    /** Runs the accumulated ticks now, at most once per game time. */
    void productivebeesgenesis$flushAcceleratedTicks();
}
