package com.jalvinex.productivebeesgenesis.config;

/** Holds the factory tier capacities in effect; defaults until a server session publishes its snapshot. */
public final class FactoryTierConfigService {
    private static volatile FactoryTierConfigSnapshot current = FactoryTierConfigSnapshot.defaults(ModConfig.SERVER);

    private FactoryTierConfigService() {}

    public static FactoryTierConfigSnapshot current() {
        return current;
    }

    public static void resetToDefaults() {
        current = FactoryTierConfigSnapshot.defaults(ModConfig.SERVER);
    }

    public static void publish(FactoryTierConfigSnapshot snapshot) {
        current = snapshot;
    }
}
