/*
 * Registers the client-bound catalog payload. On each datapack sync it sends every collected
 * recipe view as its own Page, tagged with the current recipe version, to the one player being
 * synced or else to every player. The client handler uses enqueueWork to defer
 * ResourceClientCatalog.accept to the client's main thread. Each Page header carries a revision,
 * an index and a total. Pages with total 0 or -1 carry no recipe, and the decoder rejects headers
 * outside the same ranges that ResourceCatalogBuffer enforces.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceClientCatalog;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends the server's resource recipe display catalog to clients page by page. */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ResourceCatalogSync {
    private ResourceCatalogSync() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2").playToClient(Page.TYPE, Page.CODEC, (page, context) -> context.enqueueWork(
                () -> ResourceClientCatalog.accept(page, context.connection())));
    }

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        MinecraftServer server = event.getPlayerList().getServer();
        long revision = ProductiveBeesGenesis.RECIPE_VERSION.get();
        List<ResourceRecipeView> recipes;
        try {
            // LinkageError is caught too, so a missing class during collection clears client
            // catalogs instead of failing the sync.
            recipes = ResourceRecipeView.collect(ResourceRuntime.recipes(server));
        } catch (RuntimeException | LinkageError exception) {
            // A page with total -1 clears the client's previous catalog.
            ProductiveBeesGenesis.LOGGER.warn("资源展示目录不可用，清除客户端旧目录", exception);
            send(event, new Page(revision, 0, -1, null));
            return;
        }
        // An explicit empty page replaces the client's catalog with an empty one.
        if (recipes.isEmpty()) send(event, new Page(revision, 0, 0, null));
        // Example: three recipes under revision r go out as (r,0,3,a), (r,1,3,b) and (r,2,3,c),
        // and the client swaps in the catalog after the third.
        for (int index = 0; index < recipes.size(); index++) {
            send(event, new Page(revision, index, recipes.size(), recipes.get(index)));
        }
    }

    /**
     * With no single player on the event, the page goes to every player in the list.
     */
    private static void send(OnDatapackSyncEvent event, Page page) {
        if (event.getPlayer() != null) PacketDistributor.sendToPlayer(event.getPlayer(), page);
        else for (ServerPlayer player : event.getPlayerList().getPlayers()) PacketDistributor.sendToPlayer(player, page);
    }

    public record Page(long revision, int index, int total, ResourceRecipeView recipe)
            implements CustomPacketPayload {
        /**
         * Payload id under the mod's namespace; client and server must use the same id for the
         * payload to be recognized.
         */
        public static final Type<Page> TYPE = new Type<>(
                ResourceLocation.parse("productivebeesgenesis:resource_catalog"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Page> CODEC =
                new StreamCodec<>() {
                    // The header is checked before any recipe bytes are read. A page with total 0
                    // or -1 reads no body, matching encode.
                    @Override public Page decode(RegistryFriendlyByteBuf buffer) {
                        long revision = buffer.readVarLong();
                        int index = buffer.readVarInt(), total = buffer.readVarInt();
                        if (revision < 0 || total < -1 || total > ResourceCatalogBuffer.MAX_RECIPES
                                || index < 0 || (total <= 0 ? index != 0 : index >= total)) {
                            throw new IllegalArgumentException("Invalid resource catalog header");
                        }
                        return new Page(revision, index, total,
                                total > 0 ? ResourceRecipeView.read(buffer) : null);
                    }

                    // The recipe is written only when total is positive, mirroring decode.
                    @Override public void encode(RegistryFriendlyByteBuf buffer, Page page) {
                        buffer.writeVarLong(page.revision);
                        buffer.writeVarInt(page.index);
                        buffer.writeVarInt(page.total);
                        if (page.total > 0) page.recipe.write(buffer);
                    }
                };

        @Override public Type<Page> type() { return TYPE; }
    }
}
