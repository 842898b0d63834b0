// Stand-in for NeoForge's payload registry and transport (net.neoforged.neoforge.network.registration.NetworkRegistry).
// Keeps the registered payload types with their codecs and handlers, and delivers payloads in process: each payload
// is encoded and decoded again (so codecs really run), then handed to the other side's handler on that side's main
// thread. A client is linked to its server player with connect(); clientbound payloads for a player without a linked
// client are kept in a small outbox (takeSent) instead.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final int OUTBOX_LIMIT = 1024;

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional, HandlerThread thread, boolean common) {}

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final Map<ServerPlayer, ClientLink> LINKS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Deque<CustomPacketPayload>> OUTBOX = new WeakHashMap<>();
    private static volatile boolean setup;
    @Nullable private static volatile ClientLink localClient;
    @Nullable private static volatile BiConsumer<ServerPlayer, Component> disconnectListener;

    private NetworkRegistry() {}

    /** A client joined to its player on the server: the client's own player object, its main thread and the link. */
    public static final class ClientLink {
        private final ServerPlayer serverPlayer;
        private final Player clientPlayer;
        private final Executor clientThread;
        private final Connection connection = new Connection(true);
        private volatile boolean open = true;

        private ClientLink(ServerPlayer serverPlayer, Player clientPlayer, Executor clientThread) {
            this.serverPlayer = serverPlayer;
            this.clientPlayer = clientPlayer;
            this.clientThread = clientThread;
        }

        public ServerPlayer serverPlayer() {
            return serverPlayer;
        }

        public Player clientPlayer() {
            return clientPlayer;
        }

        public Connection connection() {
            return connection;
        }

        public boolean isOpen() {
            return open;
        }

        /** Runs a task on the client's main thread while the link is open (the host's in-process delivery of vanilla packets). */
        public void runOnClient(Runnable task) {
            clientThread.execute(() -> {
                if (open) task.run();
            });
        }
    }

    // ---- registration ----

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional, HandlerThread thread, boolean common) {
        if (setup) throw new IllegalStateException("Cannot register payload " + type.id() + " after the network is set up");
        Objects.requireNonNull(codec);
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Duplicate payload registration " + type.id());
        PAYLOADS.put(type.id(), new Registration<>(type, codec, serverHandler, clientHandler, version, optional, thread, common));
    }

    /** Posts RegisterPayloadHandlersEvent on each mod bus, then closes registration. */
    public static void setup(List<IEventBus> modBuses) {
        if (setup) return;
        for (IEventBus bus : modBuses) bus.post(new RegisterPayloadHandlersEvent());
        setup = true;
    }

    public static synchronized boolean isRegistered(ResourceLocation id) {
        return PAYLOADS.containsKey(id);
    }

    /** The protocol version the payload was registered with, or null. */
    @Nullable
    public static synchronized String version(ResourceLocation id) {
        Registration<?> registration = PAYLOADS.get(id);
        return registration == null ? null : registration.version();
    }

    private static synchronized Registration<?> registration(CustomPacketPayload payload) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return registration;
    }

    // ---- links ----

    /** Joins a client to its server player; later clientbound payloads for that player go to the client. */
    public static synchronized ClientLink connect(ServerPlayer serverPlayer, Player clientPlayer, Executor clientThread) {
        ClientLink previous = LINKS.get(serverPlayer);
        if (previous != null) previous.open = false;
        ClientLink link = new ClientLink(serverPlayer, clientPlayer, clientThread);
        LINKS.put(serverPlayer, link);
        localClient = link;
        return link;
    }

    /** Closes the player's link, if any; payloads are no longer delivered over it. */
    public static void disconnect(ServerPlayer serverPlayer, Component reason) {
        ClientLink link;
        synchronized (NetworkRegistry.class) {
            link = LINKS.remove(serverPlayer);
            OUTBOX.remove(serverPlayer);
            if (link != null) {
                link.open = false;
                if (localClient == link) localClient = null;
            }
        }
        LOGGER.info("Disconnecting {}: {}", serverPlayer.getUUID(), reason.getString());
        BiConsumer<ServerPlayer, Component> listener = disconnectListener;
        if (listener != null) listener.accept(serverPlayer, reason);
    }

    /** Lets the host remove a player whose connection a handler closed. */
    public static void onDisconnect(@Nullable BiConsumer<ServerPlayer, Component> listener) {
        disconnectListener = listener;
    }

    @Nullable
    public static synchronized ClientLink link(ServerPlayer serverPlayer) {
        return LINKS.get(serverPlayer);
    }

    /** The clientbound payloads sent to a player who has no linked client, oldest first; the outbox is emptied. */
    public static synchronized List<CustomPacketPayload> takeSent(ServerPlayer player) {
        Deque<CustomPacketPayload> queue = OUTBOX.remove(player);
        return queue == null ? List.of() : new ArrayList<>(queue);
    }

    // ---- delivery ----

    /** From the local client to the server it is linked to. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientLink link = localClient;
        if (link == null || !link.open) throw new IllegalStateException("Not connected to a server");
        sendToServer(link, payload);
    }

    private static void sendToServer(ClientLink link, CustomPacketPayload payload) {
        Registration<?> registration = registration(payload);
        if (registration.serverHandler() == null) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        MinecraftServer server = link.serverPlayer.getServer();
        deliver(registration, payload, server.registryAccess(), link, true, server);
    }

    /** From the server to the player's client (or to the player's outbox when no client is linked). */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = registration(payload);
        if (registration.clientHandler() == null) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the client");
        ClientLink link;
        synchronized (NetworkRegistry.class) {
            link = LINKS.get(player);
        }
        if (link == null || !link.open) {
            CustomPacketPayload copy = roundTrip(registration, payload, player.getServer().registryAccess());
            synchronized (NetworkRegistry.class) {
                Deque<CustomPacketPayload> queue = OUTBOX.computeIfAbsent(player, p -> new ArrayDeque<>());
                if (queue.size() == OUTBOX_LIMIT) queue.removeFirst();
                queue.addLast(copy);
            }
            return;
        }
        deliver(registration, payload, player.getServer().registryAccess(), link, false, link.clientThread);
    }

    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload,
            RegistryAccess access, ClientLink link, boolean toServer, Executor mainThread) {
        T copy;
        try {
            copy = roundTrip(registration, payload, access);
        } catch (DecoderFailure failure) {
            LOGGER.error("Failed to decode payload {}", payload.type().id(), failure.getCause());
            disconnect(link.serverPlayer, Component.literal("Failed to decode payload " + payload.type().id()));
            return;
        }
        IPayloadHandler<T> handler = toServer ? registration.serverHandler() : registration.clientHandler();
        Context context = new Context(link, toServer, mainThread);
        Runnable task = () -> {
            if (!link.open) return;
            try {
                handler.handle(copy, context);
            } catch (RuntimeException e) {
                LOGGER.error("Payload handler for {} failed", registration.type().id(), e);
                throw e;
            }
        };
        if (registration.thread() == HandlerThread.NETWORK) task.run();
        else mainThread.execute(task);
    }

    private static final class DecoderFailure extends RuntimeException {
        DecoderFailure(Throwable cause) {
            super(cause);
        }
    }

    /** Encodes the payload with its codec and decodes it again; every byte written must be read back. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> registration, CustomPacketPayload payload, RegistryAccess access) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(access);
        registration.codec().encode(buffer, (T) payload);
        try {
            T decoded = registration.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException(buffer.readableBytes() + " bytes left after reading payload " + registration.type().id());
            }
            return decoded;
        } catch (RuntimeException e) {
            throw new DecoderFailure(e);
        }
    }

    private record Context(ClientLink link, boolean serverSide, Executor mainThread) implements IPayloadContext {
        @Override
        public Connection connection() {
            return link.connection;
        }

        @Override
        public Player player() {
            return serverSide ? link.serverPlayer : link.clientPlayer;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, mainThread);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.supplyAsync(task, mainThread);
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (serverSide) sendToPlayer(link.serverPlayer, payload);
            else sendToServer(link, payload);
        }

        @Override
        public void disconnect(Component reason) {
            NetworkRegistry.disconnect(link.serverPlayer, reason);
        }
    }
}
