package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import net.minecraft.resources.ResourceLocation;

/** Matching of one direct filter row (an exact item fingerprint) against an ME item. */
final class Ae2FilterEntrySupport {
    private Ae2FilterEntrySupport() {
    }

    /**
     * An exact match always counts. With a version mismatch allowed, the same item with other
     * components counts too, even when the row's components can no longer be decoded (the item id
     * in the fingerprint is compared then). Without precise matching, a honeycomb row also matches
     * the honeycomb or comb block of the same bee type, and a comb block row other comb blocks of it.
     */
    static boolean matchesDirectEntry(String fingerprint, AEItemKey entryKey, AEItemKey item,
            ResourceLocation itemBeeType, boolean itemIsCombBlock, boolean allowVersionMismatch, boolean precise) {
        if (item == null) {
            return false;
        }
        if (entryKey == null) {
            String id = allowVersionMismatch ? Ae2FingerprintCache.itemId(fingerprint) : null;
            return id != null && id.equals(item.getId().toString());
        }
        if (entryKey.equals(item)) {
            return true;
        }
        if (allowVersionMismatch && entryKey.getItem() == item.getItem()) {
            return true;
        }
        if (!precise && itemBeeType != null) {
            return itemBeeType.equals(CombFuzzyMatcher.getBeeType(entryKey))
                    && (itemIsCombBlock || !CombFuzzyMatcher.isCombBlock(entryKey));
        }
        return false;
    }
}
