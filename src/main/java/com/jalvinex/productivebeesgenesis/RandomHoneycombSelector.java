package com.jalvinex.productivebeesgenesis;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.util.BeeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Random bee type picks and the comb and comb block templates the Myriad Creations bee hands out
 * for a picked type.
 */
public final class RandomHoneycombSelector {
    private RandomHoneycombSelector() {}

    /**
     * Up to {@code count} distinct types drawn uniformly from the candidates, in draw order; all of
     * them (shuffled) when there are fewer candidates.
     */
    public static List<ResourceLocation> selectDistinctBeeTypes(int count, RandomSource random, List<ResourceLocation> candidates) {
        int picks = Math.min(Math.max(0, count), candidates.size());
        if (picks == 0) return List.of();
        List<ResourceLocation> pool = new ArrayList<>(candidates);
        // Partial Fisher-Yates: position i takes a random one of the entries not picked yet.
        for (int i = 0; i < picks; i++) Collections.swap(pool, i, i + random.nextInt(pool.size() - i));
        return List.copyOf(pool.subList(0, picks));
    }

    /** A one-item copy of a produced comb; a configurable comb without a type gets the bee's type. */
    public static ItemStack normalizeHoneycombTemplate(ResourceLocation bee, ItemStack template) {
        ItemStack comb = template.copyWithCount(1);
        if (comb.is(ModItems.CONFIGURABLE_HONEYCOMB.get()) && comb.get(ModDataComponents.BEE_TYPE) == null) {
            comb.set(ModDataComponents.BEE_TYPE, bee);
        }
        return comb;
    }

    /** The one-item comb block of a comb (keeping a configurable comb's type), or empty if it has none. */
    public static ItemStack buildCombBlockTemplate(ResourceLocation bee, ItemStack comb) {
        ItemStack block = BeeHelper.getCombBlockFromHoneyComb(normalizeHoneycombTemplate(bee, comb));
        return block.isEmpty() ? ItemStack.EMPTY : block.copyWithCount(1);
    }
}
