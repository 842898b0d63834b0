/*
 * Tracks work for a centrifuge-style processor: one optional reservation per slot, plus paused,
 * partly processed work grouped by item, all under one byte budget. A slot gets an Entry through
 * reserve or restoreReservation. park moves that entry, with its progress, into the paused queue.
 * take later hands a matching paused entry back to a free slot. usedBytes counts reserved and
 * paused entries alike and goes down only through release or clear. save and load handle only
 * paused entries, each stored as a compound holding either a work snapshot or a one-item legacy
 * input, plus progress and processing time.
 */
package com.jalvinex.productivebeesgenesis.mek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class PbPausedWorkBuffer {
    /**
     * The budget reserve checks against: 2 MiB.
     */
    static final long MAX_WORK_BYTES = 2097152L;

    /**
     * Indexed by slot; a slot argument outside 0..slots-1 makes the array access throw.
     */
    private final Entry[] reserved;
    /**
     * LinkedHashMap keeps items in first-seen order, and each list keeps park or load order; save
     * and take both follow that order.
     */
    private final Map<Item, List<Entry>> paused = new LinkedHashMap<>();
    /**
     * Starts at the size of an empty envelope, so the fixed wrapper cost counts against the
     * budget; clear resets it to this same value.
     */
    private long usedBytes = envelopeBytes();

    PbPausedWorkBuffer(int slots) {
        reserved = new Entry[slots];
    }

    boolean reserve(int slot, PbRecipeProcessorStateHelper.PaidWork work, HolderLookup.Provider lookup) {
        Entry current = reserved[slot];
        // The same PaidWork instance is already reserved, so nothing is measured again and nothing
        // changes.
        if (current != null && current.work == work) {
            return true;
        }
        Entry replacement = work.reservation(lookup);
        // Swaps the old entry's size for the new one. Example: usedBytes 2,000,000, current 100
        // and replacement 200,000 give 2,199,900, which is over 2,097,152, so the method returns
        // false and leaves the slot and the count unchanged.
        long nextBytes = usedBytes - (current == null ? 0 : current.bytes) + replacement.bytes;
        if (nextBytes > MAX_WORK_BYTES) {
            return false;
        }
        reserved[slot] = replacement;
        usedBytes = nextBytes;
        return true;
    }

    void restoreReservation(int slot, PbRecipeProcessorStateHelper.PaidWork current, ItemStack inputKey,
            HolderLookup.Provider lookup) {
        // With neither paid work nor an input there is nothing to restore, and the slot keeps what
        // it held.
        if (current == null && inputKey.isEmpty()) {
            return;
        }
        Entry reservation = current == null ? Entry.legacy(inputKey, lookup) : current.reservation(lookup);
        // release subtracts the old entry's bytes first, so the slot is not charged twice.
        release(slot);
        reserved[slot] = reservation;
        usedBytes += reservation.bytes;
    }

    boolean park(int slot, int progress, int processingTime) {
        Entry entry = reserved[slot];
        // If the slot is empty or no progress was made, nothing is parked and the slot keeps its
        // reservation.
        if (entry == null || progress <= 0) {
            return false;
        }
        // usedBytes is left alone, so the entry stays counted while paused, after take, and until
        // release or clear.
        paused.computeIfAbsent(entry.input.getItem(), ignored -> new ArrayList<>())
                .add(entry.withProgress(progress, processingTime));
        reserved[slot] = null;
        return true;
    }

    boolean hasPausedWork() {
        return !paused.isEmpty();
    }

    Entry take(int slot, ItemStack input) {
        // Only a free slot with a non-empty input can pick up paused work.
        if (reserved[slot] != null || input.isEmpty()) {
            return null;
        }
        List<Entry> candidates = paused.get(input.getItem());
        if (candidates == null) {
            return null;
        }
        // The first match in list order wins, so identical items resume oldest first.
        for (Iterator<Entry> iterator = candidates.iterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            if (!entry.matches(input)) {
                continue;
            }
            iterator.remove();
            // Removing empty lists keeps hasPausedWork true only while some entry remains.
            if (candidates.isEmpty()) {
                paused.remove(input.getItem());
            }
            // The entry returns with its saved progress and byte count, and usedBytes stays as it
            // was.
            reserved[slot] = entry;
            return entry;
        }
        return null;
    }

    /**
     * Does the same lookup as take, but removes nothing and needs no free slot.
     */
    boolean hasInput(ItemStack input) {
        if (input.isEmpty()) {
            return false;
        }
        List<Entry> candidates = paused.get(input.getItem());
        if (candidates == null) {
            return false;
        }
        for (Entry entry : candidates) {
            if (entry.matches(input)) {
                return true;
            }
        }
        return false;
    }

    void release(int slot) {
        Entry entry = reserved[slot];
        if (entry != null) {
            // This and clear are the only places usedBytes goes down.
            usedBytes -= entry.bytes;
            reserved[slot] = null;
        }
    }

    void clear() {
        Arrays.fill(reserved, null);
        paused.clear();
        usedBytes = envelopeBytes();
    }

    ListTag save() {
        ListTag list = new ListTag();
        // Only paused entries are written; slot reservations are left out.
        for (List<Entry> entries : paused.values()) {
            for (Entry entry : entries) {
                list.add(entry.save());
            }
        }
        return list;
    }

    void load(Tag data, HolderLookup.Provider lookup) {
        if (data == null) {
            return;
        }
        // An empty list of any element type is accepted; any other list must hold compounds.
        if (!(data instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid paused centrifuge work collection");
        }
        // Entries are parsed into a separate list first, so a malformed tag throws before paused
        // or usedBytes change.
        List<Entry> loaded = new ArrayList<>();
        long loadedBytes = usedBytes;
        for (Tag tag : list) {
            Entry entry = Entry.load((CompoundTag) tag, lookup);
            // addExact throws ArithmeticException on long overflow instead of wrapping around.
            loadedBytes = Math.addExact(loadedBytes, entry.bytes);
            loaded.add(entry);
        }
        for (Entry entry : loaded) {
            paused.computeIfAbsent(entry.input.getItem(), ignored -> new ArrayList<>()).add(entry);
        }
        usedBytes = loadedBytes;
    }

    private static long envelopeBytes() {
        // A version int and two empty lists make up the fixed cost charged before any entry.
        CompoundTag envelope = new CompoundTag();
        envelope.putInt("version", 2);
        envelope.put("entries", new ListTag());
        envelope.put("paused", new ListTag());
        return envelope.sizeInBytes();
    }

    /**
     * Holds one piece of work. encoded is its saved form and bytes its larger measured size;
     * withProgress copies share both.
     */
    static final class Entry {
        final PbRecipeProcessorStateHelper.PaidWork work;
        final ItemStack input;
        final int progress;
        final int processingTime;
        private final CompoundTag encoded;
        private final long bytes;

        private Entry(PbRecipeProcessorStateHelper.PaidWork work, ItemStack input, int progress, int processingTime,
                CompoundTag encoded, long bytes) {
            this.work = work;
            this.input = input;
            this.progress = progress;
            this.processingTime = processingTime;
            this.encoded = encoded;
            this.bytes = bytes;
        }

        static Entry paid(PbRecipeProcessorStateHelper.PaidWork work, HolderLookup.Provider lookup) {
            CompoundTag full = new CompoundTag();
            full.put("work", work.save(lookup));
            return create(work, work.input, full);
        }

        static Entry legacy(ItemStack stack, HolderLookup.Provider lookup) {
            CompoundTag full = new CompoundTag();
            full.put("legacy_input", stack.copyWithCount(1).save(lookup));
            return create(null, stack.copyWithCount(1), full);
        }

        private static Entry create(PbRecipeProcessorStateHelper.PaidWork work, ItemStack input, CompoundTag full) {
            // These placeholder ints make the measured size include both fields; save later
            // overwrites them with the real values.
            full.putInt("progress", 1);
            full.putInt("processing_time", 0);
            // The reservation form is the work snapshot, or a legacy flag with the input, plus the
            // process and resume_cycle fields.
            CompoundTag reservation = work == null ? new CompoundTag() : full.getCompound("work").copy();
            if (work == null) {
                reservation.putBoolean("legacy", true);
                reservation.put("input", full.get("legacy_input").copy());
            }
            reservation.putInt("process", 0);
            reservation.putBoolean("resume_cycle", true);
            // Measure both encodings inside a list and keep the larger size
            ListTag probe = new ListTag();
            long envelopeBytes = probe.sizeInBytes();
            probe.add(full);
            // Subtracting the empty list's size leaves only the element's cost.
            long entryBytes = probe.sizeInBytes() - envelopeBytes;
            probe.set(0, reservation);
            long reservationBytes = probe.sizeInBytes() - envelopeBytes;
            // A new entry starts with zero progress and zero processing time; park and load set
            // real values through withProgress.
            return new Entry(work, input, 0, 0, full, Math.max(entryBytes, reservationBytes));
        }

        long bytes() {
            return bytes;
        }

        Entry withProgress(int newProgress, int newProcessing) {
            // A negative processing time becomes zero; progress is kept as given.
            return new Entry(work, input, newProgress, Math.max(0, newProcessing), encoded, bytes);
        }

        boolean matches(ItemStack candidate) {
            // Compares the item and its data components and ignores the count.
            return ItemStack.isSameItemSameComponents(input, candidate);
        }

        CompoundTag save() {
            CompoundTag tag = encoded.copy();
            // Current progress and processing time replace the values stored at creation.
            tag.putInt("progress", progress);
            tag.putInt("processing_time", processingTime);
            return tag;
        }

        static Entry load(CompoundTag tag, HolderLookup.Provider lookup) {
            // Only the four known keys are allowed. progress must be a positive int,
            // processing_time a non-negative int, and exactly one of work or legacy_input must be
            // present.
            if (!Set.of("work", "legacy_input", "progress", "processing_time").containsAll(tag.getAllKeys())
                    || !tag.contains("progress", Tag.TAG_INT) || tag.getInt("progress") <= 0
                    || !tag.contains("processing_time", Tag.TAG_INT) || tag.getInt("processing_time") < 0
                    || tag.contains("work") == tag.contains("legacy_input")) {
                throw new IllegalArgumentException("Invalid paused centrifuge work");
            }

            Entry entry;
            if (tag.contains("work")) {
                // The snapshot must be a compound with no process key.
                if (!tag.contains("work", Tag.TAG_COMPOUND) || tag.getCompound("work").contains("process")) {
                    throw new IllegalArgumentException("Invalid paused recipe snapshot");
                }
                // Going through paid recomputes encoded and bytes instead of taking them from the
                // tag.
                entry = paid(PbRecipeProcessorStateHelper.PaidWork.load(tag.getCompound("work"), lookup), lookup);
            } else {
                if (!tag.contains("legacy_input", Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Invalid paused legacy input");
                }
                // orElseThrow throws NoSuchElementException when the stack cannot be parsed.
                ItemStack input = ItemStack.parse(lookup, tag.getCompound("legacy_input")).orElseThrow();
                if (input.getCount() != 1) {
                    throw new IllegalArgumentException("Invalid paused input count");
                }
                entry = legacy(input, lookup);
            }
            // Reapplies the saved progress and processing time to the rebuilt entry.
            return entry.withProgress(tag.getInt("progress"), tag.getInt("processing_time"));
        }
    }
}
