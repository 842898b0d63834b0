/*
 * Keeps the resource ledger of one account bound to one host and fences every request made against
 * it. Callers hold a Reference (account id plus generation), and requests get Tickets carrying a
 * per-account sequence; mutating methods recheck them, and retire, detach and claim bump the
 * generation so older references fail. A production moves from RESERVED to STARTED to FROZEN, and
 * commit then credits its frozen result, while a transfer debits available up front and credits
 * back whatever the receiver did not accept. Requests with an unknown outcome are parked per lane
 * or per resource key, or block the whole account through the suspension reason, until
 * resolveProduction, resolveTransfer or a DeferredCentrifuge settles them. Mutations build
 * replacement values first, then call accounts.beforeChange and assign; reservedCapacity counts
 * parked requests so that new reservations cannot overrun them.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Single-transaction ownership of one resource-accessible host. */
public final class ResourceAccount {
    /**
     * Limit on a production snapshot, meaning the context's size plus any attached centrifuge
     * evidence, checked in reserveCaptured. freezeCentrifuge also applies it to one lane's next
     * work.
     */
    static final int MAX_CONTEXT_BYTES = 64 * 1024;
    /**
     * Per-lane limit on one stored work tag, enforced by workBytes for lanes 0 to 255.
     */
    static final int MAX_LANE_BYTES = 64 * 1024;
    /**
     * Account-wide limit on all lane work, counting both stored work and work that is captured but
     * not yet installed. At 2 MiB it holds 32 lanes at the 64 KiB maximum each.
     */
    static final int MAX_WORK_BYTES = 2 * 1024 * 1024;

    /** Server-issued authority for one account and persistence generation. */
    public record Reference(UUID sourceId, long generation) {
        /**
         * Account generations start at 1, so a generation below 1 could never match an account and
         * is rejected at construction.
         */
        public Reference {
            Objects.requireNonNull(sourceId);
            if (generation < 1) throw new IllegalArgumentException("Invalid source generation");
        }
    }

    /** Primary request authority. */
    public record Ticket(Reference source, long sequence) {
        /**
         * Sequences start at 1, which lets checkTicket use 0 as the expected value when no request
         * is active, because no valid ticket can match it.
         */
        public Ticket {
            Objects.requireNonNull(source);
            if (sequence < 1) throw new IllegalArgumentException("Invalid request sequence");
        }
    }

    /** Canonical host identity used for exclusive availability placement. */
    public record Binding(ResourceLocation dimension, long packedPosition, ResourceLocation hostKind) {
        public Binding {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(hostKind);
            // Both identifiers are capped at 256 characters in string form, which bounds the size
            // of a binding.
            if (dimension.toString().length() > 256 || hostKind.toString().length() > 256) {
                throw new IllegalArgumentException("Oversized host binding identity");
            }
        }
    }

    /**
     * Production lifecycle: reserve sets RESERVED, start sets STARTED, and freeze or
     * freezeCentrifuge sets FROZEN. WAITING_OUTPUT is set only by deferCentrifuge, when it parks a
     * centrifuge production.
     */
    enum Phase { RESERVED, STARTED, FROZEN, WAITING_OUTPUT }

    /**
     * Snapshot of one production request with final fields. Each phase change builds a new
     * instance through the private copying constructor, so a Production held in suspendedLanes is
     * never reassigned under its holder.
     */
    static final class Production {
        final long sequence;
        final long recipeRevision;
        /**
         * Stored as passed in; reserveCaptured hands over its own copy with any evidence attached.
         */
        final CompoundTag context;
        final int contextBytes;
        /**
         * Upper bound for the frozen result: freeze and freezeCentrifuge reject any result outside
         * it. It is also what parked productions not yet waiting for output keep reserved.
         */
        final Map<ResourceKey, BigInteger> maximum;
        final long maximumBytes;
        /**
         * Empty until frozen. After that it holds the exact totals that commit, complete or a
         * delivered resolution add to available.
         */
        final Map<ResourceKey, BigInteger> result;
        final Phase phase;
        /**
         * Lane work to install when a centrifuge production settles. nextWorkCaptured records
         * whether it was fixed at freeze time, since null is also a legal captured value that
         * means clear the lane.
         */
        final CompoundTag nextWork;
        final int nextWorkBytes;
        final boolean nextWorkCaptured;

        Production(long sequence, long recipeRevision, CompoundTag context, int contextBytes,
                Map<ResourceKey, BigInteger> maximum, Map<ResourceKey, BigInteger> result, Phase phase,
                CompoundTag nextWork, int nextWorkBytes, boolean nextWorkCaptured) {
            this.sequence = sequence;
            this.recipeRevision = recipeRevision;
            this.context = context;
            this.contextBytes = contextBytes;
            this.maximum = maximum;
            // Computed once here; the copying constructor carries it over because maximum is fixed
            // at reservation.
            this.maximumBytes = ResourceAccountData.amountsBytes(maximum);
            this.result = result;
            this.phase = phase;
            // The public constructor copies the tag, so later edits to the caller's tag cannot
            // reach the snapshot.
            this.nextWork = nextWork == null ? null : nextWork.copy();
            this.nextWorkBytes = nextWorkBytes;
            this.nextWorkCaptured = nextWorkCaptured;
        }

        private Production(Production source, Phase phase, Map<ResourceKey, BigInteger> result,
                CompoundTag nextWork, int nextWorkBytes, boolean nextWorkCaptured) {
            this.sequence = source.sequence;
            this.recipeRevision = source.recipeRevision;
            this.context = source.context;
            this.contextBytes = source.contextBytes;
            this.maximum = source.maximum;
            this.maximumBytes = source.maximumBytes;
            this.result = result;
            this.phase = phase;
            // Shared rather than copied: callers pass either this production's own tag or, in
            // freezeCentrifuge, a fresh copy.
            this.nextWork = nextWork;
            this.nextWorkBytes = nextWorkBytes;
            this.nextWorkCaptured = nextWorkCaptured;
        }

        /**
         * Changes phase and result while keeping the captured next work; start and freeze use it.
         */
        Production with(Phase next, Map<ResourceKey, BigInteger> amounts) {
            return new Production(this, next, amounts, nextWork, nextWorkBytes, nextWorkCaptured);
        }
        Production freezeCentrifuge(Map<ResourceKey, BigInteger> amounts,
                CompoundTag work, int bytes) {
            // Marks the work as captured even when it is null. A later commit or delivered
            // resolution then clears the lane instead of keeping its stored work.
            return new Production(this, Phase.FROZEN, amounts, work == null ? null : work.copy(), bytes, true);
        }
        /**
         * Keeps the frozen result; deferCentrifuge uses this when it parks the production until
         * delivery is confirmed.
         */
        Production awaitingOutput() {
            return new Production(this, Phase.WAITING_OUTPUT, result, nextWork, nextWorkBytes,
                    nextWorkCaptured);
        }
        /**
         * Once the production is waiting for output, the result is known exactly, so only that
         * result is held back. In earlier phases the whole maximum stays reserved, because the
         * outcome may be anything up to it.
         */
        Map<ResourceKey, BigInteger> capacityReservation() {
            return phase == Phase.WAITING_OUTPUT ? result : maximum;
        }
    }
    /**
     * An in-flight output whose amount was already taken out of available when the transfer began.
     */
    record Transfer(long sequence, ResourceKey key, BigInteger amount) {}
    /**
     * A production parked on its lane. Its reason and activeCompletion change in place, while the
     * Production itself stays fixed.
     */
    static final class SuspendedProduction {
        final Production production;
        String reason;
        /**
         * Non-null only while a DeferredCentrifuge may still settle this lane. complete,
         * uncertain, retire and releaseSnapshots clear it.
         */
        DeferredCentrifuge activeCompletion;

