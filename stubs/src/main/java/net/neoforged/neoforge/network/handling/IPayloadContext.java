// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler knows about
// the packet it handles: the player (the sender on the server, the local player on the client), the connection, the
// receiving side's main thread, and a way to answer.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Connection connection();

    Player player();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);
}
