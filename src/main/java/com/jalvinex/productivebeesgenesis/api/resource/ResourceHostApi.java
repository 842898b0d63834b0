/*
 * Server-side entry points that bind a block entity to a player's resource account, report its
 * state, move resources out through a caller-supplied output callback, and reserve and later
 * execute bee production. Every static entry point except adapter validates through checkEntity
 * that the host is the live block entity on the server thread, and the player paths add
 * checkInteraction and owner checks. After each external callback, transfers and reservations
 * check that the host still maps to the same account object and reference. A failure once a ticket
 * is in flight marks the host status as uncertain and logs it. A Reservation holds its ticket
 * until executeExact commits it or close cancels it.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceExactAmounts;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeIndex;
import com.jalvinex.productivebeesgenesis.resource.ResourceRollPlan;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceHostApi {
    private ResourceHostApi() {
    }

    /**
     * Returns null for a null host or one not on a server level; otherwise looks up the adapter
     * for the host's block entity type in the server's registered hosts.
     */
    public static ResourceHostAdapter adapter(BlockEntity host) {
        return host != null && host.getLevel() instanceof ServerLevel level
                ? ResourceRuntime.hosts(level.getServer()).get(host.getType())
                : null;
    }

    /**
     * An existing binding is returned only if the player owns it or has permission level 2; an
     * unbound host gets a new binding for this player, sized by capacityFor.
     */
    public static ResourceAccount.Reference bind(ServerPlayer player, BlockEntity host) {
        checkInteraction(player, host);
        ResourceHiveHost state = ResourceHiveHost.existing(host);
        if (state != null && state.reference() != null) {
            checkOwner(player, state.account(host));
            return state.reference();
        }
        return ResourceHiveHost.bind(host, player.getUUID(),
                ResourceHiveHost.capacityFor(host));
    }

    /**
     * Unlike bind and detach, no owner check is made here; the player's UUID and the given
     * reference go straight to ResourceHiveHost.claim.
     */
    public static ResourceAccount.Reference claim(ServerPlayer player, BlockEntity host,
            ResourceAccount.Reference reference) {
        checkInteraction(player, host);
        return ResourceHiveHost.claim(host, player.getUUID(), reference);
    }

    public static ResourceAccount.Reference detach(ServerPlayer player, BlockEntity host) {
        checkInteraction(player, host);
        // Detaching is refused while the host has bees, before the binding is even looked up.
        if (ResourceHiveHost.hasBees(host)) {
            throw new IllegalStateException("Resource host still has live work");
        }
        // A missing binding becomes a NullPointerException carrying this message.
        ResourceHiveHost state = Objects.requireNonNull(
                ResourceHiveHost.existing(host), "Resource host is not bound");
        ResourceAccount account = state.account(host);
        checkOwner(player, account);
        // The account's owner is passed rather than the caller's UUID, which matters when a
        // permission level 2 player detaches another player's host.
        return state.detach(host, account.owner(), state.reference());
    }

    /**
     * An unbound host reports paused with an empty map and the detail "unbound". Otherwise paused
     * is true when the account refuses extraction for the current reference.
     */
    public static Status status(BlockEntity host) {
        checkEntity(host);
        ResourceHiveHost state = ResourceHiveHost.existing(host);
        if (state == null || state.reference() == null) {
            return new Status(null, Map.of(), true, "unbound");
        }
        ResourceAccount account = state.account(host);
        return new Status(state.reference(), account.available(),
                !account.canExtract(state.reference()), state.status());
    }

    /**
     * Only a non-positive request or an invalid host throws. An unavailable key, an unready or
     * unbound host, or refused extraction each return 0.
     */
    public static long transfer(BlockEntity host, ResourceKey key, long requested,
            ToLongFunction<OutputOffer> output) {
        ServerLevel level = checkEntity(host);
        Objects.requireNonNull(key);
        Objects.requireNonNull(output);
        if (requested <= 0) {
            throw new IllegalArgumentException("Output amount must be positive");
        }
        if (!ResourceRuntime.available(level.getServer(), key) || !ResourceHiveHost.ready(host)) {
            return 0;
        }
        ResourceHiveHost state = ResourceHiveHost.existing(host);
        if (state == null || state.reference() == null) {
            return 0;
        }
        ResourceAccount account = state.account(host);
        ResourceAccount.Reference reference = state.reference();
        if (!account.canExtract(reference, key)) {
            return 0;
        }
        // The amount is capped three ways. For example, requested 500, balance 300 and transfer
        // limit 256 give 256.
        long bounded = Math.min(ResourceTypes.transferLimit(key),
                Math.min(requested, account.available().getOrDefault(key, 0L)));
        // A zero balance ends here without opening a transfer.
        if (bounded == 0) {
            return 0;
        }
        try {
            return account.transfer(reference, key, bounded, ticket -> {
                long emitted = output.applyAsLong(new OutputOffer(ticket, key, bounded));
                // The output callback is external code, so afterwards the host must still be live
                // and bound to the same account object and reference, or the transfer throws.
                checkEntity(host);
                if (state.account(host) != account || !reference.equals(state.reference())) {
                    throw new IllegalStateException("Resource host changed during output");
                }
                return emitted;
            });
        } catch (RuntimeException | Error e) {
            // If the account still holds a transfer ticket after a failure, the host gets the
            // transfer_uncertain status and an error log; the exception is rethrown either way.
            if (account.transferTicket() != null) {
                state.status("transfer_uncertain");
                ProductiveBeesGenesis.LOGGER.error(
                        "资源输出结果未知，账户 {}，位置 {}", reference.sourceId(), host.getBlockPos(), e);
            }
            throw e;
        }
    }

    /**
     * Same flow as transfer but with BigInteger amounts; ResourceExactAmounts.validate takes the
     * place of the null and positivity checks.
     */
    public static BigInteger transferExact(BlockEntity host, ResourceKey key,
            BigInteger requested, Function<ExactOutputOffer, BigInteger> output) {
        ServerLevel level = checkEntity(host);
        Objects.requireNonNull(output);
        ResourceExactAmounts.validate(key, requested);
        if (!ResourceRuntime.available(level.getServer(), key) || !ResourceHiveHost.ready(host)) {
            return BigInteger.ZERO;
        }
        ResourceHiveHost state = ResourceHiveHost.existing(host);
        if (state == null || state.reference() == null) {
            return BigInteger.ZERO;
        }
        ResourceAccount account = state.account(host);
        ResourceAccount.Reference reference = state.reference();
        if (!account.canExtract(reference, key)) {
            return BigInteger.ZERO;
        }
        BigInteger amount = requested.min(account.availableExact().getOrDefault(key, BigInteger.ZERO));
        // EMC skips the per-transfer limit, so only the balance caps it; other keys are capped by
        // transferLimit as on the long path.
        if (!ResourceTypes.EMC.equals(key)) {
            amount = amount.min(BigInteger.valueOf(ResourceTypes.transferLimit(key)));
        }
        if (amount.signum() == 0) {
            return BigInteger.ZERO;
        }
        // A final copy, because amount is reassigned above and the lambda can only capture
        // effectively final locals.
        BigInteger bounded = amount;
        try {
            return account.transferExact(reference, key, bounded, ticket -> {
                BigInteger withdrawn = output.apply(new ExactOutputOffer(ticket, key, bounded));
                checkEntity(host);
                if (state.account(host) != account || !reference.equals(state.reference())) {
                    throw new IllegalStateException("Resource host changed during output");
                }
                return withdrawn;
            });
        } catch (RuntimeException | Error e) {
            if (account.transferTicket() != null) {
                state.status("transfer_uncertain");
                ProductiveBeesGenesis.LOGGER.error(
                        "资源输出结果未知，账户 {}，位置 {}", reference.sourceId(), host.getBlockPos(), e);
            }
            throw e;
        }
    }

    /**
     * Wraps a fixed context tag in a function that ignores the sample.
     */
    public static Optional<Reservation> reserve(BlockEntity host, ResourceLocation beeType,
            long cycles, double probability, int multiplier, CompoundTag context) {
        Objects.requireNonNull(context);
        return reservePrepared(host, beeType, cycles, probability, multiplier, sample -> context);
    }

    /**
     * Checks the host, recipes and capacity, draws a seeded sample, lets the caller build a
     * context tag from it, then rechecks everything and reserves the maximum yield on the account.
     */
    public static Optional<Reservation> reservePrepared(BlockEntity host,
            ResourceLocation beeType, long cycles, double probability, int multiplier,
            Function<ResourceRollPlan.Sample, CompoundTag> context) {
        Objects.requireNonNull(context);
        ServerLevel level = checkEntity(host);
        if (cycles <= 0) {
            throw new IllegalArgumentException("Resource cycles must be positive");
        }
        if (!ResourceHiveHost.ready(host)) {
            return Optional.empty();
        }
        ResourceHiveHost state = ResourceHiveHost.existing(host);
        if (state == null || state.reference() == null) {
            return Optional.empty();
        }
        ResourceRecipeIndex recipes = ResourceProductionApi.snapshot(level.getServer());
        // A bee with no recipes, or any recipe output whose key is unavailable on this server,
        // gets no reservation.
        if (recipes.forBee(beeType).isEmpty()) {
            return Optional.empty();
        }
        for (RecipeHolder<ResourceProductionRecipe> recipe : recipes.forBee(beeType)) {
            for (ResourceProductionRecipe.Output output : recipe.value().outputs()) {
                if (!ResourceRuntime.available(level.getServer(), output.key())) {
                    return Optional.empty();
                }
            }
        }
        ResourceAccount account = state.account(host);
        // Capacity is reserved for the largest possible yield, not the sampled one.
        Map<ResourceKey, BigInteger> maximum = ResourceProductionApi.plan(
                recipes, beeType, probability, multiplier, 0L).maximumExact(cycles);
        // Capacity is checked against the maximum before sampling, so a full account refuses
        // early.
        if (!state.fitsExact(account, maximum)) {
            return Optional.empty();
        }
        // The same seed is written into the reserved tag below, next to the cycles, probability
        // and multiplier it was sampled with.
        long seed = level.random.nextLong();
        ResourceRollPlan.Sample sample = ResourceProductionApi.plan(
                        recipes, beeType, probability, multiplier, seed)
                .sampleWithRolls(cycles);
        ResourceAccount.Reference reference = state.reference();
        long gameTime = level.getGameTime();
        CompoundTag payload = context.apply(sample);
        // A null payload from the callback cancels quietly with an empty result.
        if (payload == null) {
            return Optional.empty();
        }
        checkEntity(host);
        // The sample was computed against the state before the callback, so any change to game
        // tick, readiness, account, reference or recipe revision throws instead of returning
        // empty.
        if (level.getGameTime() != gameTime || !ResourceHiveHost.ready(host)
                || state.account(host) != account || !reference.equals(state.reference())
                || ResourceProductionApi.snapshot(level.getServer()).revision() != recipes.revision()) {
            throw new IllegalStateException("Resource host changed while preparing local output");
        }
        // Checked again because the callback ran between the two capacity checks.
        if (!state.fitsExact(account, maximum)) {
            return Optional.empty();
        }
        CompoundTag reserved = new CompoundTag();
        reserved.putString("host", "third_party");
        reserved.putString("bee", beeType.toString());
        reserved.putLong("cycles", cycles);
        reserved.putDouble("rolls", probability);
        reserved.putInt("gene", multiplier);
        reserved.putLong("seed", seed);
        // A copy, so later edits to the caller's payload do not reach the reserved tag.
        reserved.put("adapter_context", payload.copy());
        // The ticket is tied to the current reference and recipe revision and reserves the maximum
        // yield, not the sample.
        ResourceAccount.Ticket ticket = account.reserve(
                state.reference(), recipes.revision(), reserved, maximum);
        return Optional.of(new Reservation(host, state, account, ticket, sample, gameTime));
    }

    /**
     * The host must be on a server level and on that server's thread, not removed, in a loaded
     * chunk, the very entity stored at its position, and supported by ResourceHiveHost. The shift
     * gives chunk coordinates, for example x = -17 gives -2.
     */
    private static ServerLevel checkEntity(BlockEntity host) {
        Objects.requireNonNull(host);
        if (!(host.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || host.isRemoved()
                || !level.getChunkSource().hasChunk(
                        host.getBlockPos().getX() >> 4, host.getBlockPos().getZ() >> 4)
                || level.getBlockEntity(host.getBlockPos()) != host
                || !ResourceHiveHost.supports(host)) {
            throw new IllegalStateException("Resource host is not the current server entity");
        }
        return level;
    }

    /**
     * Rejects a player in another level, a spectator, one who may not build, one out of reach of
     * the block with no extra distance, one the level forbids at that position, or one
     * ResourceHiveHost denies.
     */
    private static void checkInteraction(ServerPlayer player, BlockEntity host) {
        ServerLevel level = checkEntity(host);
        if (player.serverLevel() != level || player.isSpectator() || !player.mayBuild()
                || !player.canInteractWithBlock(host.getBlockPos(), 0.0)
                || !level.mayInteract(player, host.getBlockPos())
                || !ResourceHiveHost.canAccess(player, host)) {
            throw new SecurityException("Resource host interaction denied");
        }
    }

    private static void checkOwner(ServerPlayer player, ResourceAccount account) {
        // The owner or any player with permission level 2 passes.
        if (!player.getUUID().equals(account.owner()) && !player.hasPermissions(2)) {
            throw new SecurityException("Resource account belongs to another player");
        }
    }

    public record Status(
            ResourceAccount.Reference source,
            Map<ResourceKey, Long> available,
            boolean paused,
            String detail) {
        public Status {
            // Map.copyOf makes the map immutable and throws on a null map or null entries.
            available = Map.copyOf(available);
        }
    }

    public record OutputOffer(
            ResourceAccount.Ticket ticket,
            ResourceKey key,
            long amount) {
    }

    public record ExactOutputOffer(
            ResourceAccount.Ticket ticket,
            ResourceKey key,
            BigInteger amount) {
    }

    /**
     * A single-use handle tied to the thread that created it; executeExact or close ends it, and
     * release then drops its references to the host, state and account.
     */
    public static final class Reservation implements AutoCloseable {
        private BlockEntity host;
        private ResourceHiveHost state;
        private ResourceAccount account;
        private final ResourceAccount.Ticket ticket;
        private final ResourceRollPlan.Sample sample;
        private final long gameTime;
        private final Thread owner = Thread.currentThread();
        private boolean done;

        private Reservation(BlockEntity host, ResourceHiveHost state, ResourceAccount account,
                ResourceAccount.Ticket ticket, ResourceRollPlan.Sample sample, long gameTime) {
            this.host = host;
            this.state = state;
            this.account = account;
            this.ticket = ticket;
            this.sample = sample;
            this.gameTime = gameTime;
        }

        public Map<ResourceKey, Long> execute(Runnable beforeCommit) {
            // The sample goes through longExact before executeExact starts anything, so a failure
            // there leaves the ticket unstarted and the reservation still open.
            ResourceExactAmounts.longExact(sample.exactAmounts());
            return ResourceExactAmounts.longExact(executeExact(beforeCommit));
        }

        public Map<ResourceKey, BigInteger> executeExact(Runnable beforeCommit) {
            checkOpen();
            Objects.requireNonNull(beforeCommit);
            boolean started = false;
            try {
                // A reservation is only valid in the game tick it was made, while the host is
                // ready and still bound to the same account and reference.
                if (ResourceHostApi.checkEntity(host).getGameTime() != gameTime
                        || !ResourceHiveHost.ready(host)
                        || state.account(host) != account
                        || !ticket.source().equals(state.reference())) {
                    throw new IllegalStateException("Resource reservation outlived its host or game tick");
                }
                Map<ResourceKey, BigInteger> exact = sample.exactAmounts();
                account.start(ticket);
                // Set right after start, so the catch can tell whether to suspend production or
                // just cancel.
                started = true;
                account.freeze(ticket, exact);
                // Set before beforeCommit runs, so a close from inside the callback returns
                // without cancelling, and checkOpen rejects a nested execute.
                done = true;
                beforeCommit.run();
                // beforeCommit is external code, so the host and binding are checked again before
                // committing.
                ResourceHostApi.checkEntity(host);
                if (state.account(host) != account || !ticket.source().equals(state.reference())) {
                    throw new IllegalStateException("Resource host changed during commit");
                }
                // The block entity is marked changed before the commit.
                host.setChanged();
                account.commit(ticket);
                state.status("ready");
                return exact;
            } catch (RuntimeException | Error e) {
                try {
                    // A started ticket is never cancelled. Production is suspended only if the
                    // account's current production ticket has this ticket's sequence, and the host
                    // is flagged production_uncertain; an unstarted ticket is simply cancelled.
                    if (started) {
                        ResourceAccount.Ticket production = account.productionTicket();
                        if (production != null && production.sequence() == ticket.sequence()) {
                            account.suspendProduction(production,
                                    "Third-party resource production outcome uncertain");
                        }
                        state.status("production_uncertain");
                        ProductiveBeesGenesis.LOGGER.error(
                                "第三方资源生产结果未知，账户 {} 请求 {}，位置 {}",
                                ticket.source().sourceId(), ticket.sequence(), host.getBlockPos(), e);
                    } else {
                        account.cancel(ticket);
                    }
                } catch (RuntimeException cleanupFailure) {
                    // A cleanup failure is attached as suppressed, so the original exception is
                    // what propagates.
                    e.addSuppressed(cleanupFailure);
                }
                throw e;
            } finally {
                // Runs on every path, so a reservation can be executed at most once.
                done = true;
                release();
            }
        }

        @Override
        public void close() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Resource transaction requires its server thread");
            }
            if (done) {
                return;
            }
            try {
                account.cancel(ticket);
            } finally {
                done = true;
                release();
            }
        }

        private void checkOpen() {
            if (Thread.currentThread() != owner || done) {
                throw new IllegalStateException("Resource transaction is closed or on another thread");
            }
        }

        /**
         * Clearing these keeps a finished reservation from holding on to the block entity and
         * account.
         */
        private void release() {
            host = null;
            state = null;
            account = null;
        }
    }
}