        SuspendedProduction(Production production, String reason) {
            this.production = production;
            this.reason = reason;
        }

        Production production() { return production; }

        String reason() { return reason; }
    }
    /**
     * A transfer whose accepted amount is unknown. It is stored per resource key and blocks
     * further output of that key until resolved.
     */
    record SuspendedTransfer(Transfer transfer, String reason) {}

    /** Lane-local frozen-output state. UNRESOLVED blocks without global authority. */
    public enum CentrifugeLaneState { READY, WAITING_CONFIRMATION, UNRESOLVED }

    /** One-use continuation for confirming a centrifuge delivery. */
    final class DeferredCentrifuge {
        private final Ticket ticket;
        private final int lane;
        private final SuspendedProduction pending;
        /**
         * Set while complete or uncertain is applying changes, so a nested call back into this
         * completion fails checkActive.
         */
        private boolean settling;

        private DeferredCentrifuge(Ticket ticket, int lane, SuspendedProduction pending) {
            this.ticket = ticket;
            this.lane = lane;
            this.pending = pending;
        }

        /** Merges confirmed output and promotes only this work slot. */
        void complete() {
            // Together with checkNotSuspended and the active-request test, this refuses
            // confirmation while the account-wide block or another request is open.
            checkActive();
            checkNotSuspended();
            if (production != null || transfer != null) throw new IllegalStateException("Resource request is still executing");
            // The merged balance is computed before beforeChange. An overflow or validation
            // failure therefore leaves both the account and this completion untouched and still
            // usable.
            Map<ResourceKey, BigInteger> updated = ResourceExactAmounts.plusValidated(
                    available, pending.production.result);
            CompoundTag work = pending.production.nextWork;
            settling = true;
            try {
                accounts.beforeChange(ResourceAccount.this);
                available = updated;
                // A null captured work clears the lane; otherwise the work frozen with the
                // production becomes the lane's stored work.
                if (work == null) centrifugeWork.remove(lane);
                else centrifugeWork.put(lane, work);
                // Removing the lane entry and nulling activeCompletion make this object stale, so
                // a second call fails checkActive.
                suspendedLanes.remove(lane);
                pending.activeCompletion = null;
                accounts.releaseStorage(ResourceAccount.this);
            } finally {
                settling = false;
            }
        }

        /** Commits the explicit output-unknown decision while keeping the lane blocked. */
        void uncertain(String message) {
            // The reason is validated before checkActive and before any change, so a bad message
            // leaves the completion still usable.
            String reason = reason(message);
            checkActive();
            settling = true;
            try {
                accounts.beforeChange(ResourceAccount.this);
                // The lane stays in suspendedLanes with phase WAITING_OUTPUT. It now needs
                // resolveProduction, which refuses a lane while its activeCompletion is set.
                pending.reason = reason;
            } finally {
                // Cleared in finally, so the completion is spent even if beforeChange throws;
                // centrifugeLaneState then reports UNRESOLVED.
                pending.activeCompletion = null;
                settling = false;
            }
        }

        private void checkActive() {
            // The ticket carries the generation from when the delivery was deferred, so a later
            // retire, detach or claim makes it stale.
            checkReference(ticket.source());
            // Each condition ties this object to the exact parked state it was created for: a
            // bound host, no settlement in progress, the same lane entry, still the active
            // completion, the same request sequence, and still waiting for output.
            if (binding == null || settling || suspendedLanes.get(lane) != pending
                    || pending.activeCompletion != this
                    || pending.production.sequence != ticket.sequence()
                    || pending.production.phase != Phase.WAITING_OUTPUT) {
                throw new IllegalStateException("Stale centrifuge delivery confirmation");
            }
        }
    }

    /**
     * Registry that owns this account; its checkThread, checkLive, beforeChange, admitStorage and
     * releaseStorage calls bracket reads and mutations here.
     */
    final ResourceAccounts accounts;
    final UUID id, owner;
    /**
     * Fencing counter copied into each Reference. retire, detach and claim raise it with
     * incrementExact, which invalidates every earlier Reference and every Ticket built on one.
     */
    long generation = 1;
    /**
     * Next request sequence, shared by productions and transfers, so a sequence identifies one
     * request across both kinds.
     */
    long nextSequence = 1;
    /**
     * Null while detached; retire and detach clear it and claim sets it.
     */
    Binding binding;
    /**
     * Replaced as a whole on each change and never edited in place here; the caches below detect
     * changes by reference identity.
     */
    Map<ResourceKey, BigInteger> available = Map.of();
    /**
     * Fractional joules already paid for in FE but not yet handed out by extractEnergyJoules.
     */
    BigDecimal retainedEnergyJoules = BigDecimal.ZERO;
    /**
     * Stored work per lane, keyed 0 to 255 and bounded in total by MAX_WORK_BYTES.
     */
    final Map<Integer, CompoundTag> centrifugeWork = new LinkedHashMap<>();
    /**
     * The single active production, or null. While it is set, checkReady refuses new requests.
     */
    Production production;
    /**
     * Productions parked per lane; an entry blocks new reservations for that lane only.
     */
    final Map<Integer, SuspendedProduction> suspendedLanes = new LinkedHashMap<>();
    Transfer transfer;
    /**
     * Transfers parked per resource key; an entry blocks extraction, transfer and reservation of
     * that key.
     */
    final Map<ResourceKey, SuspendedTransfer> suspendedTransfers = new LinkedHashMap<>();
    /**
     * Account-wide block. Empty means none, and any non-empty value makes checkNotSuspended throw
     * with it as the message.
     */
    String suspension = "";
    long storageBudget;
    /**
     * Cache for reservedCapacity; null means it must be recomputed.
     */
    Map<ResourceKey, BigInteger> reservedCapacitySnapshot;
    private Map<ResourceKey, BigInteger> sortedAvailable;
    private List<ResourceKey> sortedKeys = List.of();
    /**
     * The available map that boundedAvailable was built from, compared by identity.
     */
    private Map<ResourceKey, BigInteger> observedAvailable;
    private Map<ResourceKey, Long> boundedAvailable = Map.of();

    /**
     * Drops only the reserved-capacity cache; the identity-keyed caches recheck themselves on each
     * read.
     */
    void invalidateSnapshots() { reservedCapacitySnapshot = null; }

    /**
     * Drops every cache and spends any outstanding DeferredCentrifuge. Those completions then fail
     * checkActive, and their lanes read UNRESOLVED.
     */
    void releaseSnapshots() {
        invalidateSnapshots();
        sortedAvailable = null;
        sortedKeys = List.of();
        observedAvailable = null;
        boundedAvailable = Map.of();
        for (SuspendedProduction pending : suspendedLanes.values()) pending.activeCompletion = null;
    }

    List<ResourceKey> sortedAvailableKeys() {
        accounts.checkThread();
        // Compared by identity: a new available map triggers a check, but keys are re-sorted only
        // when the key set differs, so balance-only changes reuse the sorted list.
        if (sortedAvailable != available) {
            if (sortedAvailable == null || !sortedAvailable.keySet().equals(available.keySet())) {
                // Sorted by string form, so the order does not depend on the map's iteration
                // order.
                sortedKeys = available.keySet().stream().sorted(Comparator.comparing(ResourceKey::toString)).toList();
            }
            sortedAvailable = available;
        }
        return sortedKeys;
    }

