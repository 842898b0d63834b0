/*
 * Freezes a list of item stacks for one output pass and groups stacks with the same item and
 * components, so that each group is pushed once as a combined total. prepare builds the groups
 * either by hashing across the whole list or by joining neighbours only, and chains each group's
 * members through nextSources. push sends a group to AE, and pushToCentrifuges sends it to
 * centrifuges; both debit the shared stacks in chain order. prepare throws while a batch is
 * active, so clear must run between batches.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongConsumer;

import net.minecraft.world.item.ItemStack;

final class ApiaryFrozenItemBatch {
    private ItemStack[] sources = new ItemStack[0];
    private int[] sourceGroups = new int[0];
    /**
     * Index of the next member of the same group, or -1 at the end; a group's id is the index of
     * its first member.
     */
    private int[] nextSources = new int[0];
    private int[] groupTails = new int[0];
    private int[] groupHashes = new int[0];
    private boolean[] attempted = new boolean[0];
    /**
     * Open-addressing table holding group id plus one, so 0 marks an empty bucket; its length is a
     * power of two at least twice the source count.
     */
    private int[] buckets = new int[0];
    private int sourceCount;
    private boolean active;
    private boolean changed;
    private int directSource = -1;
    private long directRemaining;
    private final LongConsumer directReceipt = this::debitDirectReceipt;

    void prepare(List<ItemStack> source, boolean adjacentGroups) {
        if (active) throw new IllegalStateException("Frozen item batch already active");
        ensureCapacity(source.size());
        Arrays.fill(buckets, 0);
        Arrays.fill(attempted, 0, source.size(), false);
        sourceCount = source.size();
        active = true;
        changed = false;
        for (int i = 0; i < sourceCount; i++) {
            ItemStack item = source.get(i);
            sources[i] = item;
            sourceGroups[i] = -1;
            nextSources[i] = -1;
            if (item.isEmpty()) continue;

            if (!adjacentGroups) {
                int hash = ItemStack.hashItemAndComponents(item);
                // Folds the high hash bits into the low ones before masking, then probes linearly;
                // for example, 4 sources give 8 buckets and mask 7.
                int mixed = hash ^ (hash >>> 16), bucket = mixed & (buckets.length - 1);
                while (buckets[bucket] != 0) {
                    int group = buckets[bucket] - 1;
                    ItemStack current = sources[group];
                    if (groupHashes[group] == hash && sameIdentity(current, item)) {
                        sourceGroups[i] = group;
                        nextSources[groupTails[group]] = i;
                        groupTails[group] = i;
                        break;
                    }
                    bucket = (bucket + 1) & (buckets.length - 1);
                }
                if (sourceGroups[i] < 0) {
                    sourceGroups[i] = i;
                    groupTails[i] = i;
                    groupHashes[i] = hash;
                    buckets[bucket] = i + 1;
                }
                continue;
            }

            int previous = i - 1;
            // Adjacent mode only joins an entry to the group of the entry right before it, so the
            // sequence A, B, A forms three groups.
            if (previous >= 0 && sourceGroups[previous] >= 0 && sameIdentity(sources[previous], item)) {
                int group = sourceGroups[previous];
                sourceGroups[i] = group;
                nextSources[groupTails[group]] = i;
                groupTails[group] = i;
            } else {
                sourceGroups[i] = i;
                groupTails[i] = i;
            }
        }
    }

    private static boolean sameIdentity(ItemStack left, ItemStack right) {
        return left.getItem() == right.getItem() && left.getComponents().equals(right.getComponents());
    }

    boolean pushToCentrifuges(int sourceIndex, TileEntityMekApiary tile) {
        int group = sourceGroups[sourceIndex];
        // Returns false for empty entries and single-member groups; true means the group was
        // handled, including when it was already attempted.
        if (group < 0 || nextSources[group] < 0) return false;
        if (attempted[group]) return true;
        attempted[group] = true;

        long total = 0L;
        for (int cursor = group; cursor >= 0; cursor = nextSources[cursor])
            total += sources[cursor].getCount();
        if (total <= 0L) return true;
        ItemStack output = sources[sourceIndex];

        directSource = group;
        directRemaining = total;
        try {
            long inserted = tile.directTransferProducedToCentrifuges(output, total, directReceipt);
            // The count the tile returns must equal the sum debited through directReceipt,
            // otherwise the frozen stacks and the transfer disagree.
            if (inserted != total - directRemaining)
                throw new IllegalStateException("Centrifuge receipt does not match source debits");
        } finally {
            directSource = -1;
            directRemaining = 0L;
        }
        return true;
    }

    private void debitDirectReceipt(long inserted) {
        if (!active || directSource < 0 || inserted < 0 || inserted > directRemaining)
            throw new IllegalStateException("Invalid frozen centrifuge receipt");
        long remaining = inserted;
        // Debits members in chain order and advances the cursor when a stack empties, so each
        // receipt continues where the previous one stopped; for example, stacks of 64 and 10
        // receiving 70 leave 0 and 4.
        while (remaining > 0 && directSource >= 0) {
            ItemStack current = sources[directSource];
            int debit = (int) Math.min(remaining, current.getCount());
            if (debit > 0) {
                changed = true;
                current.shrink(debit);
                remaining -= debit;
            }
            if (current.isEmpty()) directSource = nextSources[directSource];
        }
        if (remaining != 0L) throw new IllegalStateException("Centrifuge receipt has no matching source");
        directRemaining -= inserted;
    }

    void push(int sourceIndex, TileEntityMekApiary tile) {
        int group = sourceGroups[sourceIndex];
        if (group < 0 || attempted[group]) return;
        attempted[group] = true;

        long total = 0L;
        for (int cursor = group; cursor >= 0; cursor = nextSources[cursor])
            total += sources[cursor].getCount();
        if (total <= 0) return;

        long accepted = tile.pushGeneratedItemToAe(sources[sourceIndex], total);
        if (accepted < 0L || accepted > total)
            throw new IllegalStateException("Invalid frozen item receipt");
        // Spreads the accepted count over members front to back; for example, stacks of 64, 64 and
        // 10 with 100 accepted leave 0, 28 and 10.
        for (int cursor = group; cursor >= 0 && accepted > 0; cursor = nextSources[cursor]) {
                ItemStack current = sources[cursor];
                int debit = (int) Math.min(accepted, current.getCount());
                if (debit > 0) {
                    changed = true;
                    current.shrink(debit);
                    accepted -= debit;
                }
        }
    }

    boolean changed() {
        return changed;
    }

    boolean active() {
        return active;
    }

    void clear() {
        Arrays.fill(sources, 0, sourceCount, null);
        sourceCount = 0;
        active = false;
        changed = false;
        directSource = -1;
        directRemaining = 0L;
    }

    private void ensureCapacity(int sources) {
        if (this.sources.length < sources) {
            this.sources = new ItemStack[sources];
            sourceGroups = new int[sources];
            nextSources = new int[sources];
            groupTails = new int[sources];
            groupHashes = new int[sources];
            attempted = new boolean[sources];
        }
        int capacity = 2;
        while (capacity < 2L * sources) capacity = Math.multiplyExact(capacity, 2);
        if (buckets.length < capacity) buckets = new int[capacity];
    }
}
