/*
 * Recognizes item stacks tied to one specific configurable bee type, checking the registry id
 * first and then the bee-type data that each kind of item carries.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.init.ModDataComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Identifies combs and spawn eggs of the MyriadCreations bee type. */
public final class MyriadGuideLink {
    private MyriadGuideLink() {}

    /**
     * Only items in the productivebees namespace can match. Combs compare their bee-type
     * component, spawn eggs compare the "type" string inside their entity data, and every other
     * path returns false.
     */
    public static boolean matches(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!key.getNamespace().equals("productivebees")) return false;
        return switch (key.getPath()) {
            case "configurable_honeycomb", "configurable_comb" -> PBConstants.MYRIADCREATIONS_TYPE.equals(
                    stack.get(ModDataComponents.BEE_TYPE.get()));
            case "spawn_egg_configurable_bee" -> {
                // An egg with no entity data yields false before copyTag is reached.
                CustomData data = stack.get(DataComponents.ENTITY_DATA);
                yield data != null && PBConstants.MYRIADCREATIONS_TYPE_STRING.equals(
                        data.copyTag().getString("type"));
            }
            default -> false;
        };
    }
}
