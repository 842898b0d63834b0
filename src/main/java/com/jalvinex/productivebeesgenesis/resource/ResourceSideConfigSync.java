package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.client.resource.ResourceMachinePanel;
import com.jalvinex.productivebeesgenesis.network.PayloadRateLimiter;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The native output side page of a Mekanism apiary or centrifuge: the client polls with
 * {@link Query}, edits one resource type with {@link Change} and ends with {@link Close}; the
 * server answers each with a {@link Reply}. Requests carry the same session, sequence and
 * revision layout as {@link ResourceMenuSync.Request} and pass the same session checks.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ResourceSideConfigSync {
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

	private ResourceSideConfigSync() {}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToServer(Query.TYPE, Query.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!ResourceMenuSync.validSession(player, payload.request) ||
							!PayloadRateLimiter.tryAccept(player, "resource_sides", 200)) return;
					if (!advance(player, payload.request, false)) return;
					reply(player, payload.request);
				}));
		registrar.playToServer(Change.TYPE, Change.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!PayloadRateLimiter.tryAccept(player, "resource_sides_change", 200)) return;
					change(player, payload);
				}));
		registrar.playToServer(Close.TYPE, Close.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!PayloadRateLimiter.tryAccept(player, "resource_sides_close", 200) ||
							!ResourceMenuSync.validSession(player, payload.request)) return;
					if (advance(player, payload.request, true)) SESSIONS.remove(player);
				}));
		registrar.playToClient(Reply.TYPE, Reply.CODEC, (payload, context) ->
				context.enqueueWork(() -> ResourceMachinePanel.acceptSides(payload)));
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }
	@SubscribeEvent public static void close(PlayerContainerEvent.Close event) { SESSIONS.remove(event.getEntity()); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) {
		SESSIONS.keySet().removeIf(p -> p.getServer() == event.getServer());
	}

	/**
	 * Records the request's sequence for the open menu and session. A request no newer than the
	 * recorded one is refused as a duplicate or out of order; with {@code existing} the session
	 * must already be open (changes and closes never start one).
	 */
	private static boolean advance(ServerPlayer player, ResourceMenuSync.Request request, boolean existing) {
		Session session = SESSIONS.get(player);
		boolean same = session != null && session.menu == player.containerMenu && session.id.equals(request.session());
		if (same ? request.sequence() <= session.sequence : existing) return false;
		SESSIONS.put(player, new Session(player.containerMenu, request.session(), request.sequence()));
		return true;
	}

	/**
	 * Applies a change through the block's host. The energy type of a Mekanism machine is also
	 * written to its Mekanism side config by the host. A refused change still gets a reply, so
	 * the client falls back to the server's state.
	 */
	public static boolean change(ServerPlayer player, Change change) {
		if (!ResourceMenuSync.validSession(player, change.request) || !advance(player, change.request, true)) return false;
		TileEntityMekanism source = ((MekanismTileContainer<?>) player.containerMenu).getTileEntity();
		boolean applied = false;
		if (change.typeOrdinal >= 0 && change.typeOrdinal < ResourceNativeType.values().length) {
			try {
				// The host is created here if the machine has none yet, so the first edit sticks.
				source.getData(ResourceHiveHost.TYPE).setNativeOutput(source,
						ResourceNativeType.values()[change.typeOrdinal], change.mask, change.eject);
				applied = true;
			} catch (IllegalStateException | IllegalArgumentException ignored) {}
		}
		reply(player, change.request);
		return applied;
	}

	/**
	 * The config is left out (null) when the client already holds the current revision, except
	 * for machines whose energy faces live in Mekanism's side config, whose changes move no
	 * revision. An unreadable config is sent empty and is not editable.
	 */
	private static void reply(ServerPlayer player, ResourceMenuSync.Request request) {
		TileEntityMekanism source = ((MekanismTileContainer<?>) player.containerMenu).getTileEntity();
		ResourceHiveHost host = ResourceHiveHost.existing(source);
		boolean valid = host == null || host.nativeConfigValid();
		ResourceSideConfig config = host == null ? new ResourceSideConfig() : host.nativeConfig();
		boolean energy = ResourceMekEnergyConfig.manages(source);
		CompoundTag data;
		if (!valid) data = new CompoundTag();
		else if (!energy && request.revision() == config.revision()) data = null;
		else data = view(source, config, energy);
		PacketDistributor.sendToPlayer(player, new Reply(request, data, valid));
	}

	/** The config as the page shows it, energy faces read from Mekanism where they live there. */
	private static CompoundTag view(TileEntityMekanism source, ResourceSideConfig config, boolean energy) {
		if (!energy) return config.save();
		ResourceSideConfig shown = ResourceSideConfig.load(config.save());
		shown.set(ResourceNativeType.ENERGY, ResourceMekEnergyConfig.mask(source), ResourceMekEnergyConfig.eject(source));
		CompoundTag tag = shown.save();
		// The shown copy keeps the host's revision, so the client's next request names the real one.
		tag.putLong("revision", config.revision());
		return tag;
	}

	private record Session(Object menu, UUID id, long sequence) {}

	public record Query(ResourceMenuSync.Request request) implements CustomPacketPayload {
		public static final Type<Query> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_sides_query"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Query> CODEC =
				ResourceMenuSync.Request.CODEC.map(Query::new, Query::request);
		@Override public Type<Query> type() { return TYPE; }
	}

	public record Close(ResourceMenuSync.Request request) implements CustomPacketPayload {
		public static final Type<Close> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_sides_close"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Close> CODEC =
				ResourceMenuSync.Request.CODEC.map(Close::new, Close::request);
		@Override public Type<Close> type() { return TYPE; }
	}

	/** {@code typeOrdinal} is a {@link ResourceNativeType} ordinal and {@code mask} one bit per relative side. */
	public record Change(ResourceMenuSync.Request request, int typeOrdinal, int mask, boolean eject)
			implements CustomPacketPayload {
		public static final Type<Change> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_sides_change"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Change> CODEC = new StreamCodec<>() {
			public Change decode(RegistryFriendlyByteBuf buffer) {
				return new Change(ResourceMenuSync.Request.CODEC.decode(buffer), buffer.readVarInt(),
						buffer.readVarInt(), buffer.readBoolean());
			}
			public void encode(RegistryFriendlyByteBuf buffer, Change value) {
				ResourceMenuSync.Request.CODEC.encode(buffer, value.request);
				buffer.writeVarInt(value.typeOrdinal);
				buffer.writeVarInt(value.mask);
				buffer.writeBoolean(value.eject);
			}
		};
		public Change {
			if (mask < 0 || mask > ResourceSideConfig.ALL_SIDES) throw new IllegalArgumentException("Invalid native output faces");
		}
		@Override public Type<Change> type() { return TYPE; }
	}

	/** A null config keeps the client's, an empty one clears it. */
	public record Reply(ResourceMenuSync.Request request, CompoundTag config, boolean editable)
			implements CustomPacketPayload {
		public static final Type<Reply> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_sides_reply"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = new StreamCodec<>() {
			public Reply decode(RegistryFriendlyByteBuf buffer) {
				var request = ResourceMenuSync.Request.CODEC.decode(buffer);
				var tag = buffer.readNbt(NbtAccounter.create(4096));
				if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalArgumentException("Invalid side config");
				return new Reply(request, (CompoundTag) tag, buffer.readBoolean());
			}
			public void encode(RegistryFriendlyByteBuf buffer, Reply value) {
				ResourceMenuSync.Request.CODEC.encode(buffer, value.request);
				buffer.writeNbt(value.config);
				buffer.writeBoolean(value.editable);
			}
		};
		@Override public Type<Reply> type() { return TYPE; }
	}
}
