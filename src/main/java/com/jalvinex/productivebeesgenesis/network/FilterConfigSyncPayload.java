package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerFilterCatalog;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerServer;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The designer's Myriad Creations filter request: read the filter (save false), save it (save
 * true, with the baseline it was read at), or, with a page of 0 or more, read one page of the
 * filter catalog. The server answers with a {@link FilterConfigResultPayload} for the same request.
 */
public record FilterConfigSyncPayload(String mode, List<String> types, UUID request, String baseline, boolean save,
                                      int page, long generation) implements CustomPacketPayload {
    /** Filter entries the list may hold and the length of one entry. */
    private static final int MAX_TYPES = 512;
    private static final int MAX_TYPE_LENGTH = 256;

    public static final Type<FilterConfigSyncPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "filter_config_sync")
    );

    /** Field order and limits must match between decode and encode; decode rejects more. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FilterConfigSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public FilterConfigSyncPayload decode(RegistryFriendlyByteBuf buf) {
            String mode = buf.readUtf(16);
            int count = buf.readVarInt();
            if (count < 0 || count > MAX_TYPES) throw new IllegalArgumentException("Too many filter entries: " + count);
            List<String> types = new ArrayList<>(count);
            for (int i = 0; i < count; i++) types.add(buf.readUtf(MAX_TYPE_LENGTH));
            return new FilterConfigSyncPayload(mode, types, buf.readUUID(), buf.readUtf(64), buf.readBoolean(),
                buf.readVarInt(), buf.readLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FilterConfigSyncPayload payload) {
            if (payload.types.size() > MAX_TYPES) throw new IllegalArgumentException("Too many filter entries: " + payload.types.size());
            buf.writeUtf(payload.mode, 16);
            buf.writeVarInt(payload.types.size());
            for (String type : payload.types) buf.writeUtf(type, MAX_TYPE_LENGTH);
            buf.writeUUID(payload.request);
            buf.writeUtf(payload.baseline, 64);
            buf.writeBoolean(payload.save);
            buf.writeVarInt(payload.page);
            buf.writeLong(payload.generation);
        }
    };

    public FilterConfigSyncPayload {
        types = List.copyOf(types);
    }

    /** A read or save of the filter itself (no catalog page). */
    public FilterConfigSyncPayload(String mode, List<String> types, UUID request, String baseline, boolean save) {
        this(mode, types, request, baseline, save, -1, -1L);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server side. Reads need a creative player, saves the designer's publish permission. Every
     * failure is answered with its designer message.
     */
    static void handle(FilterConfigSyncPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
            || !PayloadRateLimiter.tryAccept(player, "filter_config_sync", 10)) {
            return;
        }
        try {
            if (!player.isCreative() || payload.save && !BeeDesignerServer.canPublish(player)) {
                throw new IllegalStateException("designer.error.permission");
            }
            if (payload.page >= 0) {
                reply(player, payload, true, "", BeeDesignerFilterCatalog.page(player.server, payload.page, payload.generation).toString());
                return;
            }
            if (!ModConfig.GAMEPLAY_SERVER_SPEC.isLoaded()) throw new IllegalStateException("designer.filter_unavailable");
            JsonObject current = snapshot();
            if (!payload.save) {
                reply(player, payload, true, "designer.filter_loaded", current.toString());
                return;
            }
            ModConfig.FilterMode mode = mode(payload.mode);
            if (payload.types.size() > MAX_TYPES) throw new IllegalArgumentException("designer.filter_limit");
            if (new HashSet<>(payload.types).size() != payload.types.size()
                || !payload.types.stream().allMatch(ModConfig::isValidBeeTypeEntry)) {
                throw new IllegalArgumentException("designer.filter_invalid");
            }
            // The filter changed since the client read it: the client gets the current one to merge.
            if (!payload.baseline.equals(current.get("baseline").getAsString())) {
                reply(player, payload, false, "designer.filter_conflict", current.toString());
                return;
            }
            BeeDesignerServer.saveFilterConfig(player.server, mode, payload.types,
                message -> reply(player, payload, message.equals("designer.filter_saved"), message, snapshot().toString()));
        } catch (RuntimeException error) {
            reply(player, payload, false, BeeDesignerServer.safeMessage(error), "");
        }
    }

    /** The filter as the client edits it, with the baseline fingerprint of mode and types. */
    private static JsonObject snapshot() {
        JsonObject object = new JsonObject();
        object.addProperty("mode", ModConfig.SERVER.myriadCreationsFilterMode.get().name());
        JsonArray types = new JsonArray();
        ModConfig.SERVER.myriadCreationsFilteredBeeTypes.get().forEach(types::add);
        object.add("types", types);
        object.addProperty("baseline", BeeDesignerDocument.fingerprint(object));
        return object;
    }

    private static ModConfig.FilterMode mode(String name) {
        for (ModConfig.FilterMode mode : ModConfig.FilterMode.values()) if (mode.name().equals(name)) return mode;
        throw new IllegalArgumentException("designer.filter_invalid");
    }

    private static void reply(ServerPlayer player, FilterConfigSyncPayload payload, boolean success, String message, String snapshot) {
        if (player.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(player, new FilterConfigResultPayload(payload.request, success, message, snapshot));
    }
}
