/*
 * Turns a bee's catalog item outputs into stacks for a given roll multiplier, scaled by a
 * productivity gene from 0 to 3. The constructor filters and maps the catalog entries once.
 * maximum gives the worst-case count of every output for sizing slots, and sample draws a seeded
 * random result for up to that many rolls.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.apiary.BeeProductivityGene;
import com.jalvinex.productivebeesgenesis.util.UselessByproductUpgradeHelper;

import cy.jdkdigital.productivebees.util.BeeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;

public final class PbMixedProduction {
    private final List<PbResourceCatalog.ItemOutput> outputs;
    private final int gene;
    private final long maximumRolls;

    public PbMixedProduction(List<PbResourceCatalog.ItemOutput> catalog, double multiplier, int gene,
        boolean collectByproducts, boolean ignorePollen) {
        // Multipliers from 1 to 1,000,000 are accepted; a multiplier of 2.5 becomes 3 whole rolls
        // below.
        if (!Double.isFinite(multiplier) || multiplier < 1 || multiplier > 1_000_000 || gene < 0 || gene > 3) {
            throw new IllegalArgumentException("Invalid PB mixed multiplier");
        }
        this.gene = gene;
        this.maximumRolls = (long) Math.ceil(multiplier);
        ArrayList<PbResourceCatalog.ItemOutput> mapped = new ArrayList<>();
        for (PbResourceCatalog.ItemOutput source : catalog) {
            ItemStack template = source.template();
            // Entries with no chance or a zero max can never yield anything and are dropped, as
            // are pollen puffs when ignorePollen is set.
            if (source.chance() <= 0 || source.max() == 0
                || ignorePollen && UselessByproductUpgradeHelper.isPollenPuff(template)) continue;
            // When byproducts are collected, honeycombs are replaced by their comb block, and a
            // comb with no mapping fails construction.
            if (collectByproducts && template.getItem() instanceof HoneycombItem) {
                template = BeeHelper.getCombBlockFromHoneyComb(template);
                if (template.isEmpty()) throw new IllegalArgumentException("Missing PB comb block mapping");
            }
            mapped.add(new PbResourceCatalog.ItemOutput(template, source.min(), source.max(), source.chance()));
        }
        this.outputs = List.copyOf(mapped);
    }

    public List<ItemStack> maximum() {
        ArrayList<ItemStack> result = new ArrayList<>();
        for (PbResourceCatalog.ItemOutput output : outputs) {
            // Each output contributes its gene-adjusted per-roll max times the rolls; exact
            // arithmetic throws ArithmeticException when the count leaves int range.
            int maximum = Math.toIntExact(Math.multiplyExact(maximumRolls, adjusted(output.max())));
            result.add(output.template().copyWithCount(maximum));
        }
        return result;
    }

    public List<ItemStack> sample(long rolls, long seed) {
        if (rolls < 0 || rolls > maximumRolls) {
            throw new IllegalArgumentException("Invalid PB mixed rounds");
        }
        // For one instance, the same seed and roll count always give the same result.
        RandomSource random = RandomSource.create(seed);
        ArrayList<ItemStack> result = new ArrayList<>();
        for (PbResourceCatalog.ItemOutput output : outputs) {
            long total = 0;
            for (long round = 0; round < rolls; round++) {
                // A roll hits when nextFloat does not exceed chance, so a chance of 1 always hits.
                if (random.nextFloat() > output.chance()) continue;
                // Computed in long so that max minus min cannot overflow: min 1 and max 3 give a
                // range of 3, so values 1 to 3.
                long range = (long) output.max() - output.min() + 1;
                int value;
                if (range == 1) {
                    value = output.min();
                } else if (range > Integer.MAX_VALUE) {
                    value = random.nextInt() >>> 1;
                } else {
                    value = output.min() + random.nextInt((int) range);
                }
                total = Math.addExact(total, adjusted(value));
            }
            // Outputs that rolled nothing are left out rather than added as empty stacks.
            if (total > 0) {
                result.add(output.template().copyWithCount(Math.toIntExact(total)));
            }
        }
        return result;
    }

    /**
     * Applies BeeProductivityGene.adjustCount for this instance's gene, throwing
     * ArithmeticException if the result does not fit an int.
     */
    private int adjusted(int count) {
        return Math.toIntExact(BeeProductivityGene.adjustCount(count, gene));
    }
}
