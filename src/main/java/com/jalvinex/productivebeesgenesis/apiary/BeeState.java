package com.jalvinex.productivebeesgenesis.apiary;

import java.util.Locale;

/**
 * What one apiary bee slot is doing this tick. The GUI and /pbgoutput show it through
 * {@link #translationKey()}.
 */
public enum BeeState {
    EMPTY,
    WORKING,
    WAITING_ENERGY,
    WAITING_FLOWER,
    WAITING_RESOURCE,
    WAITING_OUTPUT,
    WAITING_FROZEN_OUTPUT,
    PRODUCTION_SUSPENDED,
    RESOURCE_PREPARATION_FAILED,
    UNSUPPORTED_BEE;

    public String translationKey() {
        return "gui.productivebeesgenesis.apiary.state." + name().toLowerCase(Locale.ROOT);
    }
}
