package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.config.FactoryTierConfigService;

import mekanism.common.tier.FactoryTier;

/**
 * The capacities of a factory-tier apiary, as the server's factory tier config sets them (the
 * defaults until a server session publishes its snapshot).
 */
public final class FactoryApiaryConfig {
    public final int beeSlotCount;

    private FactoryApiaryConfig(int beeSlotCount) {
        this.beeSlotCount = beeSlotCount;
    }

    public static FactoryApiaryConfig forTier(FactoryTier tier) {
        return new FactoryApiaryConfig(FactoryTierConfigService.current().apiaryBeeSlots(tier.ordinal()));
    }
}
