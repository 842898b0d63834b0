/*
 * Adds extra client-side tooltip lines to items that carry a bee type. It resolves the type from
 * the stack and asks the client catalog whether that bee has extended outputs. If so, it appends a
 * fixed block of translated lines, plus a gold retirement notice when the designer client reports
 * the type as retired. The type lookup tries the bee-type data component first, then a cage's
 * custom data, then spawn-egg data.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.apiary.BeeNbtHelper;
import com.jalvinex.productivebeesgenesis.apiary.BeeSpawnEggHelper;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import cy.jdkdigital.productivebees.common.item.BeeCage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT)
public final class ResourceBeeTooltip {
    private ResourceBeeTooltip() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ResourceLocation beeType = beeType(event.getItemStack());
        // beeType may be null here. In that case lines returns an empty list, so addAll adds
        // nothing, and the retired check is guarded separately.
        event.getToolTip().addAll(lines(beeType));
        if (beeType != null && BeeDesignerClient.retired(beeType.toString())) {
            event.getToolTip().add(Component.translatable("designer.retired_item")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Returns either nothing or exactly four lines: title, unsupported note, machines note and
     * feedback note. Calling hasExtendedOutputs may first rebuild the catalog's lookup tables.
     */
    public static List<Component> lines(@Nullable ResourceLocation beeType) {
        if (beeType == null || !ResourceClientCatalog.hasExtendedOutputs(beeType)) return List.of();
        return List.of(
                Component.translatable("resource.productivebeesgenesis.bee_support.title")
                        .withStyle(ChatFormatting.AQUA),
                Component.translatable("resource.productivebeesgenesis.bee_support.pb_unsupported")
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable("resource.productivebeesgenesis.bee_support.machines")
                        .withStyle(ChatFormatting.GRAY),
                Component.translatable("resource.productivebeesgenesis.bee_support.feedback")
                        .withStyle(ChatFormatting.GRAY));
    }

    @Nullable
    private static ResourceLocation beeType(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ResourceLocation component = stack.get(PbDataComponents.beeType());
        if (component != null) return component;
        // A cage without custom data yields null instead of falling through to the spawn-egg
        // lookup.
        if (stack.getItem() instanceof BeeCage) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            return data == null ? null : BeeNbtHelper.resolveBeeTypeKey(data.copyTag());
        }
        return BeeSpawnEggHelper.getBeeType(stack);
    }
}
