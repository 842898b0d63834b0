package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The useless-byproduct upgrade: bees' pollen byproducts (and, in the apiary, their produce fluid)
 * are discarded instead of filling the outputs.
 */
public final class UselessByproductUpgradeHelper {
    private UselessByproductUpgradeHelper() {
    }

    /** Whether the hive has the upgrade installed. */
    public static boolean hasUpgrade(AdvancedBeehiveBlockEntity hive) {
        return hive.getUpgradeCount(PbUpgradeType.USELESS_BYPRODUCT.item()) > 0;
    }

    /** Pollen byproducts: items named {@code pollen} or {@code pollen_puff} in any namespace. */
    public static boolean isPollenPuff(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && (id.getPath().equals("pollen") || id.getPath().equals("pollen_puff"));
    }
}
