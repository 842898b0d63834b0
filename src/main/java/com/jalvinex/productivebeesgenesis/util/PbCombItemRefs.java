package com.jalvinex.productivebeesgenesis.util;

import cy.jdkdigital.productivebees.init.ModItems;

import net.minecraft.world.item.Item;

/**
 * Productive Bees' configurable comb items, which carry their bee type as a data component.
 */
public final class PbCombItemRefs {
    private PbCombItemRefs() {}

    public static Item honeycomb() {
        return ModItems.CONFIGURABLE_HONEYCOMB.get();
    }

    public static Item combBlock() {
        return ModItems.CONFIGURABLE_COMB_BLOCK.get();
    }
}
