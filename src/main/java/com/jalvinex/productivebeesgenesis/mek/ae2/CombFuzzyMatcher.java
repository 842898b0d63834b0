package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import com.jalvinex.productivebeesgenesis.util.PbCombItemRefs;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import net.minecraft.resources.ResourceLocation;

/** Reads the bee type of Productive Bees' configurable combs and comb blocks held as ME keys. */
final class CombFuzzyMatcher {
    private CombFuzzyMatcher() {
    }

    /** The bee type the item carries, or null. */
    static ResourceLocation getBeeType(AEItemKey key) {
        return key == null ? null : key.getReadOnlyStack().get(PbDataComponents.beeType());
    }

    static boolean isCombBlock(AEItemKey key) {
        return key != null && key.getItem() == PbCombItemRefs.combBlock();
    }
}
