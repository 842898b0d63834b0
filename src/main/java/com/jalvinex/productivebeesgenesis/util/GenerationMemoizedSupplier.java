/*
 * Memoizes a source supplier's result against a generation counter. get compares the volatile
 * cached pair with the current generation without locking; on a miss, the synchronized refresh
 * rechecks, calls the source, and keeps the result only if the generation held steady.
 */
package com.jalvinex.productivebeesgenesis.util;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class GenerationMemoizedSupplier<T> implements Supplier<T> {

    private final Supplier<T> source;
    private final LongSupplier generation;
    private volatile Value<T> cached;

    public GenerationMemoizedSupplier(Supplier<T> source, LongSupplier generation) {
        this.source = source;
        this.generation = generation;
    }

    @Override
    public T get() {
        long currentGeneration = generation.getAsLong();
        Value<T> current = cached;
        if (current != null && current.generation() == currentGeneration) {
            return current.value();
        }
        return refresh();
    }

    private synchronized T refresh() {
        long currentGeneration = generation.getAsLong();
        Value<T> current = cached;
        if (current != null && current.generation() == currentGeneration) {
            return current.value();
        }

        // Clearing first makes other readers miss and wait on the lock instead of reusing the old
        // value.
        cached = null;
        T value = source.get();
        // Only cache if the generation did not change while computing.
        if (value != null && generation.getAsLong() == currentGeneration) {
            cached = new Value<>(currentGeneration, value);
        }
        return value;
    }

    /**
     * One immutable record lets a single volatile read see value and generation together.
     */
    private record Value<T>(long generation, T value) {}
}
