/*
 * Supplies a Jade block tooltip showing the resource output status of blocks that already have a
 * resource hive host. On the server, appendServerData captures a ResourceOutputStatus for the
 * viewing player and stores it under one key in the synced tag. On the client, appendTooltip loads
 * it back and renders the state, the ME setting and the balances. The two halves meet only through
 * that key, so a tag without it adds no tooltip lines.
 */
package com.jalvinex.productivebeesgenesis.client.jade;

import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputStatus;
import com.jalvinex.productivebeesgenesis.resource.ResourceStack;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

public final class JadeResourceOutputProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    /**
     * One shared instance serves both roles; the class keeps no instance fields.
     */
    static final JadeResourceOutputProvider INSTANCE = new JadeResourceOutputProvider();
    /**
     * Key written by appendServerData and read by appendTooltip; both must use the same value.
     */
    private static final String DATA = "productivebeesgenesis_resources";

    @Override
    public ResourceLocation getUid() {
        return ResourceLocation.parse("productivebeesgenesis:resource_output");
    }

    @Override
    public void appendServerData(CompoundTag tag, BlockAccessor accessor) {
        BlockEntity resourceBlockEntity = accessor.getBlockEntity();
        // Status is captured only when a block entity exists, it has a hive host, and the viewer
        // is a ServerPlayer, since capture needs that player.
        if (resourceBlockEntity != null && ResourceHiveHost.existing(resourceBlockEntity) != null && accessor.getPlayer() instanceof ServerPlayer player) {
            tag.put(DATA, ResourceOutputStatus.capture(resourceBlockEntity, player).save());
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!accessor.getServerData().contains(DATA)) {
            return;
        }
        ResourceOutputStatus status;
        try {
            status = ResourceOutputStatus.load(accessor.getServerData().getCompound(DATA));
        } catch (IllegalArgumentException exception) {
            return;
        }
        // Unbound hosts show no lines at all.
        if (status.state() == ResourceOutputStatus.State.UNBOUND) {
            return;
        }
        // The lowercased state name forms the translation key suffix, so PAUSED becomes
        // "resource.productivebeesgenesis.status.paused" in yellow; every other state is gray.
        tooltip.add(Component.translatable(
                        "resource.productivebeesgenesis.status." + status.state().name().toLowerCase(java.util.Locale.ROOT))
                .withStyle(status.state() == ResourceOutputStatus.State.PAUSED ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        // When the account is not readable, only the state line is shown.
        if (!status.accountReadable()) {
            return;
        }
        tooltip.add(Component.translatable("resource.productivebeesgenesis.me."
                + (status.meEnabled() ? "enabled" : "disabled")));
        for (ResourceStack balance : status.balances()) {
            String amount = ResourceVisuals.compactAmount(balance.key(), balance.exactAmount()) + " ";
            tooltip.add(ResourceVisuals.name(balance.key()).copy()
                    .append(": ")
                    .append(amount)
                    .append(ResourceVisuals.unit(balance.key())));
        }
        // If totalKinds exceeds the listed balances, say 7 kinds with 5 listed, a final line
        // reports the remaining 2.
        if (status.totalKinds() > status.balances().size()) {
            tooltip.add(Component.translatable("resource.productivebeesgenesis.more",
                    status.totalKinds() - status.balances().size()));
        }
    }
}
