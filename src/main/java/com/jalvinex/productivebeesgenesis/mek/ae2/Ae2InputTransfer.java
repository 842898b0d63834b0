/*
 * Tracks one item transfer between an AE2 pending buffer and an external container as a state
 * machine whose phase says where the items are, so an interrupted transfer can be saved and
 * settled later. A begin call opens the record. The extracted and accepted calls report what the
 * external side actually moved and put the record back in the "known" phase, and offer hands part
 * of the known amount out again. finish, recoverKnown or resolve then queue any remainder in an
 * Ae2PendingItemBuffer and clear the record, while records that fail validation on load are kept
 * verbatim as unreadable.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * One instance holds at most one record; every begin method throws while a record or unreadable
 * data is present.
 */
public final class Ae2InputTransfer {
    private static final String NBT_KEY = "productivebeesgenesis_ae_input_transfer";

    private Supplier<String> fingerprintSource;
    private String fingerprint;
    private UUID request;
    private String phase;
    /**
     * A negative value means no machine slot; only the slot and withdraw-slot phases hold a
     * non-negative one.
     */
    private int slot = -1;
    private long known;
    private long offered;
    /**
     * Raw tag kept when load rejects a record; while set the instance counts as present, reports
     * "invalid-data", and save writes it back unchanged.
     */
    private Tag unreadable;
    private UUID player;
    private String playerDestination;
    /**
     * Routes recoverKnown's remainder back to the network; finish ignores this field and takes its
     * own flag.
     */
    private boolean returnToNetworkOnly;

    public boolean isPresent() { return phase != null || unreadable != null; }
    /**
     * addExact throws instead of wrapping, e.g. known 24 plus offered 40 gives 64.
     */
    public long retainedAmount() { return Math.addExact(known, offered); }
    /** Amount proven to have already left an external source and not yet reached a final destination. */
    public long knownAmount() { return known; }
    /** Exact amount currently presented, or proven uncertain, to an external container. */
    public long offeredAmount() { return offered; }
    /**
     * E.g. phase slot with slot 3 gives "slot:3"; a player delivery appends
     * ":player=<uuid>:cursor" or ":inventory".
     */
    public String destination() { return unreadable == null ? phase + (slot < 0 ? "" : ":" + slot) + (player == null ? "" : ":player=" + player + ":" + playerDestination) : "invalid-data"; }
    /**
     * The id is created lazily and then kept, so save persists it; absent or unreadable records
     * yield null.
     */
    public UUID request() {
        if (!isPresent() || unreadable != null) return null;
        if (request == null) request = UUID.randomUUID();
        return request;
    }
    /**
     * The supplier runs at most once and is then dropped.
     */
    public String fingerprint() {
        if (fingerprint == null && fingerprintSource != null) { fingerprint = fingerprintSource.get(); fingerprintSource = null; }
        return fingerprint;
    }

