package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mek.DevModeManager;

/**
 * Logging whose detail follows {@link DevModeManager}: errors are always logged with their cause,
 * and the stack trace is added only while dev logging is on, so checks that fail often (such as
 * crafting previews) do not flood the log.
 */
public final class DevLog {
    private DevLog() {}

    public static void error(String message, Throwable cause) {
        if (DevModeManager.isLoggingEnabled()) ProductiveBeesGenesis.LOGGER.error(message, cause);
        else ProductiveBeesGenesis.LOGGER.error("{}: {}", message, String.valueOf(cause));
    }
}
