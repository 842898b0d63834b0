package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.config.ModConfig;

/**
 * Logistics switches read from the server config, cached per game tick. invalidate() drops the
 * cache after a config publish or session change.
 */
public final class ExternalLogisticsSettings {
    private record Cached(long gameTime, boolean directContainerOutput) {}

    private static volatile Cached cached;

    private ExternalLogisticsSettings() {}

    /** False while the server specs are not loaded. */
    public static boolean directContainerOutput(long gameTime) {
        Cached current = cached;
        if (current == null || current.gameTime() != gameTime) {
            current = new Cached(gameTime, ModConfig.areServerSpecsLoaded() && ModConfig.SERVER.directContainerOutputEnabled.get());
            cached = current;
        }
        return current.directContainerOutput();
    }

    public static void invalidate() {
        cached = null;
    }
}
