/*
 * Tracks which items sit in a fixed list of tiered output slots, rebuilding the index lazily so
 * queries stay cheap. Callers flag slots through contentsChanged, and every query first runs
 * refreshChangedSlots, which re-reads only flagged slots and updates the per-item sets, empty set,
 * item total and non-empty tally. A slot whose stack read throws is marked unreadable and stays
 * flagged, so each later query retries it, while the lookup helpers skip it until a read succeeds.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.inventory.TieredOutputInventorySlot;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.AbstractList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class IndexedOutputSlots extends AbstractList<BasicInventorySlot> implements RandomAccess {
    private final List<BasicInventorySlot> slots;
    /**
     * Keyed by item identity; an item's set is removed once it holds no slots, so a present key
     * always has at least one matching slot.
     */
    private final Map<Item, BitSet> slotsByItem = new IdentityHashMap<>();
    private final BitSet emptySlots;
    private final BitSet changedSlots;
    private final BitSet unreadableSlots;
    /**
     * The last successfully read item and count per slot, so a refresh can apply the difference
     * instead of recounting everything.
     */
    private final Item[] indexedItems;
    private final int[] indexedCounts;
    private int nonEmptySlots;
    private long itemCount;

    public IndexedOutputSlots(List<BasicInventorySlot> slots) {
        this.slots = List.copyOf(slots);
        for (BasicInventorySlot slot : this.slots) {
            if (!(slot instanceof TieredOutputInventorySlot)) {
                throw new IllegalArgumentException("Only owned tiered output slots can be indexed");
            }
        }
        this.emptySlots = new BitSet(slots.size());
        this.changedSlots = new BitSet(slots.size());
        this.unreadableSlots = new BitSet(slots.size());
        // Every slot starts flagged so the first query reads the whole list.
        this.changedSlots.set(0, slots.size());
        this.indexedItems = new Item[slots.size()];
        this.indexedCounts = new int[slots.size()];
    }

    @Override
    public BasicInventorySlot get(int index) {
        return slots.get(index);
    }

    @Override
    public int size() {
        return slots.size();
    }

    /**
     * Only flags the slot; the stack is not read until the next query.
     */
    public void contentsChanged(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            throw new IndexOutOfBoundsException(slotIndex);
        }
        changedSlots.set(slotIndex);
    }

    public boolean hasOutputItems() {
        refreshChangedSlots();
        return nonEmptySlots > 0;
    }

    public long outputItemCount() {
        refreshChangedSlots();
        return itemCount;
    }

    int nextMatchingSlot(Item item, int fromIndex) {
        refreshChangedSlots();
        BitSet matching = slotsByItem.get(item);
        return matching == null ? -1 : nextReadableCandidate(matching, fromIndex);
    }

    int nextEmptySlot(int fromIndex) {
        refreshChangedSlots();
        return nextReadableCandidate(emptySlots, fromIndex);
    }

    /**
     * Returns -1 when no readable candidate remains at or after fromIndex. An unreadable slot
     * keeps its stale index bits, which is why it must be filtered here.
     */
    private int nextReadableCandidate(BitSet candidates, int fromIndex) {
        int slotIndex = candidates.nextSetBit(fromIndex);
        while (slotIndex >= 0 && unreadableSlots.get(slotIndex)) {
            slotIndex = candidates.nextSetBit(slotIndex + 1);
        }
        return slotIndex;
    }

    private void refreshChangedSlots() {
        for (int slotIndex = changedSlots.nextSetBit(0); slotIndex >= 0; slotIndex = changedSlots.nextSetBit(slotIndex + 1)) {
            ItemStack stack;
            try {
                stack = slots.get(slotIndex).getStack();
            } catch (RuntimeException | LinkageError exception) {
                // Logs only on the first failure of a stretch, not on every retry.
                if (!unreadableSlots.get(slotIndex)) {
                    LogThrottle.error(
                            "local_output_slot_index_failure",
                            "Local output slot could not be indexed; other slots remain available: slot={}",
                            slotIndex,
                            exception
                    );
                }
                unreadableSlots.set(slotIndex);
                // Skipping the clear below keeps the slot flagged for retry.
                continue;
            }
            // Empty stacks map to null so empty slots never appear in slotsByItem.
            Item item = stack.isEmpty() ? null : stack.getItem();
            Item previousItem = indexedItems[slotIndex];
            if (item != previousItem) {
                if (previousItem != null) {
                    BitSet previousSlots = slotsByItem.get(previousItem);
                    previousSlots.clear(slotIndex);
                    if (previousSlots.isEmpty()) {
                        slotsByItem.remove(previousItem);
                    }
                    nonEmptySlots--;
                }
                if (item != null) {
                    slotsByItem.computeIfAbsent(item, ignored -> new BitSet(slots.size())).set(slotIndex);
                    nonEmptySlots++;
                }
                indexedItems[slotIndex] = item;
            }
            emptySlots.set(slotIndex, item == null);
            int count = item == null ? 0 : stack.getCount();
            // A delta keeps the total current; for example a count going from 5 to 12 adds 7. The
            // long cast and field keep the sum of many int counts from overflowing.
            itemCount += (long) count - indexedCounts[slotIndex];
            indexedCounts[slotIndex] = count;
            changedSlots.clear(slotIndex);
            // A successful read ends the unreadable state, so the slot is offered to lookups
            // again.
            if (unreadableSlots.get(slotIndex)) {
                unreadableSlots.clear(slotIndex);
                LogThrottle.infoWithCooldown("local_output_slot_index_recovered", 60_000L, "Local output slot became readable again: slot={}", slotIndex);
            }
        }
    }
}
