/*
 * Server-side sync for the resource panel of a Mekanism apiary or centrifuge menu. Clients send
 * Request, Action, SelectEmcRecipient and CloseWindow payloads, and the server answers each
 * accepted one with a Reply carrying status, account reference, capacity, process count, EMC
 * recipient and inventory and production deltas. Server handlers first run validSession against
 * the player's open menu, then match the payload to the player's Session in SESSIONS. For actions
 * and closes, the session's sequence must strictly grow. Sessions keep their delta publishers
 * across replies and are dropped on close, logout or server stop, while each Reply is handed to
 * ResourceMachinePanel on the client.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceMachinePanel;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.network.PayloadRateLimiter;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcPlayerOutput;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ResourceMenuSync {
	/**
	 * Keyed weakly by player, so an entry whose player is no longer referenced elsewhere can be
	 * collected. The event handlers at the end also remove entries explicitly.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

	private ResourceMenuSync() {}

	/**
	 * Creates or refreshes the player's Session and stores it, so its sequence becomes
	 * request.sequence. It casts containerMenu without checking, so callers must have passed
	 * validSession first.
	 */
	private static Session session(ServerPlayer player, Request request) {
		Session existing = SESSIONS.get(player);
		var host = ResourceHiveHost.existing(((MekanismTileContainer<?>) player.containerMenu).getTileEntity());
		ResourceAccount.Reference source = host == null ? null : host.reference();
		// Delta publishers are kept only while the menu, session id and account source stay the same
		var publisher = existing != null && existing.menu == player.containerMenu && existing.id.equals(request.session) &&
				Objects.equals(existing.source, source) ? existing.publisher : new ResourceInventoryDelta.Publisher();
		// The production publisher survives exactly when the inventory publisher was reused. With
		// no existing session, both publishers are new.
		var productionPublisher = existing != null && existing.publisher == publisher ? existing.productionPublisher :
				new ResourceProductionDelta.Publisher();
		Session created = new Session(player.containerMenu, request.session, request.sequence, source, publisher,
				productionPublisher);
		SESSIONS.put(player, created);
		return created;
	}

	/**
	 * Ends the session on a close payload after the same checks as an action, including a sequence
	 * strictly above the stored one, so a replayed or stale close cannot remove a newer session.
	 * Returns whether the entry was removed.
	 */
	public static boolean closeWindow(ServerPlayer player, Request request) {
		if (!validSession(player, request)) return false;
		Session session = SESSIONS.get(player);
		if (session == null || session.menu != player.containerMenu || !session.id.equals(request.session) ||
				request.sequence <= session.sequence) return false;
		SESSIONS.remove(player);
		return true;
	}

	public static boolean validSession(ServerPlayer player, Request request) {
		// The request's container id must equal the open menu's, so a payload from an earlier
		// window with another id is rejected.
		if (player.isSpectator() || !(((Object) player.containerMenu) instanceof MekanismTileContainer<?> menu) ||
				menu.containerId != request.menu) return false;
		TileEntityMekanism source = menu.getTileEntity();
		// Every condition must hold. The tile is a Mekanism apiary or Mek centrifuge, not removed,
		// in the player's level at request.pos, and its chunk is present (block x 37, z -5 gives
		// chunk 2, -1 through the arithmetic shift). The block entity there is this same instance,
		// the menu is still valid, the player is within 8 blocks of the block centre (64 is the
		// squared distance), and ResourceHiveHost grants access.
		return source != null && (source instanceof TileEntityMekApiary ||
						ResourceHiveHost.isMekCentrifuge(source)) && !source.isRemoved() &&
				source.getLevel() == player.serverLevel() && source.getBlockPos().equals(request.pos) &&
				player.serverLevel().getChunkSource().hasChunk(request.pos.getX() >> 4, request.pos.getZ() >> 4) &&
				player.serverLevel().getBlockEntity(request.pos) == source && menu.stillValid(player) &&
				player.distanceToSqr(request.pos.getCenter()) <= 64 && ResourceHiveHost.canAccess(player, source);
	}

	/**
	 * Builds and sends one Reply for the open menu and records request.sequence through session.
	 * When there is no host or the account is unreadable, the reply hides the reference, capacity,
	 * totals, EMC recipient and production data: totals become an empty map, capacity 0 and the
	 * production snapshot EMPTY.
	 */
	private static void reply(ServerPlayer player, Request request) {
		TileEntityMekanism source = ((MekanismTileContainer<?>) player.containerMenu).getTileEntity();
		var status = ResourceOutputStatus.capture(source, player, -1);
		var host = ResourceHiveHost.existing(source);
		boolean forbidden = !status.accountReadable();
		Session session = session(player, request);
		Map<ResourceKey, ? extends Number> totals = host == null || forbidden || host.reference() == null ? Map.of() :
				host.account(source).availableExact();
		var inventory = session.publisher.update(totals, request.revision);
		// Only state, ME flag and kind count go out in the status; its list is replaced by an
		// empty one, while the account contents travel in the inventory delta built above.
		var visible = new ResourceOutputStatus(status.state(), status.meEnabled(), status.totalKinds(), List.of());
		// An apiary reports its bee slot count, a PbRecipeContext its processes, anything else 1;
		// Reply decoding rejects values above 256.
		int processes = source instanceof TileEntityMekApiary apiary ?
				apiary.getBeeSlotCount() : source instanceof PbRecipeContext context ? context.processes() : 1;
		// The EMC recipient is looked up only when ProjectE is loaded and the account is readable
		// and referenced; otherwise NONE is sent, which encodes as absent.
		EmcRecipient emcRecipient = host == null || forbidden || host.reference() == null ||
				!ModList.get().isLoaded("projecte") ? EmcRecipient.NONE :
				ResourceEmcPlayerOutput.snapshot(source, player);
		// A host that is readable but has a null reference still sends its capacity with a null
		// source. The production snapshot is taken at the level's current game time.
		PacketDistributor.sendToPlayer(player, new Reply(request, visible,
				host == null || forbidden ? null : host.reference(),
				host == null || forbidden ? 0 : host.capacity(), inventory, processes, emcRecipient,
				session.productionPublisher.update(host == null || forbidden ? ResourceProductionSnapshot.EMPTY :
						host.productionMonitor().snapshot(source.getLevel().getGameTime()), request.productionRevision)));
	}

	/**
	 * Applies one panel action and replies with the new state, returning false as soon as a check
	 * fails. Checks run in order: valid menu, then a matching session with a strictly higher
	 * sequence, then the hive's current account reference. After that, the caller must be the
	 * account owner or hold permission level 2, and the account must allow extraction.
	 */
	public static boolean act(ServerPlayer player, Action action) {
		Request request = action.request;
		if (!validSession(player, request)) return false;
		Session session = SESSIONS.get(player);
		if (session == null || session.menu != player.containerMenu || !session.id.equals(request.session) ||
				request.sequence <= session.sequence) return false;
		TileEntityMekanism source = ((MekanismTileContainer<?>) player.containerMenu).getTileEntity();
		var host = ResourceHiveHost.existing(source);
		// Comparing against the hive's current reference rejects actions aimed at an account
		// reference that no longer matches this hive.
		if (host == null || !action.source.equals(host.reference())) return false;
		var hiveAccount = host.account(source);
		if (!hiveAccount.owner().equals(player.getUUID()) && !player.hasPermissions(2)) return false;
		if (!hiveAccount.canExtract(host.reference())) return false;
		// Recording the sequence before acting means that if the action throws, that sequence is
		// already used and a resend with it is refused.
		session(player, request);
		// A toggle flips ME output. Otherwise the key must be non-null and present in the
		// account's exact totals before one manual eject; an unknown key just yields a fresh
		// reply.
		if (action.toggleMe) host.setMeOutputEnabled(source, !host.meOutputEnabled());
		else if (action.key != null && hiveAccount.availableExact().containsKey(action.key))
			ResourceManualOutput.eject(source, action.key);
		reply(player, request);
		return true;
	}

	/**
	 * Uses the same gate as act, and ProjectE must also be loaded. Because && binds tighter than
	 * ||, the account check rejects a caller who is neither owner nor level-2 operator, and any
	 * account that cannot extract EMC. A reply is sent whether or not cycle reports a change, and
	 * that change flag is returned.
	 */
	public static boolean selectEmcRecipient(ServerPlayer player, SelectEmcRecipient request) {
		Request session = request.request;
		if (!validSession(player, session) || !ModList.get().isLoaded("projecte")) return false;
		Session existing = SESSIONS.get(player);
		if (existing == null || existing.menu != player.containerMenu || !existing.id.equals(session.session) ||
				session.sequence <= existing.sequence) return false;
		TileEntityMekanism source = ((MekanismTileContainer<?>) player.containerMenu).getTileEntity();
		var host = ResourceHiveHost.existing(source);
		if (host == null || !request.source.equals(host.reference())) return false;
		var account = host.account(source);
		if (!account.owner().equals(player.getUUID()) && !player.hasPermissions(2) ||
				!account.canExtract(host.reference(), ResourceTypes.EMC)) return false;
		session(player, session);
		boolean changed = ResourceEmcPlayerOutput.cycle(source, request.expected);
		reply(player, session);
		return changed;
	}

	/**
	 * Registers the five payload types under protocol version "5". Each server handler runs its
	 * work on the main thread through enqueueWork and passes a per-player rate limit under its own
	 * key.
	 */
	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("5");
		registrar.playToServer(CloseWindow.TYPE, CloseWindow.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!PayloadRateLimiter.tryAccept(player, "resource_window_close", 200)) return;
					closeWindow(player, payload.request());
				}));
		registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					// Requests are validated before the rate limiter is consulted.
					if (!(context.player() instanceof ServerPlayer player) ||
							!validSession(player, payload) ||
							!PayloadRateLimiter.tryAccept(player, "resource_menu", 200)) return;
					// A request whose sequence is not above the stored one is dropped only when it
					// targets the same menu instance and session id, so a new window or session id
					// always starts over.
					Session session = SESSIONS.get(player);
					if (session != null && session.menu == player.containerMenu &&
							session.id.equals(payload.session) && payload.sequence <= session.sequence)
						return;
					session(player, payload);
					reply(player, payload);
				}));
		registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!PayloadRateLimiter.tryAccept(player, "resource_menu_action", 200)) return;
					// IllegalStateException and IllegalArgumentException from the action are
					// discarded without a reply.
					try {
						act(player, payload);
					} catch (IllegalStateException | IllegalArgumentException ignored) {}
				}));
		// Each Reply is passed to ResourceMachinePanel from work queued on the client's main
		// thread.
		registrar.playToClient(Reply.TYPE, Reply.CODEC, (IPayloadContext.class.isInstance(null) ? null :
				(net.neoforged.neoforge.network.handling.IPayloadHandler<Reply>) (payload, context) ->
						context.enqueueWork(() -> ResourceMachinePanel.accept(payload))));
		registrar.playToServer(SelectEmcRecipient.TYPE, SelectEmcRecipient.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					if (!(context.player() instanceof ServerPlayer player) ||
							!PayloadRateLimiter.tryAccept(player, "resource_emc_recipient", 200)) return;
					try {
						selectEmcRecipient(player, payload);
					} catch (IllegalStateException | IllegalArgumentException exception) {
						ProductiveBeesGenesis.LOGGER.debug("EMC recipient selection rejected after state change",
								exception);
					}
				}));
	}

	/**
	 * A session ends on logout, on any container close event, or, for every player of that server,
	 * when the server stops.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }
	@SubscribeEvent public static void close(PlayerContainerEvent.Close event) { SESSIONS.remove(event.getEntity()); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) {
		SESSIONS.keySet().removeIf(p -> p.getServer() == event.getServer());
	}

	/**
	 * The menu field holds the open container object and is compared by identity. The sequence is
	 * that of the last accepted request, and source is the account reference the publishers were
	 * built for.
	 */
	private record Session(Object menu, UUID id, long sequence, ResourceAccount.Reference source,
						   ResourceInventoryDelta.Publisher publisher,
						   ResourceProductionDelta.Publisher productionPublisher) {}

	/**
	 * Identifies a panel window: menu is the container id, session and sequence name the window
	 * and order its payloads, and revision and productionRevision are handed to the two delta
	 * publishers.
	 */
	public record Request(int menu, BlockPos pos, UUID session, long sequence, int page,
						  long revision, long productionRevision) implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_menu_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
				new StreamCodec<>() {
					// Field order in decode must match encode exactly, and every other payload
					// here embeds this layout at its start.
					public Request decode(RegistryFriendlyByteBuf buffer) {
						return new Request(buffer.readVarInt(), buffer.readBlockPos(), buffer.readUUID(),
								buffer.readVarLong(), buffer.readVarInt(),
								buffer.readVarLong(), buffer.readVarLong());
					}
					public void encode(RegistryFriendlyByteBuf buffer, Request value) {
						buffer.writeVarInt(value.menu);
						buffer.writeBlockPos(value.pos);
						buffer.writeUUID(value.session);
						buffer.writeVarLong(value.sequence);
						buffer.writeVarInt(value.page);
						buffer.writeVarLong(value.revision);
						buffer.writeVarLong(value.productionRevision);
					}
				};
		/**
		 * The shorter constructors default page, revision and productionRevision to 0.
		 */
		public Request(int menu, BlockPos pos, UUID session, long sequence, int page) {
			this(menu, pos, session, sequence, page, 0);
		}
		public Request(int menu, BlockPos pos, UUID session, long sequence,
					   int page, long revision) { this(menu, pos, session, sequence, page, revision, 0); }
		public Request(int menu, BlockPos pos, UUID session, long sequence) {
			this(menu, pos, session, sequence, 0);
		}
		/**
		 * Decoding goes through this check, so a page outside 0..255 or any negative sequence or
		 * revision makes decoding fail with IllegalArgumentException.
		 */
		public Request {
			if (page < 0 || page > 255 || sequence < 0 || revision < 0 || productionRevision < 0)
				throw new IllegalArgumentException("Invalid resource page");
		}
		@Override public Type<Request> type() { return TYPE; }
	}

	public record CloseWindow(Request request) implements CustomPacketPayload {
		public static final Type<CloseWindow> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_window_close"));
		/**
		 * Same wire format as Request, wrapped so the close has its own type and handler.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, CloseWindow> CODEC =
				Request.CODEC.map(CloseWindow::new, CloseWindow::request);
		@Override public Type<CloseWindow> type() { return TYPE; }
	}

	public record Reply(Request request, ResourceOutputStatus status, ResourceAccount.Reference source,
						long capacity, ResourceInventoryDelta inventory, int processes,
						EmcRecipient emcRecipient, ResourceProductionDelta production) implements CustomPacketPayload {
		public static final Type<Reply> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_menu_reply"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC =
				new StreamCodec<>() {
					public Reply decode(RegistryFriendlyByteBuf buffer) {
						Request request = Request.CODEC.decode(buffer);
						// The status must be a compound tag read within an 8192-byte NBT budget.
						var tag = buffer.readNbt(NbtAccounter.create(8192));
						if (!(tag instanceof CompoundTag summary)) throw new IllegalArgumentException("Invalid resource summary");
						// A leading boolean marks whether the reference (source id, then
						// generation) follows; false decodes as null.
						ResourceAccount.Reference source = buffer.readBoolean() ? new ResourceAccount.Reference(
								buffer.readUUID(), buffer.readVarLong()) : null;
						long capacity = buffer.readVarLong();
						if (capacity < 0) throw new IllegalArgumentException("Invalid resource capacity");
						var inventory = ResourceInventoryDelta.decode(buffer);
						int processes = buffer.readVarInt();
						if (processes < 0 || processes > 256) throw new IllegalArgumentException("Invalid process count");
						// An absent recipient decodes as NONE, and the 64 and 32 length limits
						// match the encoder.
						EmcRecipient emc = buffer.readBoolean() ? new EmcRecipient(buffer.readUUID(),
								buffer.readUtf(64), buffer.readUtf(32), buffer.readBoolean()) : EmcRecipient.NONE;
						var production = ResourceProductionDelta.decode(buffer);
						return new Reply(request, ResourceOutputStatus.load(summary), source,
								capacity, inventory, processes, emc, production);
					}
					public void encode(RegistryFriendlyByteBuf buffer, Reply value) {
						Request.CODEC.encode(buffer, value.request);
						buffer.writeNbt(value.status.save());
						buffer.writeBoolean(value.source != null);
						if (value.source != null) { buffer.writeUUID(value.source.sourceId());
							buffer.writeVarLong(value.source.generation()); }
						buffer.writeVarLong(value.capacity);
						value.inventory.encode(buffer);
						buffer.writeVarInt(value.processes);
						// A recipient with a null player, as NONE has, is written as a single
						// false.
						buffer.writeBoolean(value.emcRecipient.player != null);
						if (value.emcRecipient.player != null) {
							buffer.writeUUID(value.emcRecipient.player);
							buffer.writeUtf(value.emcRecipient.name, 64);
							buffer.writeUtf(value.emcRecipient.state, 32);
							buffer.writeBoolean(value.emcRecipient.selectable);
						}
						value.production.encode(buffer);
					}
				};
		/**
		 * The convenience forms default to no reference with capacity 1_000_000, then to an empty
		 * inventory, one process and NONE, then to an empty production delta.
		 */
		public Reply(Request request, ResourceOutputStatus status) {
			this(request, status, null, 1_000_000);
		}
		public Reply(Request request, ResourceOutputStatus status, ResourceAccount.Reference source, long capacity) {
			this(request, status, source, capacity, ResourceInventoryDelta.empty(), 1,
					EmcRecipient.NONE);
		}
		public Reply(Request request, ResourceOutputStatus status, ResourceAccount.Reference source,
					 long capacity, ResourceInventoryDelta inventory, int processes,
					 EmcRecipient emcRecipient) {
			this(request, status, source, capacity, inventory, processes, emcRecipient,
					ResourceProductionDelta.empty());
		}
		@Override public Type<Reply> type() { return TYPE; }
	}

	/**
	 * Unlike in Reply, the account reference here is always written. expected is passed to
	 * ResourceEmcPlayerOutput.cycle unchanged.
	 */
	public record SelectEmcRecipient(Request request, ResourceAccount.Reference source,
								 UUID expected) implements CustomPacketPayload {
		public static final Type<SelectEmcRecipient> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_emc_recipient"));
		public static final StreamCodec<RegistryFriendlyByteBuf, SelectEmcRecipient> CODEC =
				new StreamCodec<>() {
					public SelectEmcRecipient decode(RegistryFriendlyByteBuf buffer) {
						return new SelectEmcRecipient(Request.CODEC.decode(buffer),
								new ResourceAccount.Reference(buffer.readUUID(), buffer.readVarLong()),
								buffer.readUUID());
					}
					public void encode(RegistryFriendlyByteBuf buffer, SelectEmcRecipient value) {
						Request.CODEC.encode(buffer, value.request);
						buffer.writeUUID(value.source.sourceId());
						buffer.writeVarLong(value.source.generation());
						buffer.writeUUID(value.expected);
					}
				};
		@Override public Type<SelectEmcRecipient> type() { return TYPE; }
	}

	/**
	 * Display data for the EMC output recipient; a null player means there is none to show.
	 */
	public record EmcRecipient(UUID player, String name, String state,
							   boolean selectable) {
		public static final EmcRecipient NONE =
				new EmcRecipient(null, "", "unavailable", false);
		/**
		 * A name longer than 64 characters or a state outside the four listed throws, so a Reply
		 * carrying such data fails to decode.
		 */
		public EmcRecipient {
			if (name.length() > 64 || !Set.of("ready", "offline", "not_in_team",
					"unavailable").contains(state))
				throw new IllegalArgumentException("Invalid EMC recipient display");
		}
	}

	/**
	 * On decode, key is null exactly when toggleMe is true; encoding with toggleMe false needs a
	 * non-null key.
	 */
	public record Action(Request request, ResourceAccount.Reference source, ResourceKey key,
						 boolean toggleMe) implements CustomPacketPayload {
		public static final Type<Action> TYPE = new Type<>(ResourceLocation.parse(
				"productivebeesgenesis:resource_menu_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
				new StreamCodec<>() {
					public Action decode(RegistryFriendlyByteBuf buffer) {
						Request request = Request.CODEC.decode(buffer);
						var source = new ResourceAccount.Reference(buffer.readUUID(), buffer.readVarLong());
						boolean toggle = buffer.readBoolean();
						ResourceKey key = null;
						// The key tag appears only for non-toggle actions, must be a compound and
						// is read within a 4096-byte NBT budget.
						if (!toggle) {
							var tag = buffer.readNbt(NbtAccounter.create(4096));
							if (!(tag instanceof CompoundTag stored)) throw new IllegalArgumentException("Invalid resource key");
							key = ResourceKey.load(stored);
						}
						return new Action(request, source, key, toggle);
					}
					public void encode(RegistryFriendlyByteBuf buffer, Action value) {
						Request.CODEC.encode(buffer, value.request);
						buffer.writeUUID(value.source.sourceId());
						buffer.writeVarLong(value.source.generation());
						buffer.writeBoolean(value.toggleMe);
						if (!value.toggleMe) buffer.writeNbt(value.key.save());
					}
				};
		@Override public Type<Action> type() { return TYPE; }
	}
}
