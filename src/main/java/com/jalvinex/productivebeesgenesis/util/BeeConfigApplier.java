package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.config.ModConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries the Myriad Creations bee values from the server config to the bee data. A snapshot is
 * captured off the server thread and applied on it.
 */
public final class BeeConfigApplier {
    private static volatile Map<String, Object> applied = Map.of();

    private BeeConfigApplier() {}

    /** Copies the current Myriad bee values, keyed by bee definition name. Needs loaded server specs. */
    public static Snapshot captureOverrides() {
        Map<String, Object> values = new LinkedHashMap<>();
        ModConfig.SERVER.myriadBeeValues().forEach((key, value) -> values.put(key, value.get()));
        return new Snapshot(Collections.unmodifiableMap(values));
    }

    /** Applies the config as it is now, e.g. after the bee designer changed it. */
    public static void applyOverrides() {
        captureOverrides().apply();
    }

    /** The Myriad bee values last applied; empty before the first apply. */
    public static Map<String, Object> overrides() {
        return applied;
    }

    public record Snapshot(Map<String, Object> values) {
        public void apply() {
            applied = values;
        }
    }
}
