package com.jalvinex.productivebeesgenesis.util;

import cy.jdkdigital.productivebees.init.ModDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;

/**
 * Productive Bees data components read and written by this mod.
 */
public final class PbDataComponents {
    private PbDataComponents() {}

    /** The bee type carried by configurable honeycombs, comb blocks and filters. */
    public static DataComponentType<ResourceLocation> beeType() {
        return ModDataComponents.BEE_TYPE.get();
    }
}
