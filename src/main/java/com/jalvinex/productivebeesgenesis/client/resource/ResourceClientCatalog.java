/*
 * Holds the client's copy of the resource recipe catalog, which the server sends in pages. accept
 * feeds pages into a buffer bound to the live connection. production and hasExtendedOutputs lazily
 * rebuild two lookup tables whenever the buffer's current list object changes. Logging out wipes
 * the buffer, the lookups, the visual cache and, when jei is loaded, the JEI plugin's data.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.client.jei.ResourceJeiPlugin;
import com.jalvinex.productivebeesgenesis.resource.ResourceCatalogBuffer;
import com.jalvinex.productivebeesgenesis.resource.ResourceCatalogSync;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT)
public final class ResourceClientCatalog {
    private static final ResourceCatalogBuffer BUFFER = new ResourceCatalogBuffer();
    /**
     * The network connection that the buffered pages came from; null before any page arrives and
     * after logout.
     */
    private static Connection connection;
    /**
     * The list the lookup tables were last built from, compared by identity rather than by
     * contents.
     */
    private static List<ResourceRecipeView> indexed = List.of();
    private static final Map<ResourceLocation, ResourceRecipeView> PRODUCTION = new HashMap<>();
    private static final Set<ResourceLocation> RESOURCE_BEES = new HashSet<>();

    private ResourceClientCatalog() {}

    public static List<ResourceRecipeView> recipes() {
        return BUFFER.current();
    }

    @Nullable
    public static ResourceRecipeView production(ResourceLocation beeType) {
        updateIndex();
        return PRODUCTION.get(beeType);
    }

    public static boolean hasExtendedOutputs(ResourceLocation beeType) {
        updateIndex();
        return RESOURCE_BEES.contains(beeType);
    }

    private static void updateIndex() {
        // Identity check: the rebuild runs only when BUFFER.current() returns a different list
        // object than last time, so a list changed in place would not trigger one.
        if (indexed == BUFFER.current()) return;
        indexed = BUFFER.current();
        PRODUCTION.clear();
        RESOURCE_BEES.clear();
        // Every bee in the list counts as a resource bee. Only non-centrifuging recipes feed
        // PRODUCTION, and putIfAbsent keeps the first one per bee. For example, [A centrifuge, A
        // produce1, A produce2] gives RESOURCE_BEES {A} and PRODUCTION A→produce1.
        for (ResourceRecipeView recipe : indexed) {
            RESOURCE_BEES.add(recipe.bee());
            if (!recipe.centrifuging()) PRODUCTION.putIfAbsent(recipe.bee(), recipe);
        }
    }

    public static void accept(ResourceCatalogSync.Page page, Connection sender) {
        ClientPacketListener current = Minecraft.getInstance().getConnection();
        // Pages from any connection other than the client's live one are dropped, including when
        // there is no connection at all.
        if (current == null || current.getConnection() != sender) return;
        // The first page from a new connection discards whatever an earlier connection left in the
        // buffer.
        if (connection != sender) {
            BUFFER.clear();
            connection = sender;
        }
        List<ResourceRecipeView> before = BUFFER.current();
        try {
            BUFFER.accept(page.revision(), page.index(), page.total(), page.recipe());
        } catch (IllegalArgumentException exception) {
            ProductiveBeesGenesis.LOGGER.warn("拒绝无效资源展示目录", exception);
        }
        // JEI is refreshed only when this page left a different current list than before.
        if (before != BUFFER.current() && ModList.get().isLoaded("jei")) ResourceJeiPlugin.refresh();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Every cache built during the session is dropped, so the next server starts from an empty
        // catalog.
        BUFFER.clear();
        connection = null;
        indexed = List.of();
        PRODUCTION.clear();
        RESOURCE_BEES.clear();
        ResourceVisuals.clear();
        if (ModList.get().isLoaded("jei")) ResourceJeiPlugin.clear();
    }
}
