/*
 * Lets an object report whether its resource bridge, and separately its mixed bridge, is ready.
 */
package com.jalvinex.productivebeesgenesis.resource;

public interface PbResourceBridge {
    boolean productivebeesgenesis$resourceBridgeReady();

    default boolean productivebeesgenesis$mixedBridgeReady() {
        return false;
    }
}
