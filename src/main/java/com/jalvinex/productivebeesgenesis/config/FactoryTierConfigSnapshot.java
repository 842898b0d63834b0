package com.jalvinex.productivebeesgenesis.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Per-tier factory capacities read from the server config. Taken once per server session, since
 * machines are sized by it.
 *
 * @param apiaryBeeSlots bee slots of the factory apiary per tier, in ServerConfig.FACTORY_TIERS order
 */
public record FactoryTierConfigSnapshot(List<Integer> apiaryBeeSlots) {
    public FactoryTierConfigSnapshot {
        apiaryBeeSlots = List.copyOf(apiaryBeeSlots);
    }

    public static FactoryTierConfigSnapshot from(ServerConfig config) {
        return new FactoryTierConfigSnapshot(config.factoryApiaryBeeSlots.stream().map(ModConfigSpec.IntValue::get).toList());
    }

    public static FactoryTierConfigSnapshot defaults(ServerConfig config) {
        return new FactoryTierConfigSnapshot(config.factoryApiaryBeeSlots.stream().map(ModConfigSpec.IntValue::getDefault).toList());
    }

    /** Tiers past the last configured one use the last value. */
    public int apiaryBeeSlots(int tier) {
        return apiaryBeeSlots.get(Math.min(Math.max(tier, 0), apiaryBeeSlots.size() - 1));
    }
}
