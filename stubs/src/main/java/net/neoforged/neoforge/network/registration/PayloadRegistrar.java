// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: registers payload types with
// their codec and handler, for one protocol version, in the NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, false, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) {
        this.version = version;
        this.optional = optional;
        this.thread = thread;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional, thread);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, thread);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, optional, thread);
    }

    /** A game-phase payload the client sends and the server handles. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, null, version, optional, thread, false);
        return this;
    }

    /** A game-phase payload the server sends and the client handles. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, null, handler, version, optional, thread, false);
        return this;
    }

    /** A game-phase payload sent both ways; the one handler runs on whichever side receives it. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, handler, version, optional, thread, false);
        return this;
    }

    /** A payload the server sends in any phase; its codec needs no registry access. */
    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, null, handler, version, optional, thread, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, null, version, optional, thread, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, handler, version, optional, thread, true);
        return this;
    }
}
