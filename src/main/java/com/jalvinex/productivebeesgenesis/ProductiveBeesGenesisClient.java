package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;
import com.jalvinex.productivebeesgenesis.config.ServerConfigRuntime;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Client entry point, constructed beside the common one on the client only: connects the bee
 * designer to its payloads and counts client resource reloads.
 */
@Mod(value = ProductiveBeesGenesis.MOD_ID, dist = Dist.CLIENT)
public final class ProductiveBeesGenesisClient {
    /** Moves on after every client resource reload, so caches built from older resources see the change. */
    private static final AtomicLong RESOURCE_GENERATION = new AtomicLong();

    public ProductiveBeesGenesisClient(IEventBus modBus) {
        BeeDesignerClient.initialize();
        modBus.addListener(RegisterClientReloadListenersEvent.class, event -> event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> RESOURCE_GENERATION.incrementAndGet()));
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
