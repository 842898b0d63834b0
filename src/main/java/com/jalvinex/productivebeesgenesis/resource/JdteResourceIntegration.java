/*
 * Wires JDTE's bio factory into the resource-host system. When JDTE exposes a supported public
 * API, both handlers defer to the public bridge. Otherwise, for one exact JDTE version, register
 * attaches an adapter to the bio_factory block entity type that works only through the Host
 * interface.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.api.resource.RegisterResourceHostsEvent;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostAdapter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Registers the narrow JDTE resource-host adapter only when the supported jar is present. */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class JdteResourceIntegration {
    private JdteResourceIntegration() {
    }

    @SubscribeEvent
    public static void register(RegisterResourceHostsEvent event) {
        // The public API path returns early, so the adapter below is never registered alongside
        // the bridge.
        if (ModList.get().isLoaded("jdte") && JdteResourceMixinContract.publicApiSupported()) {
            JdtePublicResourceBridge.register(event);
            return;
        }
        // The fallback needs JDTE present with an exact version string match; a missing mod or any
        // other version gives an empty Optional and skips registration.
        if (ModList.get().getModContainerById("jdte").filter(container ->
                container.getModInfo().getVersion().toString().equals("0.6.1.0")).isEmpty()) {
            return;
        }
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE
                .get(ResourceLocation.parse("jdte:bio_factory"));
        // With no type registered under that id there is nothing to attach to.
        if (type == null) return;
        event.register(type, new ResourceHostAdapter() {
            @Override
            public boolean ready(BlockEntity host) {
                return host instanceof Host;
            }

            @Override
            public boolean canAccess(ServerPlayer player, BlockEntity host) {
                return host instanceof Host integration
                        && integration.productivebeesgenesis$canAccessResources(player);
            }

            @Override
            public boolean hasLiveWork(BlockEntity host) {
                // A host that does not implement Host reports true here, unlike ready and
                // canAccess, which report false for it.
                return !(host instanceof Host integration)
                        || integration.productivebeesgenesis$hasLiveResourceWork();
            }
        });
    }

    @SubscribeEvent
    public static void serverStarting(ServerAboutToStartEvent event) {
        // This uses the same condition as register, so the bridge is installed exactly when it
        // also took over registration.
        if (ModList.get().isLoaded("jdte") && JdteResourceMixinContract.publicApiSupported()) {
            JdtePublicResourceBridge.install();
        }
    }

    public interface Host {
        boolean productivebeesgenesis$hasLiveResourceWork();

        boolean productivebeesgenesis$canAccessResources(ServerPlayer player);
    }
}
