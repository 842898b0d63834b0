package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import net.minecraft.resources.ResourceLocation;

/**
 * Fuzzy filter rows and the compilation of matched rows into one pull rule. A fuzzy row names a
 * bee type instead of an exact item: {@code comb:<bee type>} for its honeycomb and
 * {@code comb_block:<bee type>} for its comb block.
 */
final class Ae2InputFilterQuerySupport {
    static final String COMB_PREFIX = "comb:";
    static final String COMB_BLOCK_PREFIX = "comb_block:";

    private Ae2InputFilterQuerySupport() {
    }

    /** A bee-type row. */
    record FuzzyEntry(ResourceLocation beeType, boolean combBlock) {
    }

    /** The fuzzy row a fingerprint names, or null when it names none. */
    static FuzzyEntry parseFuzzy(String fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        boolean combBlock = fingerprint.startsWith(COMB_BLOCK_PREFIX);
        if (!combBlock && !fingerprint.startsWith(COMB_PREFIX)) {
            return null;
        }
        ResourceLocation beeType = ResourceLocation.tryParse(
                fingerprint.substring(combBlock ? COMB_BLOCK_PREFIX.length() : COMB_PREFIX.length()));
        return beeType == null ? null : new FuzzyEntry(beeType, combBlock);
    }

    /** True when some filled row asks to keep stock in the network. */
    static boolean hasNetworkStockEntries(String[] slots, boolean[] networkStock) {
        for (int row = 0; row < slots.length && row < networkStock.length; row++) {
            if (networkStock[row] && slots[row] != null && !slots[row].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rule for an item that matched the given rows (null or empty: none). Admission follows the
     * mode; in a whitelist an active tag filter admits items no row names (only tag-matching items
     * are offered then). Matched rows of an admitting mode add up their amounts, make the rule
     * unlimited if any is, and keep the largest of their stock reserves; everything else is bound by
     * the global reserve only.
     */
    static Ae2FilterPullPolicy.PullRule compileMatchedPullRule(Ae2InputFilter.FilterMode mode, String[] slots,
            long[] amounts, long[] reserves, boolean[] unlimited, boolean[] networkStock, boolean unlimitedAll,
            boolean tagFilterActive, boolean hasConfiguredEntries, boolean globalNetworkStock, long globalReserve,
            int[] slotIndexes) {
        boolean matched = hasConfiguredEntries && slotIndexes != null && slotIndexes.length > 0;
        boolean admitted = switch (mode) {
            case WHITELIST -> matched || tagFilterActive;
            case BLACKLIST -> !matched;
            case DISABLED -> true;
        };
        if (!admitted) {
            return Ae2FilterPullPolicy.PullRule.REJECTED;
        }
        if (!matched || mode == Ae2InputFilter.FilterMode.BLACKLIST) {
            return new Ae2FilterPullPolicy.PullRule(true, false, false, 0L, unlimitedAll,
                    Ae2FilterPullPolicy.effectiveReserveFloor(false, 0L, globalNetworkStock, globalReserve));
        }
        long requested = 0L;
        boolean rowUnlimited = unlimitedAll;
        boolean reserved = false;
        long reserve = 0L;
        for (int row : slotIndexes) {
            requested = SaturatingMath.saturatingAdd(requested, Math.max(0L, amounts[row]));
            rowUnlimited |= unlimited[row];
            if (networkStock[row]) {
                reserved = true;
                reserve = Math.max(reserve, reserves[row]);
            }
        }
        return new Ae2FilterPullPolicy.PullRule(true, true, true, requested, rowUnlimited,
                Ae2FilterPullPolicy.effectiveReserveFloor(reserved, reserve, globalNetworkStock, globalReserve));
    }

    /** A row matches its bee type; with precise matching only in the row's form (comb or block). */
    static boolean matchesFuzzyEntry(FuzzyEntry entry, ResourceLocation beeType, boolean combBlock, boolean precise) {
        return entry != null && beeType != null && entry.beeType().equals(beeType)
                && (!precise || entry.combBlock() == combBlock);
    }
}
