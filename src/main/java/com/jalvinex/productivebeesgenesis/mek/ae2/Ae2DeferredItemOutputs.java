/*
 * Collects item outputs that block entities queue during one server tick and, at flush, merges
 * them by AE2 storage, action source and item key so each merged amount goes into the network
 * through one insertBatch call. enqueue records one ticket per output on the server thread, capped
 * by owner and group limits, and drops tickets left over from an earlier tick. flush turns each
 * ticket into an endpoint with a push session, claims the output, groups contributions by network
 * key, rotates which endpoint goes first per key across ticks, and executes each key in parts of
 * at most Long.MAX_VALUE. Each part runs custody preparation, the insert, receipt notification,
 * source debits and cost recording; a failure cancels the affected ticket and is logged through a
 * throttle. Per-server state lives in a Pass, whose flushing flag makes enqueue and nested flush
 * calls do nothing until the finally block finishes every claimed output and empties the pass.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.mek.DeferredItemOutput;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class Ae2DeferredItemOutputs {

    /**
     * Limit on tickets per pass, checked against tickets.size() in enqueue.
     */
    static final int MAX_OWNERS = 4096;
    /**
     * Limit on the summed group count of all tickets in a pass, and so also on a single output's
     * group count.
     */
    static final int MAX_CONTRIBUTIONS = 65536;

    /**
     * Keyed by server identity; enqueue creates entries only after confirming it runs on that
     * server's thread.
     */
    private static final Map<MinecraftServer, Pass> SERVERS = new IdentityHashMap<>();

    private Ae2DeferredItemOutputs() {}

    /**
     * Returns true when the output holds a ticket for the current tick, either a new one or an
     * unchanged existing one; returns false for null, client-side or off-thread calls, hosts
     * without a state holder, unavailable outputs, and any call made while the pass is flushing.
     */
    static boolean enqueue(DeferredItemOutput output) {
        BlockEntity owner = output == null ? null : output.owner();
        if (!(owner != null && owner.getLevel() instanceof ServerLevel level)) {
            return false;
        }

        final MinecraftServer server = level.getServer();
        if (!server.isSameThread()) {
            return false;
        }
        if (!(owner instanceof IAe2OutputHostBase host) || !output.available(output.epoch())) {
            return false;
        }

        final Ae2OutputStateHolder holder = host.productivebeesgenesis$getAe2StateHolder();
        if (holder == null) {
            return false;
        }
        final long revision = holder.getOutputRevision();

        final Pass pass = SERVERS.computeIfAbsent(server, ignored -> new Pass());
        if (pass.flushing) {
            return false;
        }

        // The first enqueue of a new tick cancels tickets from a tick whose flush never ran, and
        // clears the cancelled flag so a cancelled tick does not block later ones.
        final long tick = server.getTickCount();
        if (pass.tick != tick) {
            cancelTickets(pass);
            pass.tick = tick;
            pass.cancelled = false;
        }

        int groups = output.groupCount();
        // A cancelled pass refuses every further output for the rest of its tick.
        if (groups <= 0 || groups > MAX_CONTRIBUTIONS || pass.cancelled) {
            return false;
        }
        // Lookup is by output identity. The same epoch with the same holder and revision is a
        // repeat call and succeeds; any change cancels the queued ticket and refuses, leaving the
        // stale ticket listed for resolve to reject at flush.
        Ticket existing = pass.owners.get(output);
        if (existing != null && existing.epoch == output.epoch()) {
            if (existing.holder == holder && existing.revision == revision) {
                return true;
            }
            cancelTicket(existing, "changed output");
            return false;
        }
        // Written as a subtraction so the int sum cannot overflow; with pass.groups at 65000, an
        // output of 600 groups is refused because 600 > 536.
        if (pass.tickets.size() >= MAX_OWNERS
            || groups > MAX_CONTRIBUTIONS - pass.groups) {
            return false;
        }

        Ticket created = new Ticket(output, output.epoch(), groups, holder, revision);
        pass.tickets.add(created);
        pass.owners.put(output, created);
        pass.groups += groups;
        return true;
    }

    static void flush(MinecraftServer server) {
        Pass pass = SERVERS.get(server);
        if (pass == null || pass.flushing) {
            return;
        }
        if (!server.isSameThread()) {
            throw new IllegalStateException("Deferred outputs require the server thread");
        }
        final long tick = server.getTickCount();
        if (pass.tick != tick || pass.cancelled) {
            cancel(server);
            return;
        }

        // Set before any output callback runs, so enqueue calls made during the flush return false
        // and a nested flush returns at once.
        pass.flushing = true;
        List<Endpoint> prepared = new ArrayList<>(pass.tickets.size());
        Map<NetworkKey, List<Contribution>> groups = new LinkedHashMap<>();
        try {
            // Contributions of one endpoint are added in a single pass over its groups, so within
            // each key's list they sit next to each other; the rotation and Part.add rely on that.
            for (Ticket ticket : pass.tickets) {
                try {
                    Endpoint endpoint = resolve(server, ticket);
                    // A claimed endpoint is recorded before its groups are read, so the finally
                    // block finishes it even if reading those groups throws.
                    if (endpoint != null && ticket.output.claim(ticket.epoch)) {
                        prepared.add(endpoint);
                        for (int i = 0; i < ticket.output.groupCount(); i++) {
                            long amount = ticket.output.amount(i);
                            ItemStack template = ticket.output.template(i);
                            AEItemKey key = AEItemKey.of(template);
                            // Zero or negative amounts and templates with no AE key are left out,
                            // so they never reach the network.
                            if (amount > 0L && key != null) {
                                groups.computeIfAbsent(
                                        new NetworkKey(endpoint.storage, endpoint.source, key),
                                        ignored -> new ArrayList<>())
                                    .add(new Contribution(endpoint, i, template, amount));
                            }
                        }
                    } else {
                        cancelTicket(ticket, "unavailable");
                    }
                } catch (RuntimeException | LinkageError exception) {
                    cancelTicket(ticket, "prepare failure");
                    log(ticket, "prepare", exception);
                }
            }

            // Drops rotation points for keys absent this tick, so the map holds only keys that are
            // still in use.
            pass.keyRotations.keySet().retainAll(groups.keySet());
            for (Map.Entry<NetworkKey, List<Contribution>> entry : groups.entrySet()) {
                if (pass.cancelled) {
                    break;
                }
                try {
                    List<Contribution> list = entry.getValue();
                    // Start at the remembered rotation point, moved forward to an endpoint boundary,
                    // so each tick a different endpoint goes first for this key.
                    int start = Math.floorMod(
                        pass.keyRotations.getOrDefault(entry.getKey(), 0),
                        list.size());
                    // Example: endpoints [A,A,B,C] with a stored point of 1 give start 2 (B),
                    // because index 1 is still inside A's run; a start that runs off the end wraps
                    // to 0.
                    while (start > 0
                        && start < list.size()
                        && list.get(start - 1).endpoint == list.get(start).endpoint) {
                        start++;
                    }
                    if (start == list.size()) {
                        start = 0;
                    }
                    // next is the first index past the starting endpoint's run; with [A,A,B,C] and
                    // start 2 it is 3, so C leads on the next tick.
                    int next = start + 1;
                    while (next < list.size()
                        && list.get(next).endpoint == list.get(start).endpoint) {
                        next++;
                    }
                    pass.keyRotations.put(entry.getKey(), next % list.size());
                    // After rotating by -2 the list reads [B,C,A,A]; runs of one endpoint stay
                    // together because each start lies on a run boundary.
                    Collections.rotate(list, -start);
                    flushKey(entry.getKey(), entry.getValue());
                } catch (RuntimeException | LinkageError exception) {
                    // Any failure for a key cancels every ticket that contributed to it, even
                    // tickets whose parts already went through.
                    for (Contribution contribution : entry.getValue()) {
                        cancelTicket(contribution.endpoint.ticket, "key failure");
                    }
                    log(entry.getValue().getFirst().endpoint.ticket, "key", exception);
                }
            }
        } finally {
            // finish runs for every claimed output, even when its key failed or the pass was
            // cancelled during the flush.
            for (Endpoint endpoint : prepared) {
                try {
                    endpoint.ticket.output.finish(endpoint.ticket.epoch);
                } catch (RuntimeException | LinkageError exception) {
                    cancelTicket(endpoint.ticket, "finish failure");
                    log(endpoint.ticket, "finish", exception);
                }
            }
            // The pass is emptied for the next tick, but keyRotations is kept so rotation carries
            // across ticks.
            pass.flushing = false;
            pass.tickets.clear();
            pass.owners.clear();
            pass.groups = 0;
            groups.clear();
            prepared.clear();
            // cancel defers removal while a flush runs, so the pass is removed here instead.
            if (pass.cancelled) {
                SERVERS.remove(server, pass);
            }
        }
    }

    /**
     * Returns null unless the output is still available, its owner is loaded at its own position
     * in a level of this server, and the holder and revision match those captured at enqueue.
     */
    private static Endpoint resolve(MinecraftServer server, Ticket ticket) {
        DeferredItemOutput output = ticket.output;
        BlockEntity owner = output.owner();
        if (!output.available(ticket.epoch) || owner == null || owner.isRemoved()
            || !(owner.getLevel() instanceof ServerLevel level)
            || level.getServer() != server
            || !level.hasChunkAt(owner.getBlockPos())
            || level.getBlockEntity(owner.getBlockPos()) != owner
            || !(owner instanceof IAe2OutputHostBase host)
            || host.productivebeesgenesis$getAe2StateHolder() != ticket.holder
            || ticket.holder.getOutputRevision() != ticket.revision) {
            return null;
        }
        OutputCustody custody = OutputCustody.of(owner);
        if (custody.externalOutputBlocked()) {
            return null;
        }
        // Availability and revision are checked again after the session is prepared, so a change
        // made during preparation also yields null.
        Ae2DirectItemPushSession session = Ae2OutputPusher.prepareDirectItemPush(host);
        if (session == null
            || !output.available(ticket.epoch)
            || ticket.holder.getOutputRevision() != ticket.revision) {
            return null;
        }
        // The session's target storage, source and tick are captured here; current() later
        // requires the session to still report the same values.
        return new Endpoint(
            ticket,
            host,
            level,
            custody,
            session,
            session.batchTarget(),
            session.batchSource(),
            session.batchTick());
    }

    /**
     * Packs contributions in list order into parts whose total never exceeds Long.MAX_VALUE.
     * Example: with room for 10 left and a contribution of 25, 10 fill the part, it executes, and
     * a new part starts with 15.
     */
    private static void flushKey(NetworkKey key, List<Contribution> contributions) {
        Part part = new Part(key);
        for (Contribution contribution : contributions) {
            long remaining = contribution.amount;
            while (remaining > 0L) {
                long just = Math.min(remaining, Long.MAX_VALUE - part.amount);
                part.add(contribution, just);
                remaining -= just;
                if (part.amount == Long.MAX_VALUE) {
                    // If a full part fails, the key's remaining contributions are skipped; the
                    // result of the final partial part is not checked.
                    if (!execute(part)) {
                        return;
                    }
                    part = new Part(key);
                }
            }
        }
        if (part.amount > 0L) {
            execute(part);
        }
    }

    /**
     * Returns false only when a part stops the key. Each retry rebuilds the part from the sources
     * whose endpoints are still eligible and goes on only if the participant count shrank, so the
     * loop ends after at most participants+1 rounds.
     */
    private static boolean execute(Part first) {
        Part part = first;
        int remaining = first.participants.size() + 1;
        while (remaining-- > 0 && part.amount > 0L) {
            Execution execution = executePrepared(part);
            if (execution != Execution.RETRY_PREPARATION) {
                return execution == Execution.COMPLETE;
            }
            // Rebuild the part from the still eligible endpoints and retry only if it shrank.
            Part next = new Part(first.key);
            for (PartSource source : part.sources) {
                if (eligible(source.contribution.endpoint, first.key.key)) {
                    next.add(source.contribution, source.amount);
                }
            }
            // The loop also ends when nothing is left, because an empty rebuilt part has amount 0.
            if (next.participants.size() >= part.participants.size()) {
                break;
            }
            part = next;
        }
        return true;
    }

    /**
     * An endpoint that fails any check, or throws while being checked, has its ticket cancelled,
     * so it drops out of later parts too.
     */
    private static boolean eligible(Endpoint endpoint, AEItemKey key) {
        try {
            if (endpoint.current() && !endpoint.custody.externalOutputBlocked()) {
                return endpoint.session.canReserve(key);
            }
        } catch (RuntimeException | LinkageError exception) {
            log(endpoint.ticket, "eligibility", exception);
        }
        cancelTicket(endpoint.ticket, "ineligible");
        return false;
    }

    /**
     * Every participant must pass eligible() before the insert; a single ineligible one sends the
     * part back to execute for a rebuild.
     */
    private static Execution executePrepared(Part part) {
        for (Participant participant : part.participants) {
            if (!eligible(participant.endpoint, part.key.key)) {
                return Execution.RETRY_PREPARATION;
            }
        }

        // The first source's endpoint performs the insert. All participants share its storage and
        // source through NetworkKey, but each keeps its own session and custody.
        Endpoint storageOwner = part.sources.getFirst().contribution.endpoint;
        if (!storageOwner.ticket.holder.tryAcquireNetworkWork(
            storageOwner.storage,
            storageOwner.tick)) {
            return Execution.STOP_KEY;
        }

        // One sequence ties every participant's custody preparation to this single insert.
        UUID sequence = UUID.randomUUID();
        boolean inserting = false;
        try {
            for (Participant participant : part.participants) {
                OutputCustody custody = participant.endpoint.custody;
                try {
                    // Every participant uses the first source's template; all sources share one AE
                    // key, so they all describe the same item.
                    participant.prepared = custody.beginSharedItem(
                        sequence,
                        part.sources.getFirst().contribution.template,
                        participant.amount,
                        "ae2-shared-item");
                } catch (RuntimeException | LinkageError exception) {
                    // If begin threw, the custody is treated as prepared only when it already
                    // holds this sequence, so the finally block releases only a preparation that
                    // was actually made.
                    participant.prepared = sequence.equals(custody.sequence());
                    cancelTicket(participant.endpoint.ticket, "prepare notification");
                    log(participant.endpoint.ticket, "prepare notification", exception);
                    return Execution.RETRY_PREPARATION;
                }
                if (!participant.prepared) {
                    cancelTicket(participant.endpoint.ticket, "prepare refused");
                    return Execution.RETRY_PREPARATION;
                }
            }
            // Checked again after every custody has begun, before anything enters the network.
            for (Participant participant : part.participants) {
                if (!participant.endpoint.current()) {
                    cancelTicket(
                        participant.endpoint.ticket,
                        "changed during preparation");
                    return Execution.RETRY_PREPARATION;
                }
            }

            long accepted;
            Throwable boundary = null;
            try {
                inserting = true;
                accepted = storageOwner.session.insertBatch(part.key.key, part.amount);
                // An out-of-range receipt is handled the same way as an exception from the insert.
                if (accepted < 0L || accepted > part.amount) {
                    throw new IllegalStateException("Invalid shared AE item receipt");
                }
            } catch (RuntimeException | LinkageError exception) {
                // When the outcome is unknown, the full amount is assumed accepted, and boundary
                // carries the cause to the custody and the debits.
                accepted = part.amount;
                boundary = exception;
            }

            long cost = storageOwner.session.batchCostNanos();
            // Accepted items go to sources in rotated order. Example: sources of 40 (A) and 30 (B)
            // with 50 accepted give A 40 and B 10.
            long left = accepted;
            for (PartSource source : part.sources) {
                source.accepted = boundary == null ? Math.min(left, source.amount) : source.amount;
                source.participant.accepted += source.accepted;
                left -= source.accepted;
            }
            // Each custody gets either its participant's accepted total or the uncertain cause.
            for (Participant participant : part.participants) {
                try {
                    if (boundary == null) {
                        participant.endpoint.custody.sharedItemReceipt(participant.accepted);
                    } else {
                        participant.endpoint.custody.sharedItemUncertain(boundary);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    log(participant.endpoint.ticket, "receipt", exception);
                    // A failed notification blocks this participant's debits unless the custody
                    // already shows a pending debit equal to the accepted total.
                    if (participant.accepted > 0L
                        && participant.endpoint.custody.sourceDebitPending()
                            != participant.accepted) {
                        participant.failed = true;
                        isolateSourceDebit(participant.endpoint, exception);
                    }
                }
            }

            // Debits also run when the outcome is uncertain, using each source's full amount.
            for (PartSource source : part.sources) {
                if (source.accepted == 0L || source.participant.failed) {
                    continue;
                }
                Endpoint endpoint = source.contribution.endpoint;
                try {
                    endpoint.ticket.output.debit(source.contribution.group, source.accepted);
                    endpoint.custody.confirmSourceDebit(source.accepted);
                } catch (RuntimeException | LinkageError exception) {
                    // Marking the participant as failed skips its later sources in this loop.
                    source.participant.failed = true;
                    if (endpoint.custody.sourceDebitPending() > 0L) {
                        isolateSourceDebit(endpoint, exception);
                    }
                    log(endpoint.ticket, "source debit", exception);
                }
            }
            // Split the batch cost evenly, handing the remainder out one nanosecond at a time.
            long baseCost = cost / part.participants.size();
            long costExtra = cost % part.participants.size();
            // Example: a cost of 10 over 3 participants gives 4, 3 and 3.
            for (Participant participant : part.participants) {
                Endpoint endpoint = participant.endpoint;
                long participantCost = baseCost;
                if (costExtra > 0L) {
                    participantCost++;
                    costExtra--;
                }
                // An uncertain outcome is recorded as 0 accepted and not successful for every
                // participant.
                endpoint.session.recordBatch(
                    endpoint.storage,
                    endpoint.tick,
                    part.key.key,
                    boundary == null ? participant.accepted : 0L,
                    boundary == null && accepted > 0L,
                    participantCost);
            }
            // A partial acceptance returns STOP_KEY, so flushKey skips the key's remaining full
            // parts.
            return boundary == null && accepted == part.amount ? Execution.COMPLETE : Execution.STOP_KEY;
        } catch (RuntimeException | LinkageError exception) {
            log(part.sources.getFirst().contribution.endpoint.ticket, "shared preparation", exception);
            return Execution.STOP_KEY;
        } finally {
            // Release prepared custody when the insert was never attempted.
            if (!inserting) {
                // A receipt of 0 ends each custody that was prepared; once inserting is set, the
                // receipt and uncertain calls above settle the custody instead.
                for (Participant participant : part.participants) {
                    if (!participant.prepared) {
                        continue;
                    }
                    try {
                        participant.endpoint.custody.sharedItemReceipt(0L);
                    } catch (RuntimeException | LinkageError exception) {
                        log(participant.endpoint.ticket, "cancel preparation", exception);
                    }
                }
            }
        }
    }

    /**
     * Marks the pass as cancelled and cancels each queued output. During a flush the pass is left
     * in place for flush's finally block to remove.
     */
    static void cancel(MinecraftServer server) {
        Pass pass = SERVERS.get(server);
        if (pass == null) {
            return;
        }
        pass.cancelled = true;
        for (Ticket ticket : pass.tickets) {
            cancelTicket(ticket, "cancel");
        }
        if (!pass.flushing) {
            cancelTickets(pass);
            SERVERS.remove(server);
        }
    }

    /**
     * Iterates over a copy because cancel removes entries from SERVERS.
     */
    static void clearAll() {
        for (MinecraftServer server : List.copyOf(SERVERS.keySet())) {
            cancel(server);
        }
    }

    private static void cancelTickets(Pass pass) {
        for (Ticket ticket : pass.tickets) {
            cancelTicket(ticket, "retire");
        }
        pass.tickets.clear();
        pass.owners.clear();
        pass.groups = 0;
    }

    /**
     * Failures are logged and not rethrown, so loops that cancel tickets carry on to the rest.
     */
    private static void cancelTicket(Ticket ticket, String reason) {
        try {
            ticket.output.cancel(ticket.epoch);
        } catch (RuntimeException | LinkageError exception) {
            log(ticket, reason, exception);
        }
    }

    private static void isolateSourceDebit(Endpoint endpoint, Throwable cause) {
        try {
            endpoint.custody.markSourceDebitUnknown(cause);
        } catch (RuntimeException | LinkageError exception) {
            // Guards against self-suppression, which addSuppressed would reject.
            if (exception != cause) {
                cause.addSuppressed(exception);
            }
            log(endpoint.ticket, "source debit notification", cause);
        }
    }

    /**
     * Throttled under one fixed key; the message carries the phase, the owner position, or null
     * when there is no owner, and the epoch.
     */
    private static void log(Ticket ticket, String phase, Throwable exception) {
        BlockEntity owner = ticket.output.owner();
        LogThrottle.error(
            "ae2_deferred_item_output_failure",
            "普通物品合并交付失败，phase={} pos={} epoch={}；原资产继续保管",
            phase,
            owner == null ? null : owner.getBlockPos(),
            ticket.epoch,
            exception);
    }

    /**
     * RETRY_PREPARATION asks execute to rebuild the part without the dropped endpoints; STOP_KEY
     * makes flushKey skip the key's remaining full parts.
     */
    private enum Execution {
        COMPLETE,
        RETRY_PREPARATION,
        STOP_KEY
    }

    private static final class Pass {
        private final List<Ticket> tickets = new ArrayList<>();
        private final Map<DeferredItemOutput, Ticket> owners = new IdentityHashMap<>();
        private final Map<NetworkKey, Integer> keyRotations = new HashMap<>();
        /**
         * Starts at Long.MIN_VALUE, so the first enqueue on a server always counts as a new tick.
         */
        private long tick = Long.MIN_VALUE;
        /**
         * Sum of the group counts of all tickets in the list, checked against MAX_CONTRIBUTIONS.
         */
        private int groups;
        private boolean flushing;
        private boolean cancelled;
    }

    /**
     * Holds the epoch, holder and revision seen at enqueue; resolve and current() reject the
     * output if any of them has changed.
     */
    private record Ticket(
        DeferredItemOutput output,
        long epoch,
        int groups,
        Ae2OutputStateHolder holder,
        long revision) {}

    /**
     * Storage and source match by identity and the item key by equals; hashCode uses the same
     * three parts, so equal keys always hash alike.
     */
    private record NetworkKey(MEStorage storage, IActionSource source, AEItemKey key) {

        @Override
        public boolean equals(Object object) {
            return object instanceof NetworkKey other
                && storage == other.storage
                && source == other.source
                && key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return 31 * (
                31 * System.identityHashCode(storage)
                    + System.identityHashCode(source)) + key.hashCode();
        }
    }

    private record Endpoint(
        Ticket ticket,
        IAe2OutputHostBase host,
        ServerLevel level,
        OutputCustody custody,
        Ae2DirectItemPushSession session,
        MEStorage storage,
        IActionSource source,
        long tick) {

        /**
         * True only while the ticket's capture, the host's output switches, the cached node state,
         * the session's batch target and tick, the level's game time and the host's cached ME
         * storage all still match this endpoint.
         */
        private boolean current() {
            BlockEntity owner = ticket.output.owner();
            return ticket.output.available(ticket.epoch)
                && owner != null
                && !owner.isRemoved()
                && owner.getLevel() == level
                && level.hasChunkAt(owner.getBlockPos())
                && level.getBlockEntity(owner.getBlockPos()) == owner
                && host.productivebeesgenesis$isDirectAeOutputEnabled()
                && host.productivebeesgenesis$isOutputPushEnabled()
                && host.productivebeesgenesis$isAeItemOutputEnabled()
                && host.productivebeesgenesis$getAe2StateHolder() == ticket.holder
                && ticket.holder.getOutputRevision() == ticket.revision
                && ticket.holder.getPushState().getCachedNodeState(host) == 3
                && session.batchTarget() == storage
                && session.batchTick() == tick
                && level.getGameTime() == tick
                && Ae2GridNodeManager.getCachedMeStorage(host) == storage;
        }
    }

    /**
     * One positive group amount of one output, bound for one network key.
     */
    private record Contribution(Endpoint endpoint, int group, ItemStack template, long amount) {}

    private static final class Part {
        private final NetworkKey key;
        private final List<PartSource> sources = new ArrayList<>();
        private final List<Participant> participants = new ArrayList<>();
        private long amount;

        private Part(NetworkKey key) {
            this.key = key;
        }

        /**
         * Consecutive sources from the same endpoint share one participant; addExact throws rather
         * than let an amount wrap.
         */
        private void add(Contribution contribution, long add) {
            Participant participant = participants.isEmpty() ? null : participants.getLast();
            if (participant == null || participant.endpoint != contribution.endpoint) {
                participant = new Participant(contribution.endpoint);
                participants.add(participant);
            }
            participant.amount = Math.addExact(participant.amount, add);
            sources.add(new PartSource(contribution, participant, add));
            amount = Math.addExact(amount, add);
        }
    }

    /**
     * amount is what the participant offers in the part, accepted its share of the receipt,
     * prepared whether its custody began this sequence, and failed blocks its later debits.
     */
    private static final class Participant {
        private final Endpoint endpoint;
        private long amount;
        private long accepted;
        private boolean prepared;
        private boolean failed;

        private Participant(Endpoint endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * One contribution's slice within a part; a contribution split across parts has one slice in
     * each.
     */
    private static final class PartSource {
        private final Contribution contribution;
        private final Participant participant;
        private final long amount;
        private long accepted;

        private PartSource(Contribution contribution, Participant participant, long amount) {
            this.contribution = contribution;
            this.participant = participant;
            this.amount = amount;
        }
    }
}