    ResourceAccount(ResourceAccounts accounts, UUID id, UUID owner, Binding binding) {
        this.accounts = accounts;
        this.id = Objects.requireNonNull(id);
        this.owner = Objects.requireNonNull(owner);
        this.binding = binding;
    }

    /** Returns the current fencing reference. */
    public Reference reference() {
        accounts.checkThread();
        // Built fresh on each call from the current generation.
        return new Reference(id, generation);
    }

    /** Returns accounted resources as a cached bounded view. */
    public Map<ResourceKey, Long> available() {
        accounts.checkThread();
        // Rebuilds the bounded long view only when available has been replaced.
        if (observedAvailable != available) {
            boundedAvailable = ResourceExactAmounts.boundedView(available);
            observedAvailable = available;
        }
        return boundedAvailable;
    }

    /** Returns every accounted resource using its full integer range. */
    public Map<ResourceKey, BigInteger> availableExact() {
        accounts.checkThread();
        // Returned as is. This class replaces rather than edits the map, so a caller's map keeps
        // showing the balances from the moment it was read.
        return available;
    }

    /** Returns the current binding, or null while detached. */
    public Binding binding() {
        accounts.checkThread();
        return binding;
    }

    /** Returns a reason during suspension. */
    public String suspension() {
        accounts.checkThread();
        // Precedence: the account-wide reason first, then the earliest-inserted parked lane, then
        // the earliest parked transfer, else empty.
        if (!suspension.isEmpty()) return suspension;
        if (!suspendedLanes.isEmpty()) return suspendedLanes.values().iterator().next().reason;
        return suspendedTransfers.isEmpty()
                ? "" : suspendedTransfers.values().iterator().next().reason;
    }

    /** Checks for isolated lanes or transfers. */
    public boolean hasIsolatedRequests() {
        accounts.checkThread();
        return !suspendedLanes.isEmpty() || !suspendedTransfers.isEmpty();
    }

    /** Returns the recovered owner independently of the current block state. */
    public UUID owner() { accounts.checkThread(); return owner; }

    /** Returns the active or suspended production ticket. */
    public Ticket productionTicket() {
        accounts.checkThread();
        // Tickets are rebuilt on the current generation, so after retire the active or parked
        // production can still be addressed with a fresh ticket.
        if (production != null) return new Ticket(reference(), production.sequence);
        // With several parked lanes, only the earliest-inserted one is reported.
        return suspendedLanes.isEmpty() ? null
                : new Ticket(reference(), suspendedLanes.values().iterator().next().production.sequence);
    }

    /** Returns whether a lane is isolated by unresolved resource ownership. */
    public boolean laneSuspended(int lane) {
        accounts.checkThread();
        return suspendedLanes.containsKey(lane);
    }

    /** Returns the lane-local delivery state, excluding global account health. */
    public CentrifugeLaneState centrifugeLaneState(int lane) {
        accounts.checkThread();
        SuspendedProduction pending = suspendedLanes.get(lane);
        // A parked lane reads WAITING_CONFIRMATION only while its DeferredCentrifuge is live. Once
        // uncertain, retire or releaseSnapshots spends it, the lane reads UNRESOLVED.
        if (pending != null) {
            return pending.production.phase == Phase.WAITING_OUTPUT
                    && pending.activeCompletion != null
                            ? CentrifugeLaneState.WAITING_CONFIRMATION
                            : CentrifugeLaneState.UNRESOLVED;
        }
        // A centrifuge production still active on this lane also blocks it and is reported as
        // UNRESOLVED.
        if (production != null && "resource_centrifuging".equals(production.context.getString("host"))
                && productionLane(production.context) == lane) return CentrifugeLaneState.UNRESOLVED;
        return CentrifugeLaneState.READY;
    }

    /**
     * Finds a production by sequence, checking the active one first and then parked lanes; it does
     * not check phase.
     */
    private Production pendingProduction(Ticket ticket) {
        checkReference(ticket.source());
        if (production != null && production.sequence == ticket.sequence()) return production;
        for (SuspendedProduction pending : suspendedLanes.values()) {
            if (pending.production.sequence == ticket.sequence()) return pending.production;
        }
        throw new IllegalStateException("Stale production ticket");
    }

    String productionPhase(Ticket ticket) { return pendingProduction(ticket).phase.name(); }

    /** Returns the active or suspended transfer ticket. */
    public Ticket transferTicket() {
        // Same precedence as productionTicket: the active transfer, else the earliest parked one.
        accounts.checkThread();
        if (transfer != null) return new Ticket(reference(), transfer.sequence);
        return suspendedTransfers.isEmpty() ? null
                : new Ticket(reference(), suspendedTransfers.values().iterator().next().transfer.sequence);
    }

    /** Returns any explicitly frozen, uncommitted output. */
    public Map<ResourceKey, Long> frozenProduction() {
        return ResourceExactAmounts.boundedView(frozenProductionExact());
    }

    public Map<ResourceKey, BigInteger> frozenProductionExact() {
        accounts.checkThread();
        // Reserved and started productions have an empty result, so only frozen or waiting results
        // add to the total.
        Map<ResourceKey, BigInteger> total = production == null ? Map.of() : production.result;
        // Parked lanes add their results on top of the active production's result.
        for (SuspendedProduction pending : suspendedLanes.values())
            total = ResourceExactAmounts.plus(total, pending.production.result);
        return total;
    }

    /** Returns a normalized defensive copy. */
    public CompoundTag productionContext(Ticket ticket) {
        accounts.checkThread();
        return ResourceAccountData.migratedContext(pendingProduction(ticket).context);
    }

    /**
     * Returns null when the lane has no stored work.
     */
    CompoundTag centrifugeWork(int lane) { accounts.checkThread(); return centrifugeWork.get(lane); }

    /**
     * Static form of the budget check: only the given stored map counts, not work captured by
     * parked or active productions.
     */
    static void validateWork(int lane, CompoundTag work, Map<Integer, CompoundTag> stored) {
        if (workBytes(lane, work, stored) > MAX_WORK_BYTES) {
            throw new IllegalArgumentException("Resource work snapshot budget exceeded");
        }
    }

    /**
     * Adds the candidate lane's new size to every other stored lane, so the lane's old entry is
     * replaced rather than added. Example: 40 KiB on lane 3 while lanes 1 and 2 hold 1 MiB each
     * gives 2 MiB plus 40 KiB, which is over MAX_WORK_BYTES.
     */
    private static long workBytes(int lane, CompoundTag work, Map<Integer, CompoundTag> stored) {
        int bytes = work == null ? 0 : work.sizeInBytes();
        // Rejects lanes outside 0 to 255, and any single lane over 64 KiB, before summing.
        if (lane < 0 || lane >= 256 || bytes > MAX_LANE_BYTES) throw new IllegalArgumentException("Invalid resource work snapshot");
        long total = (long) bytes;
        for (var entry : stored.entrySet()) {
            if (entry.getKey() != lane) total += entry.getValue().sizeInBytes();
        }
        return total;
    }

