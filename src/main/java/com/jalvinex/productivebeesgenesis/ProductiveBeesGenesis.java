package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.apiary.ApiaryRegistrar;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.config.ServerConfigRuntime;
import com.jalvinex.productivebeesgenesis.init.ModItems;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeContainerRegistrar;
import com.jalvinex.productivebeesgenesis.network.ModPayloads;
import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.UselessResourceIntegration;
import com.jalvinex.productivebeesgenesis.util.CentrifugeRecipeIndex;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组入口。注册其余部分不会自行注册的内容：服务端配置、配置事件转发、服务端停止时的配置会话收尾、方块与物品注册、资源能力、网络载荷与 Useless Mod 资源配方集成。
 */
@Mod(ProductiveBeesGenesis.MOD_ID)
public final class ProductiveBeesGenesis {
    public static final String MOD_ID = "productivebeesgenesis";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Bumped every time a recipe manager is accepted, so caches built from older recipes see the change.
     */
    public static final AtomicLong RECIPE_VERSION = new AtomicLong();

    public ProductiveBeesGenesis(IEventBus modBus, ModContainer container) {
        LOGGER.info("Constructing {}", MOD_ID);
        ModConfig.register(container);
        modBus.addListener(ModConfigEvent.Loading.class, event -> ServerConfigRuntime.onConfig(event.getConfig(), false));
        modBus.addListener(ModConfigEvent.Reloading.class, event -> ServerConfigRuntime.onConfig(event.getConfig(), false));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ServerConfigRuntime.endServer(event.getServer()));
        // A reload syncs data packs to every player before the reload hook accepts the new recipes; accept them first,
        // so the resource catalog sent in that sync is the new one.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, OnDatapackSyncEvent.class, event -> {
            if (event.getPlayer() == null) acceptRecipeManager(event.getPlayerList().getServer().getRecipeManager(), false);
        });
        ApiaryRegistrar.register(modBus);
        MekCentrifugeContainerRegistrar.register(modBus);
        ModItems.register(modBus);
        ResourceContent.register(modBus);
        ModPayloads.register(modBus);
        UselessResourceIntegration.install();
    }

    /**
     * Takes the recipes of a server start or a finished reload, then moves {@link #RECIPE_VERSION} on.
     */
    public static void acceptRecipeManager(RecipeManager manager, boolean client) {
        if (!client) CentrifugeRecipeIndex.accept(manager);
        RECIPE_VERSION.incrementAndGet();
    }
}
