package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Items a machine took from its ME network (or withdrew from its own lanes) that still have to
 * reach a lane or go back to the network, by item fingerprint. At most {@link #MAX_ENTRIES} kinds
 * are held. The one {@link Ae2InputTransfer} in flight belongs to it; while that transfer is open,
 * or saved entries could not be read, the buffer is blocked and no new ME input starts.
 *
 * <p>Saved under {@code productivebeesgenesis_ae_pending_items} as a list of
 * {@code {fingerprint, amount, return_amount, retries}}; the key is absent when nothing is pending.
 */
public final class Ae2PendingItemBuffer {
    static final int MAX_ENTRIES = 64;
    private static final String NBT_KEY = "productivebeesgenesis_ae_pending_items";
    /** Retry delays after failures: 10, 20, 40, 80, then 160 ticks. */
    private static final long FAILURE_DELAY_TICKS = 10L;
    private static final int MAX_DELAY_SHIFT = 4;
    /** Work that was only deferred is tried again this soon. */
    private static final long DEFERRED_DELAY_TICKS = 5L;

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final Ae2InputTransfer transfer = new Ae2InputTransfer();
    /** Saved entries that could not be read; kept as they were and written back unchanged. */
    private Tag unreadable;
    private int cursor;

    /** True while a transfer is open or saved entries are unreadable. */
    public boolean isBlocked() {
        return transfer.isPresent() || unreadable != null;
    }

    public Ae2InputTransfer transfer() {
        return transfer;
    }

    /** Parks the known balance of an interrupted transfer in the buffer; false when it cannot. */
    boolean recoverKnownTransfer(long tick) {
        return transfer.recoverKnown(this, tick);
    }

    boolean hasRecoverableKnownTransfer() {
        return transfer.hasRecoverableKnownAmount();
    }

    boolean hasFreeEntrySlot() {
        return entries.size() < MAX_ENTRIES;
    }

    boolean canRegister(String fingerprint) {
        return fingerprint != null && !fingerprint.isBlank() && (entries.containsKey(fingerprint) || hasFreeEntrySlot());
    }

    /** True when {@code amount} more of the item fits, as an entry and without overflowing. */
    public boolean canAcceptReturn(String fingerprint, long amount) {
        if (amount < 0L || unreadable != null || !canRegister(fingerprint)) {
            return false;
        }
        Entry entry = entries.get(fingerprint);
        return entry == null || entry.total() <= Long.MAX_VALUE - amount;
    }

    /** Adds an amount meant for the lanes; returns what was taken (all of it, or 0 when it does not fit). */
    long enqueue(String fingerprint, long amount, long tick) {
        Entry entry = entryFor(fingerprint, amount, tick);
        if (entry == null) {
            return 0L;
        }
        entry.amount += amount;
        return amount;
    }

    /** Adds an amount meant for the ME network only. */
    long enqueueReturnToNetwork(String fingerprint, long amount, long tick) {
        Entry entry = entryFor(fingerprint, amount, tick);
        if (entry == null) {
            return 0L;
        }
        entry.returnAmount += amount;
        return amount;
    }

    private Entry entryFor(String fingerprint, long amount, long tick) {
        if (amount <= 0L || !canAcceptReturn(fingerprint, amount)) {
            return null;
        }
        return entries.computeIfAbsent(fingerprint, ignored -> new Entry(tick));
    }

    /**
     * A delivery of the item failed. {@code priority} is the retry count the caller already knew;
     * the entry keeps the higher count and waits longer with each retry.
     */
    void recordFailure(String fingerprint, long tick, int priority) {
        Entry entry = entries.get(fingerprint);
        if (entry != null) {
            entry.retries = Math.max(entry.retries, Math.max(0, priority)) + 1;
            entry.nextAttempt = tick + (FAILURE_DELAY_TICKS << Math.min(MAX_DELAY_SHIFT, entry.retries - 1));
        }
    }

    void recordFailure(String fingerprint, long tick) {
        recordFailure(fingerprint, tick, 0);
    }

    /** The item could not be delivered yet for a reason that is no failure (a backoff, a full lane). */
    void recordDeferred(String fingerprint, long tick, int priority) {
        Entry entry = entries.get(fingerprint);
        if (entry != null) {
            entry.retries = Math.max(entry.retries, Math.max(0, priority));
            entry.nextAttempt = tick + DEFERRED_DELAY_TICKS;
        }
    }

    /**
     * Up to {@code max} entries due at {@code tick}, starting where the last snapshot stopped. Without
     * a network, entries that only go back to it are left out.
     */
    Iterable<PendingItem> snapshot(long tick, int max, boolean hasStorage) {
        List<PendingItem> due = new ArrayList<>();
        if (entries.isEmpty() || max <= 0) {
            return due;
        }
        List<Map.Entry<String, Entry>> all = new ArrayList<>(entries.entrySet());
        int start = Math.floorMod(cursor, all.size());
        for (int i = 0; i < all.size() && due.size() < max; i++) {
            Map.Entry<String, Entry> candidate = all.get((start + i) % all.size());
            Entry entry = candidate.getValue();
            if (tick >= entry.nextAttempt && (entry.amount > 0L || hasStorage && entry.returnAmount > 0L)) {
                due.add(new PendingItem(candidate.getKey(), entry.amount, entry.returnAmount, entry.retries));
            }
        }
        cursor = start + 1;
        return due;
    }

    /** Takes an amount meant for the lanes out of the buffer (at most what it holds). */
    void consume(String fingerprint, long amount, long tick) {
        Entry entry = entries.get(fingerprint);
        if (entry != null && amount > 0L) {
            entry.amount -= Math.min(amount, entry.amount);
            dropIfEmpty(fingerprint, entry);
        }
    }

    void consumeReturnToNetwork(String fingerprint, long amount, long tick) {
        Entry entry = entries.get(fingerprint);
        if (entry != null && amount > 0L) {
            entry.returnAmount -= Math.min(amount, entry.returnAmount);
            dropIfEmpty(fingerprint, entry);
        }
    }

    private void dropIfEmpty(String fingerprint, Entry entry) {
        if (entry.amount == 0L && entry.returnAmount == 0L) {
            entries.remove(fingerprint);
        }
    }

    /** Writes the entries and the transfer in flight. */
    public void save(CompoundTag tag) {
        transfer.save(tag);
        if (unreadable != null) {
            tag.put(NBT_KEY, unreadable.copy());
            return;
        }
        if (entries.isEmpty()) {
            tag.remove(NBT_KEY);
            return;
        }
        ListTag list = new ListTag();
        for (Map.Entry<String, Entry> saved : entries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putString("fingerprint", saved.getKey());
            value.putLong("amount", saved.getValue().amount);
            value.putLong("return_amount", saved.getValue().returnAmount);
            value.putInt("retries", saved.getValue().retries);
            list.add(value);
        }
        tag.put(NBT_KEY, list);
    }

    /**
     * Replaces everything with the saved state. A list that is malformed in any entry is kept whole
     * as unreadable (blocking input) rather than partly dropped; an empty compound or list means
     * nothing is pending.
     */
    public void load(CompoundTag tag) {
        entries.clear();
        unreadable = null;
        cursor = 0;
        transfer.load(tag);
        Tag value = tag.get(NBT_KEY);
        if (value == null || value instanceof CompoundTag compound && compound.isEmpty()) {
            return;
        }
        if (!(value instanceof ListTag list) || list.size() > MAX_ENTRIES
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            unreadable = value.copy();
            return;
        }
        Set<String> seen = new HashSet<>();
        LinkedHashMap<String, Entry> read = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.getCompound(i);
            String fingerprint = saved.getString("fingerprint");
            long amount = saved.getLong("amount");
            long returnAmount = saved.getLong("return_amount");
            if (!saved.contains("fingerprint", Tag.TAG_STRING) || fingerprint.isBlank() || !seen.add(fingerprint)
                    || !saved.contains("amount", Tag.TAG_LONG) || !saved.contains("return_amount", Tag.TAG_LONG)
                    || amount < 0L || returnAmount < 0L || amount == 0L && returnAmount == 0L
                    || amount > Long.MAX_VALUE - returnAmount) {
                unreadable = value.copy();
                return;
            }
            Entry entry = new Entry(Long.MIN_VALUE);
            entry.amount = amount;
            entry.returnAmount = returnAmount;
            entry.retries = Math.max(0, saved.getInt("retries"));
            read.put(fingerprint, entry);
        }
        entries.putAll(read);
    }

    /** One pending item as seen by a snapshot. */
    record PendingItem(String fingerprint, long amount, long returnToNetworkAmount, int retries) {
    }

    private static final class Entry {
        private long amount;
        private long returnAmount;
        private int retries;
        /** Game time before which the entry is not retried; not saved, so loaded entries are due at once. */
        private long nextAttempt;

        private Entry(long nextAttempt) {
            this.nextAttempt = nextAttempt;
        }

        private long total() {
            return amount + returnAmount;
        }
    }
}
