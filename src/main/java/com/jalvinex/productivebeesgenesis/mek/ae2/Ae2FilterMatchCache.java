/*
 * Memoizes, per AE item key, the pull rule compiled from one input-filter snapshot. The
 * constructor scans the filter rows once; when no row is configured it compiles a single rule used
 * for every item. Otherwise pullLimit finds the matching rows, from the direct key index or a full
 * scan through matchingSlots, compiles them via Ae2InputFilterQuerySupport and keeps the rule in
 * one of two least-recently-used maps, one for exact matching and one for version-mismatch
 * matching. valid tells a caller whether the snapshot still fits the current tag-filter flag and
 * global cap.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Caches the pull rules compiled from an input-filter snapshot, per item key. */
final class Ae2FilterMatchCache {
    /**
     * Each map holds at most this many item keys; the least recently used key is evicted first.
     */
    private static final int MAX_CANDIDATES_PER_MODE = 128;

    private final String[] slots;
    private final appeng.api.stacks.AEItemKey[] keys;
    private final long[] amounts;
    private final long[] reserves;
    private final boolean[] unlimited;
    private final boolean[] networkStock;
    final Ae2InputFilter.FilterMode mode;
    final boolean precise;
    final boolean globalNetworkStock;
    final boolean stockPolicyActive;
    final List<Ae2InputFilter.DirectEntry> directEntries;
    private final boolean unlimitedAll;
    private final long globalReserve;
    private final long globalCap;
    private final boolean tagFilterActive;
    private final Ae2InputFilterQuerySupport.FuzzyEntry[] fuzzyEntries;
    private final Ae2DirectKeyIndex<appeng.api.stacks.AEItemKey> directIndex;
    final boolean hasConfiguredEntries;
    final boolean hasFuzzyEntries;
    private final Ae2FilterPullPolicy.PullRule unconfiguredRule;
    /**
     * Insertion order serves as recency order because hits are moved to the end.
     */
    private final Object2ObjectLinkedOpenHashMap<appeng.api.stacks.AEItemKey, Ae2FilterPullPolicy.PullRule>
            exact = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Kept apart from exact because allowing version mismatch can change which rows match the same
     * key.
     */
    private final Object2ObjectLinkedOpenHashMap<appeng.api.stacks.AEItemKey, Ae2FilterPullPolicy.PullRule>
            ignoringNbt = new Object2ObjectLinkedOpenHashMap<>();

    Ae2FilterMatchCache(Ae2InputFilter.FilterMode mode, String[] slots,
            appeng.api.stacks.AEItemKey[] keys, boolean precise, long[] amounts,
            long[] reserves, boolean[] unlimited, boolean[] networkStock,
            boolean unlimitedAll, boolean globalNetworkStock, long globalReserve,
            long globalCap,
            boolean tagFilterActive, Ae2InputFilterQuerySupport.FuzzyEntry[] fuzzyEntries,
            Ae2DirectKeyIndex<appeng.api.stacks.AEItemKey> directIndex,
            List<Ae2InputFilter.DirectEntry> directEntries) {
        this.mode = mode;
        this.slots = slots;
        this.keys = keys;
        this.precise = precise;
        this.amounts = amounts;
        this.reserves = reserves;
        this.unlimited = unlimited;
        this.networkStock = networkStock;
        this.unlimitedAll = unlimitedAll;
        this.globalNetworkStock = globalNetworkStock;
        this.globalReserve = globalReserve;
        this.globalCap = globalCap;
        this.tagFilterActive = tagFilterActive;
        this.fuzzyEntries = fuzzyEntries;
        this.directIndex = directIndex;
        this.directEntries = directEntries;
        // Set when the global flag or any row asks for network stock.
        this.stockPolicyActive = globalNetworkStock
                || Ae2InputFilterQuerySupport.hasNetworkStockEntries(slots, networkStock);
        boolean configured = false;
        boolean fuzzy = false;
        for (int slot = 0; slot < slots.length; slot++) {
            // A row counts as configured if it holds a direct fingerprint or has a fuzzy entry.
            if (Ae2InputFilter.isDirectFingerprint(slots[slot])) {
                configured = true;
            } else if (fuzzyEntries[slot] != null) {
                configured = true;
                fuzzy = true;
            }
        }
        this.hasConfiguredEntries = configured;
        this.hasFuzzyEntries = fuzzy;
        // Only with no configured row is one rule compiled up front, with no slot indexes, and
        // shared by every item.
        this.unconfiguredRule = configured
                ? null
                : compile(null);
    }

