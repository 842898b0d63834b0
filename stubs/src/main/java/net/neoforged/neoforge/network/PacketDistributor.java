// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to the server or to
// players, through the in-process NetworkRegistry.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** From the client to the server. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToPlayer(player, more);
    }

    /** To every player of the running server. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads with no server running");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }
}