    void validateCentrifugeWork(int lane, CompoundTag work) {
        accounts.checkThread();
        long total = workBytes(lane, work, centrifugeWork);
        // Adds work that parked productions will install on other lanes: always when they are
        // waiting for output, otherwise only when the work was captured at freeze time.
        for (var entry : suspendedLanes.entrySet()) {
            Production pending = entry.getValue().production;
            if (entry.getKey() != lane && pending.nextWork != null
                    && (pending.phase == Phase.WAITING_OUTPUT || pending.nextWorkCaptured)) {
                total += pending.nextWorkBytes;
            }
        }
        // The active production's captured work counts when it belongs to another lane; its own
        // lane is already covered by the candidate size.
        if (production != null
                && productionLane(production.context) != lane && production.nextWorkCaptured
                && production.nextWork != null) total += production.nextWorkBytes;
        if (total > MAX_WORK_BYTES) throw new IllegalArgumentException("Resource work snapshot budget exceeded");
    }

    /**
     * Checks that deferred work matches the progress recorded in the context. Without next_ticks
     * there is nothing to check, and next_ticks must be an int tag (type 3). A value of 0 requires
     * no work, and a positive value requires an int paid_ticks equal to it; for example,
     * next_ticks 40 needs paid_ticks 40.
     */
    static void validateDeferredProgress(CompoundTag context, CompoundTag work) {
        if (!context.contains("next_ticks")) return;
        if (!context.contains("next_ticks", 3)) throw new IllegalArgumentException("Invalid deferred centrifuge progress");
        int next = context.getInt("next_ticks");
        if (next < 0 || (next == 0 && work != null)
                || (next > 0 && (work == null || !work.contains("paid_ticks", 3) || work.getInt("paid_ticks") != next))) {
            throw new IllegalArgumentException("Deferred centrifuge work does not match paid progress");
        }
    }

    DeferredCentrifuge deferCentrifuge(Ticket ticket, int lane, CompoundTag work) {
        // Only a frozen active production owned by this ticket can be deferred.
        checkProduction(ticket, Phase.FROZEN);
        // The production must be a centrifuge request on exactly this lane, and the lane must not
        // already be parked.
        if (!"resource_centrifuging".equals(production.context.getString("host"))
                || productionLane(production.context) != lane || suspendedLanes.containsKey(lane)) {
            throw new IllegalStateException("Resource centrifuge request does not own this lane");
        }
        // The work must equal what freezeCentrifuge captured, so the lane later receives exactly
        // the frozen plan.
        if (!production.nextWorkCaptured || !Objects.equals(production.nextWork, work)) {
            throw new IllegalStateException("Deferred centrifuge work differs from its frozen plan");
        }
        // The objects are built before beforeChange, so their construction cannot leave a
        // half-applied change.
        SuspendedProduction pending = new SuspendedProduction(production.awaitingOutput(),
                "Paid centrifuge output awaiting delivery confirmation");
        DeferredCentrifuge completion = new DeferredCentrifuge(ticket, lane, pending);
        accounts.beforeChange(this);
        pending.activeCompletion = completion;
        suspendedLanes.put(lane, pending);
        // The production leaves the active slot, so the account can serve other requests while
        // only this lane waits. The lane's old work is removed, and the captured work waits inside
        // the parked production.
        production = null;
        centrifugeWork.remove(lane);
        accounts.releaseStorage(this);
        // The caller settles this once, through complete or uncertain; until then
        // resolveProduction refuses the lane.
        return completion;
    }

    /**
     * Commits a frozen production without deferral. Work captured at freeze time must match the
     * given work; otherwise the caller's work is budget-checked and copied now.
     */
    void commitCentrifuge(Ticket ticket, int lane, CompoundTag work) {
        checkProduction(ticket, Phase.FROZEN);
        if (production.nextWorkCaptured && !Objects.equals(production.nextWork, work)) {
            throw new IllegalStateException("Committed centrifuge work differs from its frozen plan");
        }
        CompoundTag captured = production.nextWork;
        if (!production.nextWorkCaptured) {
            validateCentrifugeWork(lane, work);
            if (work != null) captured = work.copy();
        }
        // Computed before beforeChange, so a failed addition changes nothing.
        var updated = ResourceExactAmounts.plusValidated(available, production.result);
        accounts.beforeChange(this);
        // Null captured work clears the lane.
        if (captured == null) centrifugeWork.remove(lane);
        else centrifugeWork.put(lane, captured);
        available = updated;
        production = null;
        accounts.releaseStorage(this);
    }

    /**
     * Lists the active production, then the active transfer, then parked productions and parked
     * transfers in insertion order.
     */
    List<Long> requestSequences() {
        accounts.checkThread();
        List<Long> sequences = new ArrayList<>();
        if (production != null) sequences.add(production.sequence);
        if (transfer != null) sequences.add(transfer.sequence);
        for (SuspendedProduction pending : suspendedLanes.values()) sequences.add(pending.production.sequence);
        for (SuspendedTransfer pending : suspendedTransfers.values()) sequences.add(pending.transfer.sequence);
        return List.copyOf(sequences);
    }

    /**
     * Serialises one request by sequence; parked requests also carry their reason under the key
     * reason.
     */
    CompoundTag requestData(Ticket ticket) {
        checkReference(ticket.source());
        if (production != null && production.sequence == ticket.sequence()) {
            return ResourceAccountData.saveProduction(production);
        }
        for (SuspendedProduction pending : suspendedLanes.values()) {
            if (pending.production.sequence == ticket.sequence()) {
                CompoundTag data = ResourceAccountData.saveProduction(pending.production);
                data.putString("reason", pending.reason);
                return data;
            }
        }
        if (transfer != null && transfer.sequence == ticket.sequence()) {
            return ResourceAccountData.saveTransfer(transfer);
        }
        for (SuspendedTransfer pending : suspendedTransfers.values()) {
            if (pending.transfer.sequence == ticket.sequence()) {
                CompoundTag data = ResourceAccountData.saveTransfer(pending.transfer);
                data.putString("reason", pending.reason);
                return data;
            }
        }
        throw new IllegalStateException("Stale resource request");
    }

    /** Returns the output whose final disposition is currently unknown. */
    public Map<ResourceKey, Long> uncertainTransfer() {
        return ResourceExactAmounts.boundedView(uncertainTransferExact());
    }

    public Map<ResourceKey, BigInteger> uncertainTransferExact() {
        accounts.checkThread();
        // Sums the active transfer and every parked transfer; each of these amounts has already
        // been removed from available.
        Map<ResourceKey, BigInteger> total = transfer == null
                ? Map.of() : Map.of(transfer.key, transfer.amount);
        for (SuspendedTransfer pending : suspendedTransfers.values()) {
            total = ResourceExactAmounts.plus(total, Map.of(
                    pending.transfer.key, pending.transfer.amount));
        }
        return total;
    }

    /** Checks whether the account is ready to serve an extraction. */
    public boolean canExtract(Reference ref) {
        // Read-only readiness test: the account is bound, has no active request and no
        // account-wide block, and the registry reports no persistence failure or invalid data.
        checkReference(ref);
        return binding != null && production == null && transfer == null
                && suspension.isEmpty() && accounts.persistenceFailure().isEmpty()
                && !accounts.hasInvalidData();
    }

    /** Checks that relocation has no in-flight resource request. */
    public boolean canRelocate(Reference ref) {
        // Stricter than canExtract, because parked lanes and transfers also block. It does not
        // require a binding, so a detached account can still qualify for claim.
        checkReference(ref);
        return production == null && transfer == null && suspension.isEmpty()
                && suspendedLanes.isEmpty() && suspendedTransfers.isEmpty()
                && accounts.persistenceFailure().isEmpty()
                && !accounts.hasInvalidData();
    }

    /** Checks one output queue without blocking automation of other resources. */
    public boolean canExtract(Reference ref, ResourceKey key) {
        // Parked transfers block only their own key.
        return canExtract(ref) && !suspendedTransfers.containsKey(key);
    }

