package com.jalvinex.productivebeesgenesis.mek;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralized development mode flag management.
 *
 * <p>Provides thread-safe control over a master dev mode flag and
 * fine-grained per-feature flags.
 */
public final class DevModeManager {

    /**
     * volatile makes changes visible to other threads at once. The master flag and the feature
     * flags are not updated together atomically.
     */
    private static volatile boolean masterEnabled = false;
    private static final ConcurrentHashMap<String, Boolean> featureFlags = new ConcurrentHashMap<>();

    private DevModeManager() {}

    // ==================== Master Flag ====================

    /**
     * @return true if master dev mode is enabled
     */
    public static boolean isEnabled() {
        return masterEnabled;
    }

    /**
     * Set master dev mode flag.
     */
    public static void setEnabled(boolean enabled) {
        masterEnabled = enabled;
    }

    // ==================== Feature Flags ====================

    /**
     * Check if a specific feature's dev mode is enabled.
     * Returns true only if both master flag and feature flag are set.
     *
     * @param featureName the feature identifier
     */
    public static boolean isEnabled(String featureName) {
        if (!masterEnabled) return false;
        // A feature flag may be set while the master is off. It takes effect once the master is
        // turned on.
        return featureFlags.getOrDefault(featureName, false);
    }

    /**
     * Set a specific feature's dev mode flag.
     */
    public static void setEnabled(String featureName, boolean enabled) {
        featureFlags.put(featureName, enabled);
    }

    /**
     * Get a copy of all feature flag states.
     */
    public static Map<String, Boolean> getFeatureStates() {
        // Returns a snapshot, so changing it does not change the stored flags.
        return new ConcurrentHashMap<>(featureFlags);
    }

    // ==================== Logging Control ====================

    /**
     * Check if debug logging is enabled (master flag).
     */
    public static boolean isLoggingEnabled() {
        // Reads the same flag as isEnabled(). Logging has no switch of its own.
        return masterEnabled;
    }

    /**
     * Check if debug logging is enabled for a specific feature.
     */
    public static boolean isLoggingEnabled(String featureName) {
        if (!masterEnabled) return false;
        // Follows the same rule as isEnabled(String).
        return featureFlags.getOrDefault(featureName, false);
    }

    // ==================== Reset ====================

    /**
     * Reset all dev mode flags.
     */
    public static void reset() {
        masterEnabled = false;
        featureFlags.clear();
    }
}
