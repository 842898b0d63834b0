package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.apiary.ApiaryMenus;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.client.screen.GuiAeInputConfig;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;
import com.jalvinex.productivebeesgenesis.compat.mekanism_extras.ExtraMekCentrifugeRegistrar;
import com.jalvinex.productivebeesgenesis.config.ServerConfigRuntime;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeMenus;
import com.jalvinex.productivebeesgenesis.mek.MekCompatHooks;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.network.AeInputSettingsPayload;

import java.util.concurrent.atomic.AtomicLong;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client entry point, constructed beside the common one on the client only: connects the bee
 * designer and the ME input window to their payloads, binds the machines' menus to their screens
 * and counts client resource reloads.
 */
@Mod(value = ProductiveBeesGenesis.MOD_ID, dist = Dist.CLIENT)
public final class ProductiveBeesGenesisClient {
    /** Moves on after every client resource reload, so caches built from older resources see the change. */
    private static final AtomicLong RESOURCE_GENERATION = new AtomicLong();

    public ProductiveBeesGenesisClient(IEventBus modBus) {
        BeeDesignerClient.initialize();
        AeInputSettingsPayload.receiver = GuiAeInputConfig::receive;
        modBus.addListener(RegisterClientReloadListenersEvent.class, event -> event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> RESOURCE_GENERATION.incrementAndGet()));
        modBus.addListener(RegisterMenuScreensEvent.class, ProductiveBeesGenesisClient::registerScreens);
    }

    /** The screens of the machines' menus. */
    @SuppressWarnings("unchecked")
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(MekCentrifugeMenus.MEK_CENTRIFUGE.get(), GuiMekMachine<TileEntityMekCentrifuge>::new);
        event.register(MekCentrifugeMenus.MEK_CENTRIFUGE_FACTORY.get(), GuiMekCentrifugeFactory::new);
        event.register(ApiaryMenus.MEK_APIARY.get(), GuiMekMachine<TileEntityMekApiary>::new);
        // The Extras factories' menu exists only when Mekanism Extras is installed; they are Mekanism factories, shown as those.
        if (MekCompatHooks.isMekanismExtrasLoaded()) {
            event.register((MenuType<MekanismTileContainer<TileEntityFactory<?>>>) (MenuType<?>) ExtraMekCentrifugeRegistrar.EXTRA_CENTRIFUGE_FACTORY_MENU.get(),
                    GuiMekCentrifugeFactory::new);
        }
    }

    /** The number of client resource reloads so far. */
    public static long resourceGeneration() {
        return RESOURCE_GENERATION.get();
    }

    /**
     * Scopes the server-config session, and the settings published from it, to one client
     * connection: it begins when the connection starts configuring and ends when it disconnects.
     */
    public static final class WorldCacheLifecycle {
        private WorldCacheLifecycle() {}

        /** Configuration of a new connection starts; published settings run on the client thread. */
        public static void beginConnection(Minecraft minecraft, Connection connection) {
            ServerConfigRuntime.beginConnection(connection, minecraft);
        }

        /** The connection is closing; its session ends unless another one replaced it. */
        public static void endConnection(Connection connection) {
            ServerConfigRuntime.endConnection(connection);
        }
    }
}