    /** Decrements a known ready balance after destination acceptance. */
    public void extract(Reference ref, ResourceKey key, long amount) {
        extractExact(ref, key, BigInteger.valueOf(amount));
    }

    /**
     * The amount must be positive and no more than the balance. A key reaching zero is removed
     * rather than kept at zero; for example, extracting 10 from a balance of 10 leaves no entry.
     */
    public void extractExact(Reference ref, ResourceKey key, BigInteger amount) {
        checkReady(ref);
        if (suspendedTransfers.containsKey(key)) throw new IllegalStateException("Resource output requires reconciliation");
        if (amount.signum() <= 0
                || amount.compareTo(available.getOrDefault(key, BigInteger.ZERO)) > 0) {
            throw new IllegalArgumentException("Insufficient resource balance");
        }
        var updated = new LinkedHashMap<>(available);
        BigInteger value = updated.get(key).subtract(amount);
        if (value.signum() == 0) updated.remove(key); else updated.put(key, value);
        // The new immutable map is built before beforeChange, so a failure leaves the balance
        // unchanged.
        var accounted = Map.copyOf(updated);
        accounts.beforeChange(this);
        available = accounted;
        accounts.releaseStorage(this);
    }

    /**
     * Hands out energy in joules, paid from FE units plus the retained fraction. Example: 10 FE at
     * 2.5 J each with 1 J retained and a maximum of 8 gives 8 J. The 7 J still needed costs
     * ceil(7/2.5) = 3 FE, leaving 7 FE and 1 + 7.5 - 8 = 0.5 J retained.
     */
    long extractEnergyJoules(Reference ref, long maximum, BigDecimal joulesPerFe, boolean simulate) {
        checkReady(ref);
        if (suspendedTransfers.containsKey(ResourceTypes.FE)) {
            throw new IllegalStateException("Resource energy output requires reconciliation");
        }
        BigInteger units = available.getOrDefault(ResourceTypes.FE, BigInteger.ZERO);
        // longValue drops the fraction, so the amount never exceeds what the balance plus the
        // retained joules can pay.
        long amount = new BigDecimal(units).multiply(joulesPerFe).add(retainedEnergyJoules)
                .min(BigDecimal.valueOf(maximum)).longValue();
        // Simulation and zero results return before any change.
        if (simulate || amount == 0) return amount;
        BigDecimal required = BigDecimal.valueOf(amount).subtract(retainedEnergyJoules);
        // When the retained joules already cover the amount, no FE is charged. Otherwise the FE
        // count is rounded up, and the overpaid part becomes the new leftover.
        BigInteger cost = required.signum() <= 0 ? BigInteger.ZERO
                : required.divide(joulesPerFe, 0, RoundingMode.UP).toBigIntegerExact();
        BigDecimal leftover = retainedEnergyJoules
                .add(new BigDecimal(cost).multiply(joulesPerFe))
                .subtract(BigDecimal.valueOf(amount));
        // When no FE is charged, the same map is kept and only the retained joules shrink.
        var accounted = available;
        if (cost.signum() > 0) {
            var updated = new LinkedHashMap<>(available);
            BigInteger value = units.subtract(cost);
            if (value.signum() == 0) updated.remove(ResourceTypes.FE);
            else updated.put(ResourceTypes.FE, value);
            accounted = Map.copyOf(updated);
        }
        accounts.beforeChange(this);
        available = accounted;
        retainedEnergyJoules = leftover;
        accounts.releaseStorage(this);
        return amount;
    }

