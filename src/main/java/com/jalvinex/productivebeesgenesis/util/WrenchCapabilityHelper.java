package com.jalvinex.productivebeesgenesis.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Decides whether a held item may dismantle this mod's machines.
 */
public final class WrenchCapabilityHelper {
    /** The common wrench tag that wrench-like tools of all mods join. */
    private static final TagKey<Item> WRENCHES = ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));

    private WrenchCapabilityHelper() {
    }

    public static boolean canUseAsWrench(ItemStack stack) {
        return !stack.isEmpty() && stack.is(WRENCHES);
    }

    /**
     * An OmniTools tool in its link mode uses sneak-clicks to link blocks, so it must not
     * dismantle. The mode is read from the tool's custom data.
     */
    public static boolean isOmniToolsLinkMode(ItemStack stack) {
        if (stack.isEmpty() || !"omnitools".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && "link".equalsIgnoreCase(data.copyTag().getString("Mode"));
    }
}