    /**
     * The cached rules are reusable only while the tag-filter flag and the global cap match the
     * snapshot.
     */
    boolean valid(boolean currentTagFilterActive, long currentGlobalCap) {
        return tagFilterActive == currentTagFilterActive && globalCap == currentGlobalCap;
    }

    long pullLimit(appeng.api.stacks.AEItemKey item, long availableAmount,
            boolean allowVersionMismatch, Ae2PullDecision decision) {
        if (item == null) {
            // A null key gets the rejected rule, which still records the decision and returns
            // PULL_DISALLOWED.
            return Ae2FilterPullPolicy.PullRule.REJECTED.limit(availableAmount, globalCap, decision);
        }
        if (unconfiguredRule != null) {
            return unconfiguredRule.limit(availableAmount, globalCap, decision);
        }
        var candidateMap = allowVersionMismatch ? ignoringNbt : exact;
        // A hit is moved to the end so it is evicted last.
        var rule = candidateMap.getAndMoveToLast(item);
        if (rule == null) {
            int[] slotIndexes;
            // Scans every row when version mismatch is allowed, when the direct index is
            // incomplete, or when the item has a bee type and rows may match it fuzzily
            // (non-precise mode or fuzzy rows); otherwise the direct index alone gives the rows.
            if (allowVersionMismatch || !directIndex.isComplete()
                    || (!precise || hasFuzzyEntries) && CombFuzzyMatcher.getBeeType(item) != null) {
                slotIndexes = matchingSlots(item, allowVersionMismatch);
            } else {
                slotIndexes = directIndex.slotsFor(item);
            }
            rule = compile(slotIndexes);
            // Evicts the oldest entry first, so the map never grows past its limit.
            if (candidateMap.size() >= MAX_CANDIDATES_PER_MODE) candidateMap.removeFirst();
            candidateMap.put(item, rule);
        }
        // globalCap is applied on each call rather than stored in the rule.
        return rule.limit(availableAmount, globalCap, decision);
    }

    private Ae2FilterPullPolicy.PullRule compile(int[] slotIndexes) {
        return Ae2InputFilterQuerySupport.compileMatchedPullRule(mode, slots, amounts,
                reserves, unlimited, networkStock, unlimitedAll, tagFilterActive,
                hasConfiguredEntries, globalNetworkStock, globalReserve, slotIndexes);
    }

    /** Returns the filter-row indexes whose entries match the item key. */
    private int[] matchingSlots(appeng.api.stacks.AEItemKey item,
            boolean allowVersionMismatch) {
        // Bee type and comb-block status are computed once per item rather than once per row.
        ResourceLocation itemBeeType = CombFuzzyMatcher.getBeeType(item);
        boolean itemIsCombBlock = CombFuzzyMatcher.isCombBlock(item);
        int[] indexes = new int[slots.length];
        int count = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            boolean matches;
            if (Ae2InputFilter.isDirectFingerprint(slots[slot])) {
                // keys may be null or shorter than slots, in which case the entry key is null.
                var entryKey = keys != null && slot < keys.length ? keys[slot] : null;
                matches = Ae2FilterEntrySupport.matchesDirectEntry(
                        slots[slot], entryKey, item, itemBeeType, itemIsCombBlock,
                        allowVersionMismatch, precise);
            } else {
                matches = Ae2InputFilterQuerySupport.matchesFuzzyEntry(
                        fuzzyEntries[slot], itemBeeType, itemIsCombBlock, precise);
            }
            if (matches) indexes[count++] = slot;
        }
        // Rows stay in ascending order; no match yields an empty array, which compile receives
        // instead of null.
        return Arrays.copyOf(indexes, count);
    }
}
