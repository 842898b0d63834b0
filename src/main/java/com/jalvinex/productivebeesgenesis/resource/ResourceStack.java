/*
 * Pairs a resource key with a strictly positive BigInteger amount and checks both at construction.
 * It also gives a long view of the amount and converts to a recipe output with a chance.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.Objects;

/** Positive exact amount of one resource. */
public record ResourceStack(ResourceKey key, BigInteger exactAmount) {
    public ResourceStack(ResourceKey key, long amount) {
        this(key, BigInteger.valueOf(amount));
    }

    public ResourceStack {
        Objects.requireNonNull(key);
        if (exactAmount == null || exactAmount.signum() <= 0) {
            throw new IllegalArgumentException("Resource stack amount must be positive");
        }
    }

    public long amount() {
        // Throws ArithmeticException when the amount is outside the long range.
        return exactAmount.longValueExact();
    }

    public ResourceProductionRecipe.Output output(double chance) {
        return new ResourceProductionRecipe.Output(key, exactAmount, chance);
    }
}