    /** Validates every admission constraint without mutating account state. */
    public boolean canReserve(Reference ref, Map<ResourceKey, ? extends Number> amounts) {
        // Mirrors the checks in reserve but answers false instead of throwing.
        checkReference(ref);
        if (binding == null || production != null || transfer != null
                || !suspension.isEmpty() || !accounts.persistenceFailure().isEmpty()
                || accounts.hasInvalidData()) return false;
        try {
            // An empty request is refused here, although reserve admits an empty maximum for
            // mechanical local productions.
            if (amounts.isEmpty()) return false;
            for (ResourceKey key : amounts.keySet()) if (suspendedTransfers.containsKey(key)) return false;
            // Adding the request must stay within bounds on top of reservedCapacity; parked
            // requests count, so a new reservation cannot crowd them out.
            ResourceExactAmounts.checkAddition(reservedCapacity(), amounts);
            // A sequence at Long.MAX_VALUE could not be incremented by reserve, so admission is
            // refused.
            return nextSequence < Long.MAX_VALUE;
        } catch (ArithmeticException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns how many input batches, up to limit, could be reserved with components as the
     * per-batch amounts, or 0 when the account is not ready.
     */
    long maximumCentrifugeInputs(Reference ref, Map<ResourceKey, BigInteger> components,
            int limit, long maximumComponentAmount) {
        checkReference(ref);
        if (binding == null || production != null || transfer != null || !suspension.isEmpty()
                || !accounts.persistenceFailure().isEmpty() || accounts.hasInvalidData()
                || nextSequence == Long.MAX_VALUE || components.isEmpty()) return 0;
        Map<ResourceKey, BigInteger> reserved = reservedCapacity();
        // Counts distinct resource kinds, so adding more than 512 kinds in total makes the answer
        // 0.
        int missingKinds = reserved.size();
        long input = limit;
        for (var component : components.entrySet()) {
            ResourceKey key = component.getKey();
            if (suspendedTransfers.containsKey(key)) return 0;
            BigInteger current = reserved.get(key);
            if (current == null) {
                if (++missingKinds > 512) return 0;
                current = BigInteger.ZERO;
            }
            // EMC is bounded by ResourceExactAmounts.MAX_VALUE in exact arithmetic and then capped
            // to a long; other keys are bounded by maximumComponentAmount. Example: limit 64,
            // maximumComponentAmount 1000, 400 reserved and 25 per batch gives 600/25 = 24
            // batches.
            long matches = ResourceTypes.EMC.equals(key)
                    ? ResourceExactAmounts.MAX_VALUE.subtract(current).max(BigInteger.ZERO)
                            .divide(component.getValue())
                            .min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact()
                    : Math.max(0L, maximumComponentAmount - current.longValueExact())
                            / component.getValue().longValueExact();
            // The tightest component wins, and a result of zero returns at once.
            input = Math.min(input, matches);
            if (input == 0) return 0;
        }
        return input;
    }

    /** Creates an immediate, fully admitted capacity reservation. */
    public Ticket reserve(Reference ref, long recipeRevision, CompoundTag context,
            Map<ResourceKey, ? extends Number> maximum) {
        return reserveCaptured(ref, recipeRevision, context, null, maximum);
    }

    Ticket reserveCentrifuge(Reference ref, long recipeRevision, CompoundTag context,
            ResourceCentrifugeWork.Evidence evidence,
            Map<ResourceKey, BigInteger> maximum) {
        return reserveCaptured(ref, recipeRevision, context, evidence, maximum);
    }

    private Ticket reserveCaptured(Reference ref, long recipeRevision, CompoundTag context,
            ResourceCentrifugeWork.Evidence evidence,
            Map<ResourceKey, ? extends Number> maximum) {
        checkReady(ref);
        // A lane of -1 means the context names no lane, so only the account-wide checks apply.
        int lane = productionLane(context);
        if (lane >= 0 && laneSuspended(lane)) {
            throw new IllegalStateException("Resource lane has an unresolved production");
        }
        int captureBytes = context.sizeInBytes();
        // addExact throws on int overflow instead of wrapping below the limit.
        if (evidence != null) captureBytes = Math.addExact(captureBytes, evidence.fieldBytes());
        if (recipeRevision < 0 || captureBytes > MAX_CONTEXT_BYTES)
            throw new IllegalArgumentException("Invalid production snapshot");
        var limit = ResourceExactAmounts.copy(maximum);
        // An empty maximum is allowed only for a context that mechanicalLocalProduction accepts.
        if (limit.isEmpty() && !mechanicalLocalProduction(context))
            throw new IllegalArgumentException("Empty production reservation");
        for (ResourceKey key : limit.keySet())
            if (suspendedTransfers.containsKey(key))
                throw new IllegalStateException("Resource output requires reconciliation");
        ResourceExactAmounts.checkAddition(reservedCapacity(), limit);
        // The next sequence is computed before any change, so an overflow at Long.MAX_VALUE leaves
        // the account untouched.
        long sequence = nextSequence;
        long nextSequenceValue = Math.incrementExact(sequence);
        CompoundTag copy = context.copy();
        // Evidence is attached to the private copy, never to the caller's tag.
        if (evidence != null) evidence.attach(copy);
        Production accepted = new Production(sequence, recipeRevision, copy, captureBytes,
                limit, Map.of(), Phase.RESERVED, null, 0, false);
        // Storage is admitted with the new production counted, plus a fixed 4. If admission
        // throws, nextSequence and production have not yet been assigned.
        accounts.admitStorage(this, ResourceAccountData.storageBudget(this,
                available, accepted, null) + 4L);
        nextSequence = nextSequenceValue;
        production = accepted;
        // The ticket carries the caller's reference, which checkReady has just matched to the
        // current generation.
        return new Ticket(ref, sequence);
    }

    /**
     * Moves RESERVED to STARTED; the result stays empty.
     */
    public void start(Ticket ticket) {
        checkProduction(ticket, Phase.RESERVED);
        var next = production.with(Phase.STARTED, Map.of());
        accounts.beforeChange(this); production = next;
    }

    /** Freezes the only resource totals that command completion may validate. */
    public void freeze(Ticket ticket, Map<ResourceKey, ? extends Number> result) {
        // Only a started production can freeze, and the copied result must fit within the reserved
        // maximum.
        checkProduction(ticket, Phase.STARTED);
        var accepted = ResourceExactAmounts.copy(result);
        ResourceExactAmounts.within(accepted, production.maximum);
        var next = production.with(Phase.FROZEN, accepted);
        accounts.beforeChange(this); production = next;
    }

    /**
     * Centrifuge form of freeze. It also captures the lane work to install later and checks that
     * work against the paid progress and the work budget.
     */
    void freezeCentrifuge(Ticket ticket, Map<ResourceKey, ? extends Number> result,
            CompoundTag nextWork) {
        checkProduction(ticket, Phase.STARTED);
        int lane = productionLane(production.context);
        // Requires a centrifuge context with a lane and an int next_ticks, which
        // validateDeferredProgress then matches against the work.
        if (!"resource_centrifuging".equals(production.context.getString("host"))
                || lane < 0 || !production.context.contains("next_ticks", 3)) {
            throw new IllegalArgumentException("Missing centrifuge progress plan");
        }
        validateDeferredProgress(production.context, nextWork);
        int workBytes = nextWork == null ? 0 : nextWork.sizeInBytes();
        // The single lane's work is bounded here by MAX_CONTEXT_BYTES, which is the same 64 KiB as
        // MAX_LANE_BYTES.
        if (workBytes > MAX_CONTEXT_BYTES) throw new IllegalArgumentException("Invalid resource work snapshot");
        long total = workBytes;
        // Unlike workBytes, this counts every stored lane, including this production's own lane,
        // whose old work stays in place until it settles.
        for (CompoundTag stored : centrifugeWork.values()) total += stored.sizeInBytes();
        for (SuspendedProduction pending : suspendedLanes.values()) {
            if (pending.production.nextWork != null && (pending.production.phase == Phase.WAITING_OUTPUT
                    || pending.production.nextWorkCaptured)) total += pending.production.nextWorkBytes;
        }
        if (total > MAX_WORK_BYTES) throw new IllegalArgumentException("Resource work snapshot budget exceeded");
        var accepted = ResourceExactAmounts.copy(result);
        ResourceExactAmounts.within(accepted, production.maximum);
        var next = production.freezeCentrifuge(accepted, nextWork, workBytes);
        accounts.beforeChange(this); production = next;
    }

    /**
     * plusValidated runs before beforeChange, so a failure leaves the frozen production and the
     * balance unchanged.
     */
    public void commit(Ticket ticket) {
        checkProduction(ticket, Phase.FROZEN);
        var next = ResourceExactAmounts.plusValidated(available, production.result);
        accounts.beforeChange(this);
        available = next; production = null;
        accounts.releaseStorage(this);
    }

    /** Returns an unstarted reservation without crediting any output. */
    public void cancel(Ticket ticket) {
        // Only a RESERVED production is accepted here; a started one is refused.
        checkProduction(ticket, Phase.RESERVED);
        accounts.beforeChange(this);
        production = null;
        accounts.releaseStorage(this);
    }

    /**
     * Parks an active production whose outcome is unknown. When none is active, the expected
     * sequence 0 can never match a valid ticket, so production is non-null past the check.
     */
    public void suspendProduction(Ticket ticket, String message) {
        checkTicket(ticket, production == null ? 0 : production.sequence);
        String reason = reason(message);
        accounts.beforeChange(this);
        int lane = productionLane(production.context);
        // With a lane, the production moves to suspendedLanes and the account is free again.
        // Without one, it stays active under an account-wide block.
        if (lane >= 0) {
            suspendedLanes.put(lane, new SuspendedProduction(production, reason));
            production = null;
        } else suspension = reason;
    }

    /**
     * Decides whether a mek_apiary context may reserve with an empty maximum. It needs a valid
     * slot, a parsable bee id and non-empty bee_data, plus non-negative tick, cycle and energy
     * fields, with energy_cost no greater than energy_before. It then also needs either a positive
     * energy_cost or a mixed_local or flower compound. The tag types are NBT ids: 3 int, 4 long, 8
     * string, 10 compound.
     */
    static boolean mechanicalLocalProduction(CompoundTag context) {
        if (!"mek_apiary".equals(context.getString("host"))) return false;
        int lane = productionLane(context);
        if (lane < 0 || !context.contains("bee", 8) || ResourceLocation.tryParse(context.getString("bee")) == null
                || !context.contains("bee_data", 10) || context.getCompound("bee_data").isEmpty()
                || !context.contains("previous_ticks", 3) || context.getInt("previous_ticks") < 0
                || !context.contains("next_ticks", 3) || context.getInt("next_ticks") < 0
                || !context.contains("cycles", 4) || context.getLong("cycles") < 0
                || !context.contains("energy_before", 4) || context.getLong("energy_before") < 0
                || !context.contains("energy_cost", 4) || context.getLong("energy_cost") < 0
                || context.getLong("energy_cost") > context.getLong("energy_before")) return false;
        return context.getLong("energy_cost") > 0 || context.contains("mixed_local", 10)
                || context.contains("flower", 10);
    }

    /**
     * Reads the lane from the host-specific key, slot or lane. A host without a key, a missing
     * key, or a value outside 0 to 255 gives -1.
     */
    static int productionLane(CompoundTag context) {
        String key = switch (context.getString("host")) {
            case "mek_apiary" -> "slot";
            case "resource_centrifuging" -> "lane";
            default -> null;
        };
        if (key == null || !context.contains(key, 3)) return -1;
        int lane = context.getInt(key);
        return lane >= 0 && lane < 256 ? lane : -1;
    }

    /** Returns defensive reservation totals for destination admission. */
    public Map<ResourceKey, BigInteger> reservedCapacity() {
        accounts.checkThread();
        // Cached until invalidateSnapshots; with nothing parked, the available map itself is
        // returned and cached.
        if (reservedCapacitySnapshot == null) {
            if (suspendedLanes.isEmpty() && suspendedTransfers.isEmpty())
                return reservedCapacitySnapshot = available;
            Map<ResourceKey, BigInteger> reserved = new LinkedHashMap<>(available);
            for (SuspendedProduction pending : suspendedLanes.values()) {
                // Each parked production holds back its result if it is waiting for output, and
                // its whole maximum otherwise.
                pending.production.capacityReservation().forEach((key, value) ->
                        reserved.merge(key, value, BigInteger::add));
            }
            // Parked transfer amounts are counted back in: they have already left available, but
            // resolveTransfer may credit part of them back.
            for (SuspendedTransfer pending : suspendedTransfers.values())
                reserved.merge(pending.transfer.key, pending.transfer.amount, BigInteger::add);
            reservedCapacitySnapshot = ResourceExactAmounts.copy(reserved);
        }
        return reservedCapacitySnapshot;
    }

    /** Hands output to the receiver and applies the amount it accepted. */
    public long transfer(Reference ref, ResourceKey key, long maximum,
            ToLongFunction<Ticket> acceptedBy) {
        // Receiver results are widened to BigInteger. longValueExact cannot overflow here, because
        // completeTransferExact throws before returning if accepted exceeds maximum.
        return transferExact(ref, key, BigInteger.valueOf(maximum),
                ticket -> BigInteger.valueOf(acceptedBy.applyAsLong(ticket))).longValueExact();
    }

    public BigInteger transferExact(Reference ref, ResourceKey key, BigInteger maximum,
            Function<Ticket, BigInteger> acceptedBy) {
        Objects.requireNonNull(acceptedBy);
        Ticket ticket = beginTransferExact(ref, key, maximum);
        try {
            // Any exception from the receiver leaves the outcome unknown, because the receiver may
            // already have changed external state.
            BigInteger accepted = acceptedBy.apply(ticket);
            completeTransferExact(ticket, accepted);
            return accepted;
        } catch (RuntimeException | Error e) {
            // The external operation may already have mutated even if its result was lost.
            try {
                // Suspends only if this transfer is still active. completeTransferExact already
                // parks it when the receiver returns an invalid amount, so it is not parked twice.
                if (transfer != null && transfer.sequence == ticket.sequence()) {
                    suspendTransfer(new Ticket(reference(), transfer.sequence),
                            "External resource output outcome uncertain");
                }
            } catch (RuntimeException suspendFailure) {
                // A failure to suspend is attached to the original exception, which is always
                // rethrown.
                e.addSuppressed(suspendFailure);
            }
            throw e;
        }
    }

    /** Removes a known balance; unknown destination outcome must be suspended. */
    public Ticket beginTransfer(Reference ref, ResourceKey key, long maximum) {
        return beginTransferExact(ref, key, BigInteger.valueOf(maximum));
    }

    /**
     * Takes the full maximum out of available before the receiver runs. Example: a balance of 100
     * and a maximum of 30 leave 70; if 25 are later accepted, 5 are credited back, giving 75.
     */
    public Ticket beginTransferExact(Reference ref, ResourceKey key, BigInteger maximum) {
        checkReady(ref);
        if (suspendedTransfers.containsKey(key)) {
            throw new IllegalStateException("Resource output requires reconciliation");
        }
        ResourceExactAmounts.validate(key, maximum);
        // The maximum may equal the balance, which removes the key entirely.
        if (maximum.compareTo(available.getOrDefault(key, BigInteger.ZERO)) > 0) {
            throw new IllegalArgumentException("Insufficient resource balance");
        }
        long sequence = nextSequence;
        long nextSequenceValue = Math.incrementExact(sequence);
        var updated = new LinkedHashMap<>(available);
        BigInteger leftover = updated.get(key).subtract(maximum);
        if (leftover.signum() == 0) updated.remove(key); else updated.put(key, leftover);
        var acceptedAvailable = Map.copyOf(updated);
        Transfer accepted = new Transfer(sequence, key, maximum);
        // Storage is admitted against the post-debit balance and the new transfer before any field
        // changes.
        accounts.admitStorage(this, ResourceAccountData.storageBudget(this,
                acceptedAvailable, null, accepted) + 4L);
        nextSequence = nextSequenceValue;
        available = acceptedAvailable;
        transfer = accepted;
        return new Ticket(ref, sequence);
    }

    public void completeTransfer(Ticket ticket, long accepted) {
        completeTransferExact(ticket, BigInteger.valueOf(accepted));
    }

    public void completeTransferExact(Ticket ticket, BigInteger accepted) {
        // Requires the active transfer's ticket and no account-wide block.
        checkTicket(ticket, transfer == null ? 0 : transfer.sequence);
        checkNotSuspended();
        // A null, negative or too-large answer parks the transfer before throwing, because the
        // real accepted amount is unknown.
        if (accepted == null || accepted.signum() < 0 || accepted.compareTo(transfer.amount) > 0) {
            suspendTransfer(ticket, "External receiver returned an invalid accepted amount");
            throw new IllegalArgumentException("Invalid accepted amount");
        }
        finishTransfer(accepted);
    }

    /** Fences the active transfer until a later authoritative resolution. */
    public void suspendTransfer(Ticket ticket, String message) {
        // Parks the active transfer under its resource key, which blocks only that key, and clears
        // the account-wide reason.
        checkTicket(ticket, transfer == null ? 0 : transfer.sequence);
        String reason = reason(message);
        accounts.beforeChange(this);
        suspendedTransfers.put(transfer.key, new SuspendedTransfer(transfer, reason));
        transfer = null;
        suspension = "";
    }

    /** Credits back the part of a suspended transfer that was not accepted. */
    public void resolveTransfer(UUID resolvedOwner, Ticket ticket, long accepted) {
        resolveTransferExact(resolvedOwner, ticket, BigInteger.valueOf(accepted));
    }

    /**
     * Only the owner may resolve. accepted is the amount the destination is known to have taken,
     * and the rest is credited back; for example, a parked 30 with 30 accepted credits nothing.
     */
    public void resolveTransferExact(UUID resolvedOwner, Ticket ticket, BigInteger accepted) {
        checkOwner(resolvedOwner);
        checkReference(ticket.source());
        // Matched by sequence among parked transfers, not by key.
        Transfer matched = suspendedTransfers.values().stream()
                .filter(value -> value.transfer.sequence == ticket.sequence()).findFirst()
                .orElseThrow(() -> new IllegalStateException("Stale transfer resolution")).transfer;
        if (accepted == null || accepted.signum() < 0 || accepted.compareTo(matched.amount) > 0) {
            throw new IllegalArgumentException("Transfer resolution requires a suspended, known outcome");
        }
        BigInteger credit = matched.amount.subtract(accepted);
        var updated = credit.signum() == 0 ? available
                : ResourceExactAmounts.plus(available, Map.of(matched.key, credit));
        accounts.beforeChange(this); available = updated; suspendedTransfers.remove(matched.key);
        accounts.releaseStorage(this);
    }

    /**
     * Refuses resolution in three cases: a DeferredCentrifuge is still live for the lane, or the
     * production is neither parked on its lane nor under an account-wide block, or delivered is
     * requested but no result has been frozen.
     */
    void validateProductionResolution(Ticket ticket, boolean delivered) {
        Production pending = pendingProduction(ticket);
        int lane = productionLane(pending.context);
        boolean isolated = lane >= 0 && suspendedLanes.containsKey(lane)
                && suspendedLanes.get(lane).production.sequence == ticket.sequence();
        if (isolated && suspendedLanes.get(lane).activeCompletion != null) {
            throw new IllegalStateException("Centrifuge delivery confirmation is still active");
        }
        if ((!isolated && suspension.isEmpty())
                || (delivered && pending.phase != Phase.FROZEN
                        && pending.phase != Phase.WAITING_OUTPUT)) {
            throw new IllegalStateException("Production outcome has not been established");
        }
    }

    /** Confirms or cancels a frozen/uncertain production and clears the fence. */
    public void resolveProduction(UUID resolvedOwner, Ticket ticket, boolean delivered) {
        checkOwner(resolvedOwner);
        validateProductionResolution(ticket, delivered);
        Production pending = pendingProduction(ticket);
        int lane = productionLane(pending.context);
        boolean isolated = lane >= 0 && suspendedLanes.containsKey(lane)
                && suspendedLanes.get(lane).production.sequence == ticket.sequence();
        // A delivered production adds its frozen result; otherwise the result is discarded.
        var updated = delivered ? ResourceExactAmounts.plus(available, pending.result) : available;
        // Lane work is installed, after a budget check, when the production was waiting for output
        // or was delivered with captured work. A centrifuge lane without such work is cleared
        // instead.
        boolean draining = pending.phase == Phase.WAITING_OUTPUT
                || (delivered && pending.nextWorkCaptured);
        if (draining) validateCentrifugeWork(lane, pending.nextWork);
        accounts.beforeChange(this); available = updated;
        if (draining && pending.nextWork != null) centrifugeWork.put(lane, pending.nextWork);
        else if (lane >= 0 && "resource_centrifuging".equals(pending.context.getString("host"))) {
            centrifugeWork.remove(lane);
        }
        // A parked lane is removed; otherwise the active production is cleared together with the
        // account-wide block.
        if (isolated) suspendedLanes.remove(lane);
        else { production = null; suspension = ""; }
        accounts.releaseStorage(this);
    }

    /** Disables existing references without destroying its recovery output. */
    public Reference retire(Reference ref, Binding removedFrom) {
        // The old binding must match removedFrom. The generation is bumped even while a request is
        // active, so every existing Reference and Ticket goes stale.
        checkReference(ref);
        if (binding == null || !binding.equals(removedFrom)) throw new IllegalStateException("Resource host binding changed");
        long nextGeneration = Math.incrementExact(generation);
        accounts.beforeChange(this); generation = nextGeneration; binding = null;
        // Live delivery confirmations are spent, since they could no longer pass checkActive
        // without a binding, and their lanes get a host-removed reason.
        for (SuspendedProduction pending : suspendedLanes.values()) {
            if (pending.activeCompletion != null) {
                pending.activeCompletion = null;
                pending.reason = "Host removed before centrifuge delivery confirmation";
            }
        }
        // An active transfer is parked, because the receiver's outcome cannot be known.
        if (transfer != null) {
            suspendedTransfers.put(transfer.key, new SuspendedTransfer(
                    transfer, "Host removed during resource output"));
            transfer = null;
        }
        // By this point the transfer has been parked, so only an active production sets this
        // account-wide reason, and any earlier reason is kept.
        if ((production != null || transfer != null) && suspension.isEmpty()) {
            suspension = "Host removed during an unfinished request; explicit outcome resolution required";
        }
        // The returned reference is the only one that now passes checkReference.
        return reference();
    }

    /** Unbinds a quiescent account. */
    public Reference detach(UUID resolvedOwner, Reference ref) {
        // Checks owner and readiness; canRelocate then rules out parked lanes and parked
        // transfers.
        checkOwner(resolvedOwner); checkReady(ref);
        if (!canRelocate(ref)) throw new IllegalStateException("Unresolved resource requests");
        long nextGeneration = Math.incrementExact(generation);
        accounts.beforeChange(this); generation = nextGeneration; binding = null;
        return reference();
    }

    /** Binds a quiescent unbound account to a new host. */
    public Reference claim(UUID resolvedOwner, Reference expectedGeneration, Binding claimedBy) {
        checkOwner(resolvedOwner);
        checkReference(expectedGeneration);
        // Only an unbound account can be claimed, and checkBindingFree is consulted before any
        // change.
        if (binding != null) throw new IllegalStateException("Source is already bound");
        checkNotSuspended();
        if (!canRelocate(expectedGeneration)) throw new IllegalStateException("Unresolved resource requests");
        Objects.requireNonNull(claimedBy);
        accounts.checkBindingFree(claimedBy, id);
        long nextGeneration = Math.incrementExact(generation);
        accounts.beforeChange(this); generation = nextGeneration; binding = claimedBy;
        return reference();
    }

    /**
     * Credits back what the receiver did not accept and clears both the transfer and the
     * account-wide reason.
     */
    private void finishTransfer(BigInteger accepted) {
        BigInteger credit = transfer.amount.subtract(accepted);
        var updated = credit.signum() == 0 ? available
                : ResourceExactAmounts.plus(available, Map.of(transfer.key, credit));
        accounts.beforeChange(this); available = updated; transfer = null; suspension = "";
        accounts.releaseStorage(this);
    }

    /**
     * Guard for starting a request: a current reference, no account-wide block, a binding, and
     * nothing active.
     */
    private void checkReady(Reference ref) {
        checkReference(ref); checkNotSuspended();
        if (binding == null || production != null || transfer != null) {
            throw new IllegalStateException("Source is detached or already has an active request");
        }
    }

    /**
     * Matches both the account id and the generation, so a reference from before a retire, detach
     * or claim fails.
     */
    private void checkReference(Reference ref) {
        accounts.checkLive(this);
        if (!id.equals(ref.sourceId) || generation != ref.generation) throw new IllegalStateException("Stale resource source reference");
    }

    /**
     * Callers pass 0 when nothing is active; since sequences start at 1, the check then always
     * fails.
     */
    private void checkTicket(Ticket ticket, long expected) {
        checkReference(ticket.source);
        if (ticket.sequence != expected) throw new IllegalStateException("Stale resource request");
    }

    /**
     * Also ensures the account is not blocked and the active production is in the expected phase.
     */
    private void checkProduction(Ticket ticket, Phase phase) {
        checkTicket(ticket, production == null ? 0 : production.sequence);
        checkNotSuspended(); if (production.phase != phase) throw new IllegalStateException("Invalid production phase");
    }

    private void checkNotSuspended() { if (!suspension.isEmpty()) throw new IllegalStateException(suspension); }

    /**
     * An owner mismatch throws SecurityException rather than IllegalStateException.
     */
    private void checkOwner(UUID candidate) {
        accounts.checkLive(this);
        if (!owner.equals(candidate)) throw new SecurityException("Resource source belongs to another owner");
    }

    /** Validates a bounded, non-blank suspension reason. */
    private static String reason(String message) {
        // A reason must be 1 to 512 characters long and contain at least one non-blank character.
        if (message == null || message.isBlank() || message.length() > 512)
            throw new IllegalArgumentException("Invalid suspension reason");
        return message;
    }
}
