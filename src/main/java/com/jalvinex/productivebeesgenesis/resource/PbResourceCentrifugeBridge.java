/*
 * Hooks a centrifuge exposes: a required time modifier, an energy modifier defaulting to 1.0, and
 * a power-ready flag defaulting to false.
 */
package com.jalvinex.productivebeesgenesis.resource;

public interface PbResourceCentrifugeBridge {
    double productivebeesgenesis$resourceTimeModifier();

    default double productivebeesgenesis$resourceEnergyModifier() {
        return 1.0;
    }

    default boolean productivebeesgenesis$resourcePowerReady() {
        return false;
    }
}
