/*
 * Holds up to 128 groups of paid production cycles, each tied to a source slot, a bee data
 * snapshot and two completion flags, in parallel arrays indexed by group. accept merges cycles
 * into a matching group or opens the lowest empty index, and clear frees one group. save and load
 * round-trip the occupied groups through NBT, with load rejecting any malformed entry. The groups
 * counter tracks occupied entries and moves in step with those arrays.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class ApiaryRetainedCycles {
    static final int MAX_GROUPS = 128;

    /**
     * A group index is occupied when its BeeSlot exists and holds non-null bee data; BeeSlot
     * objects are kept and reused after clear.
     */
    final int[] counts = new int[MAX_GROUPS];
    final BeeSlot[] bees = new BeeSlot[MAX_GROUPS];
    final boolean[] conversionCompleted = new boolean[MAX_GROUPS];
    final boolean[] myriadCompleted = new boolean[MAX_GROUPS];
    private final int[] sourceSlots = new int[MAX_GROUPS];
    private int groups;

    /**
     * Accepts ungrouped cycles with both flags false and no per-group access limit.
     */
    boolean accept(int slot, int count, CompoundTag incoming) {
        return accept(slot, count, incoming, false, false, groupSlot -> true);
    }

    /**
     * Throws on a non-positive count or a null snapshot; returns false only when no group matches
     * and every index is occupied.
     */
    boolean accept(int slot, int count, CompoundTag incoming,
                   boolean converted, boolean myriad, IntPredicate withinAccessibleLimit) {
        if (count <= 0 || incoming == null)
            throw new IllegalArgumentException("Missing paid bee snapshot");
        // The first empty index seen is remembered, but a matching group anywhere in the array
        // takes precedence over opening a new one.
        int free = -1;
        for (int index = 0; index < counts.length; index++) {
            if (bees[index] == null || bees[index].getBeeData() == null) {
                if (free < 0) free = index;
                continue;
            }
            // A group that would overflow is skipped so the cycles can start a new group.
            if (counts[index] > 0
                    && withinAccessibleLimit.test(index)
                    && sourceSlots[index] == slot
                    && conversionCompleted[index] == converted
                    && myriadCompleted[index] == myriad
                    && bees[index].getBeeData().equals(incoming)
                    && (long) counts[index] + count <= Integer.MAX_VALUE) {
                // Merging needs the same slot, the same flags and bee data with equal contents;
                // e.g. 2147483600 + 100 passes the int limit, so that group is skipped.
                counts[index] += count;
                return true;
            }
        }
        if (free < 0) return false;
        // The BeeSlot is created only the first time an index is used.
        if (bees[free] == null) bees[free] = new BeeSlot();
        bees[free].setBeeData(incoming);
        counts[free] = count;
        sourceSlots[free] = slot;
        conversionCompleted[free] = converted;
        myriadCompleted[free] = myriad;
        groups++;
        return true;
    }

    /**
     * Expects an index whose BeeSlot was already created; groups is decremented only for an
     * occupied group, so clearing twice leaves the counter right.
     */
    void clear(int index) {
        if (bees[index].getBeeData() != null) groups--;
        counts[index] = 0;
        conversionCompleted[index] = false;
        myriadCompleted[index] = false;
        bees[index].setBeeData(null);
        sourceSlots[index] = 0;
    }

    int sourceSlot(int index) {
        return sourceSlots[index];
    }

    int groups() {
        return groups;
    }

    /**
     * Summed as a long so 128 near-maximum counts cannot overflow; cleared groups contribute zero.
     */
    long total() {
        long total = 0L;
        for (int count : counts) total += count;
        return total;
    }

    /**
     * Only occupied groups are written, false flags are omitted, and the bee tag is copied so
     * later edits do not change the saved list.
     */
    ListTag save() {
        ListTag list = new ListTag();
        for (int index = 0; index < counts.length; index++) {
            if (bees[index] == null || bees[index].getBeeData() == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("index", index);
            tag.putInt("slot", sourceSlots[index]);
            tag.putInt("count", counts[index]);
            if (conversionCompleted[index]) tag.putBoolean("converted", true);
            if (myriadCompleted[index]) tag.putBoolean("myriad_completed", true);
            tag.put("bee", bees[index].getBeeData().copy());
            list.add(tag);
        }
        return list;
    }

    /**
     * Meant for an empty instance: an index that already has a BeeSlot is rejected, which also
     * catches duplicate indexes in the list.
     */
    void load(ListTag saved, int slotCount) {
        if (saved.size() > MAX_GROUPS
                || (!saved.isEmpty() && saved.getElementType() != Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid retained cycle list");
        }
        for (Tag raw : saved) {
            CompoundTag tag = (CompoundTag) raw;
            // Unknown keys are rejected, and the four required keys must have the exact tag types.
            if (!Set.of("index", "slot", "count", "bee",
                            "converted", "myriad_completed")
                    .containsAll(tag.getAllKeys())
                    || !tag.contains("index", Tag.TAG_INT)
                    || !tag.contains("slot", Tag.TAG_INT)
                    || !tag.contains("count", Tag.TAG_INT)
                    || !tag.contains("bee", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid retained cycle fields");
            }
            int index = tag.getInt("index");
            int slot = tag.getInt("slot");
            int count = tag.getInt("count");
            // A zero count passes here even though accept never creates one; the source slot must
            // lie in [0, slotCount).
            if (index < 0 || index >= bees.length || bees[index] != null
                    || count < 0 || slot < 0 || slot >= slotCount) {
                throw new IllegalArgumentException("Invalid retained cycle identity");
            }
            sourceSlots[index] = slot;
            counts[index] = count;
            // A flag present on disk must be a byte of 0 or 1, and the myriad flag is only allowed
            // with the conversion flag.
            if (tag.contains("converted")
                    && (!tag.contains("converted", Tag.TAG_BYTE)
                    || tag.getByte("converted") < 0 || tag.getByte("converted") > 1)) {
                throw new IllegalArgumentException("Invalid retained conversion state");
            }
            conversionCompleted[index] = tag.getBoolean("converted");
            if (tag.contains("myriad_completed")
                    && (!tag.contains("myriad_completed", Tag.TAG_BYTE)
                    || tag.getByte("myriad_completed") < 0
                    || tag.getByte("myriad_completed") > 1)) {
                throw new IllegalArgumentException("Invalid retained myriad state");
            }
            myriadCompleted[index] = tag.getBoolean("myriad_completed");
            if (myriadCompleted[index] && !conversionCompleted[index]) {
                throw new IllegalArgumentException("Myriad completed before retained conversion");
            }
            bees[index] = new BeeSlot();
            bees[index].setBeeData(tag.getCompound("bee").copy());
            groups++;
        }
    }
}