    public void beginExtract(Supplier<String> value, long amount) { begin(value, amount); phase = "extract"; returnToNetworkOnly = false; offered = amount; }
    public void beginSlotWithdrawal(Supplier<String> value, long amount, int machineSlot) {
        begin(value, amount);
        phase = "withdraw-slot";
        returnToNetworkOnly = true;
        slot = machineSlot;
        offered = amount;
    }
    public void beginKnown(Supplier<String> value, long amount) { beginKnown(value, amount, false); }
    /**
     * Items already in hand: the whole amount is known and nothing is offered.
     */
    public void beginKnown(Supplier<String> value, long amount, boolean returnToNetwork) { begin(value, amount); phase = "known"; returnToNetworkOnly = returnToNetwork; known = amount; }
    /**
     * Must follow a begin call; the binding is saved with the record and excludes it from
     * recoverKnown.
     */
    public void playerContext(UUID owner, boolean cursor) { if (!isPresent() || owner == null) throw new IllegalStateException("Missing player transfer"); player = owner; playerDestination = cursor ? "cursor" : "inventory"; }
    /**
     * offer sets phase "return" for slot -1; this line overrides it to "player".
     */
    public void offerToPlayer(long amount) { offer(amount, -1); phase = "player"; }
    /**
     * Amount must be 1 to Integer.MAX_VALUE; the fingerprint stays a supplier until first needed.
     */
    private void begin(Supplier<String> value, long amount) {
        if (isPresent() || value == null || amount <= 0 || amount > Integer.MAX_VALUE) throw new IllegalStateException("Input transfer unavailable or invalid amount");
        fingerprintSource = value;
    }
    /**
     * E.g. offered 64 and actual 50 leaves known 50, nothing offered, phase known.
     */
    public void extracted(long actual) {
        if (!"extract".equals(phase) && !"withdraw-slot".equals(phase)) throw new IllegalStateException("No extraction in flight");
        checkResult(actual); known = actual; offered = 0; slot = -1; phase = "known";
    }
    /**
     * A non-negative slot targets a machine and a negative one means a return, e.g. known 64 with
     * offer(40, 3) leaves known 24, offered 40, phase slot.
     */
    public void offer(long amount, int machineSlot) {
        if (!"known".equals(phase) || amount <= 0 || amount > known) throw new IllegalStateException("Invalid input delivery");
        known -= amount; offered = amount; slot = machineSlot; phase = machineSlot < 0 ? "return" : "slot";
    }
    /**
     * Untaken items go back to known: accepted(30) after that offer gives known 24 + 10 = 34.
     */
    public void accepted(long actual) {
        if (!"slot".equals(phase) && !"return".equals(phase) && !"player".equals(phase)) throw new IllegalStateException("No input delivery in flight");
        checkResult(actual); known += offered - actual; offered = 0; slot = -1; phase = "known";
    }
    /**
     * Keeps actual within 0..offered, so known cannot grow past what was handed out.
     */
    private void checkResult(long actual) { if (actual < 0 || actual > offered) throw new IllegalStateException("Invalid external transfer result: " + actual + "/" + offered); }
    /**
     * The public form records a failure at priority 0; the package overloads can set a priority or
     * record a deferral instead.
     */
    public void finish(Ae2PendingItemBuffer pending, long tick, boolean returnToNetwork) { finish(pending, tick, returnToNetwork, 0); }
    void finish(Ae2PendingItemBuffer pending, long tick, boolean returnToNetwork, int priority) { finish(pending, tick, returnToNetwork, priority, true); }
    /**
     * Every delivery must be settled first; if the buffer takes less than the whole remainder, the
     * call throws without clearing, so the record stays.
     */
    void finish(Ae2PendingItemBuffer pending, long tick, boolean returnToNetwork, int priority, boolean failure) {
        if (!"known".equals(phase)) throw new IllegalStateException("Input result requires reconciliation");
        if (known > 0) {
            String value = fingerprint();
            long accepted = returnToNetwork ? pending.enqueueReturnToNetwork(value, known, tick) : pending.enqueue(value, known, tick);
            known -= accepted;
            if (known != 0) throw new IllegalStateException("Input pending capacity changed");
            if (failure) pending.recordFailure(value, tick, priority);
            else pending.recordDeferred(value, tick, priority);
        }
        clear();
    }
    /**
     * Readable, settled in the known phase, nothing offered and no player bound.
     */
    boolean hasRecoverableKnownAmount() {
        return unreadable == null && "known".equals(phase) && offered == 0 && player == null;
    }
    boolean isReturnToNetworkOnly() { return returnToNetworkOnly; }
    /**
     * Capacity is checked before enqueueing, so a full buffer logs a throttled error and returns
     * false with the record intact instead of throwing.
     */
    boolean recoverKnown(Ae2PendingItemBuffer pending, long tick) {
        if (!hasRecoverableKnownAmount()) return false;
        UUID failedRequest = request();
        long amount = known;
        if (amount > 0) {
            String value = fingerprint();
            if (!pending.canAcceptReturn(value, amount)) {
                LogThrottle.error("ae2_known_input_recovery_capacity",
                        "AE2 已知输入余额等待缓冲容量，request={} amount={}；原请求保留", failedRequest, amount);
                return false;
            }
            long accepted = returnToNetworkOnly ? pending.enqueueReturnToNetwork(value, amount, tick)
                    : pending.enqueue(value, amount, tick);
            known -= accepted;
            if (known != 0) throw new IllegalStateException("Known input recovery could not retain its complete amount");
        }
        // Captured before clear resets it, so the log line reports the route used.
        boolean recoveredReturnOnly = returnToNetworkOnly;
        clear();
        ProductiveBeesGenesis.LOGGER.info("AE2 自动恢复已知输入余额，request={} amount={} returnToNetworkOnly={}",
                failedRequest, amount, recoveredReturnOnly);
        return true;
    }
    /**
     * Settles by request id: everything that left the source but did not reach its target is
     * queued back to the network.
     */
    public void resolve(UUID value, long actual, Ae2PendingItemBuffer pending, long tick) {
        if (unreadable != null || value == null || !value.equals(request())) throw new IllegalArgumentException("Input request identity does not match");
        checkResult(actual);
        // During extraction actual is what came out of the source; otherwise it is what the target
        // took, so moved is known + offered - actual, e.g. 24 + 40 - 30 = 34.
        long moved = "extract".equals(phase) || "withdraw-slot".equals(phase)
                ? actual : known + offered - actual;
        String subject = fingerprint();
        if (moved > 0) {
            // Checked first so a full buffer throws before anything is enqueued or cleared.
            if (!pending.canAcceptReturn(subject, moved)) throw new IllegalStateException("Input pending capacity unavailable");
            pending.enqueueReturnToNetwork(subject, moved, tick);
        }
        clear();
    }
    public void save(CompoundTag tag) {
        if (unreadable != null) tag.put(NBT_KEY, unreadable.copy());
        else if (phase != null) {
            CompoundTag value = new CompoundTag();
            value.putInt("version", 3); value.putBoolean("return_to_network_only", returnToNetworkOnly);
            if (player != null) { value.putUUID("player", player); value.putString("player_destination", playerDestination); }
            // Forces both lazy values so the saved record has a stable id and fingerprint.
            value.putUUID("request", request()); value.putString("fingerprint", fingerprint());
            value.putString("phase", phase); value.putInt("slot", slot); value.putLong("known", known); value.putLong("offered", offered);
            tag.put(NBT_KEY, value);
        } else tag.remove(NBT_KEY);
    }
    /**
     * Clears first so nothing from a previous record survives.
     */
    public void load(CompoundTag tag) {
        clear();
        Tag value = tag.get(NBT_KEY); if (value == null) return;
        // Needs version 1 to 3, every field with the right tag type and a non-blank fingerprint;
        // anything else is kept as unreadable.
        if (!(value instanceof CompoundTag nested) || !nested.contains("version", Tag.TAG_INT) || (nested.getInt("version") != 1 && nested.getInt("version") != 2 && nested.getInt("version") != 3)
                || !nested.hasUUID("request") || !nested.contains("fingerprint", Tag.TAG_STRING) || nested.getString("fingerprint").isBlank()
                || !nested.contains("phase", Tag.TAG_STRING) || !nested.contains("slot", Tag.TAG_INT) || !nested.contains("known", Tag.TAG_LONG) || !nested.contains("offered", Tag.TAG_LONG)) { unreadable = value.copy(); return; }
        String savedPhase = nested.getString("phase"); long savedKnown = nested.getLong("known"); long savedOffered = nested.getLong("offered"); int savedSlot = nested.getInt("slot");
        // Each phase has its own shape, e.g. extract needs nothing known and slot -1, and known
        // needs nothing offered.
        boolean valid = switch (savedPhase) { case "extract" -> savedKnown == 0 && savedOffered > 0 && savedSlot == -1;
            case "slot" -> savedOffered > 0 && savedSlot >= 0; case "withdraw-slot" -> savedKnown == 0 && savedOffered > 0 && savedSlot >= 0; case "return", "player" -> savedOffered > 0 && savedSlot == -1; case "known" -> savedOffered == 0 && savedSlot == -1; default -> false; };
        // Keeps known + offered within int range, matching the amount limit begin enforces.
        if (!valid || savedKnown < 0 || savedOffered < 0 || savedKnown > Integer.MAX_VALUE || savedOffered > Integer.MAX_VALUE - savedKnown) { unreadable = value.copy(); return; }
        int version = nested.getInt("version");
        if (version == 3 && !nested.contains("return_to_network_only", Tag.TAG_BYTE)) {
            unreadable = value.copy(); return;
        }
        // A version 2 known record without player keys is taken to predate player bindings.
        boolean legacyPredates = version == 2 && "known".equals(savedPhase)
                && !nested.contains("player") && !nested.contains("player_destination");
        // Other version 2 records, and version 3 ones with a player key, need a player UUID and a
        // cursor or inventory destination.
        boolean modern = version == 2 && !legacyPredates || version == 3 && nested.contains("player");
        if (modern) {
            if (!nested.hasUUID("player") || !Set.of("cursor", "inventory").contains(nested.getString("player_destination")))
            { unreadable = value.copy(); return; }
            player = nested.getUUID("player"); playerDestination = nested.getString("player_destination");
        } else {
            // All remaining records may not mention a player or use the player phase.
            if ("player".equals(savedPhase) || nested.contains("player") || nested.contains("player_destination")) { unreadable = value.copy(); return; }
        }
        // Versions before 3 had no flag and load as return-only.
        returnToNetworkOnly = version < 3 || nested.getBoolean("return_to_network_only");
        fingerprint = nested.getString("fingerprint"); request = nested.getUUID("request"); phase = savedPhase;
        known = savedKnown; offered = savedOffered; slot = savedSlot;
    }
    public void clear() { fingerprintSource = null; fingerprint = null; request = null; phase = null; slot = -1; known = 0; offered = 0; unreadable = null; player = null; playerDestination = null; returnToNetworkOnly = false; }
}
