package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.ExactBinomialSampler;

import cy.jdkdigital.productivebees.common.item.Gene;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The gene sampler upgrade: each paid cycle has a chance (a quarter per installed sampler) to
 * yield one gene of the bee, either its type gene or one of its attribute genes, at a purity of
 * 25, 50, 75 or 100. The type-only upgrade keeps just the type gene; the full-purity upgrade
 * makes every gene 100 pure. Fewer kinds pack into fewer stacks.
 */
final class GeneSampler {
    static final String TYPE_ATTRIBUTE = "type";
    private static final int PURITY_STEPS = 4;
    private static final double CHANCE_PER_SAMPLER = 0.25D;
    /** The type gene plus every value of every attribute gene. */
    private static final long GENE_KINDS = 1L + GeneValue.values().length;

    /** The most stacks (of up to Integer.MAX_VALUE items) that {@code events} cycles can yield. */
    static long maximumStackCount(long events, boolean typeOnly, boolean fullPurity) {
        if (events <= 0L) {
            return 0L;
        }
        long kinds = (typeOnly ? 1L : GENE_KINDS) * (fullPurity ? 1L : PURITY_STEPS);
        return Math.min(events, kinds + events / Integer.MAX_VALUE);
    }

    /** The genes one bee can yield; with no samplers it yields none. */
    static Snapshot snapshot(CompoundTag bee, ResourceLocation species, int samplers, boolean typeOnly, boolean fullPurity) {
        List<ItemStack> possible = new ArrayList<>();
        if (samplers > 0 && species != null) {
            List<String[]> genes = new ArrayList<>();
            genes.add(new String[] {TYPE_ATTRIBUTE, species.toString()});
            if (!typeOnly && bee != null) {
                CompoundTag attributes = bee.getCompound("neoforge:attachments").getCompound("productivebees:attributes_handler");
                for (GeneAttribute attribute : GeneAttribute.values()) {
                    String value = attributes.getString("bee_" + attribute.getSerializedName());
                    try {
                        if (!value.isEmpty() && GeneValue.byName(value).getAttribute() == attribute) {
                            genes.add(new String[] {attribute.getSerializedName(), value});
                        }
                    } catch (IllegalArgumentException unknown) {
                        // An unknown gene value is not sampled.
                    }
                }
            }
            for (String[] gene : genes) {
                for (int step = fullPurity ? PURITY_STEPS : 1; step <= PURITY_STEPS; step++) {
                    ItemStack stack = Gene.getStack(gene[0], gene[1], 1, 100 * step / PURITY_STEPS);
                    if (!stack.isEmpty()) {
                        possible.add(stack);
                    }
                }
            }
        }
        return new Snapshot(List.copyOf(possible), Math.min(1D, CHANCE_PER_SAMPLER * Math.max(0, samplers)));
    }

    /** Samples the genes of every profile in the batch into {@code out}. */
    void generateGeneSamplesInto(List<ItemStack> out, SampleBatch batch, ResourceLocation species, int samplers,
            Level level, boolean typeOnly, boolean fullPurity) {
        List<ItemStack> genes = new ArrayList<>();
        for (int i = 0; i < batch.profiles.size(); i++) {
            genes.addAll(snapshot(batch.profiles.get(i), species, samplers, typeOnly, fullPurity)
                    .sample(batch.cycles.get(i), level.getRandom().nextLong()));
        }
        out.addAll(ItemStackMergeHelper.mergeBulk(genes));
    }

    /** One bee's possible genes and its per-cycle chance. */
    static final class Snapshot {
        private final List<ItemStack> possible;
        private final double chance;

        private Snapshot(List<ItemStack> possible, double chance) {
            this.possible = possible;
            this.chance = chance;
        }

        /** Every gene stack (count 1) a cycle can yield; each cycle yields at most one of them. */
        List<ItemStack> possible() {
            return possible;
        }

        /** The genes of {@code paid} cycles; the same seed gives the same genes. */
        Collection<ItemStack> sample(long paid, long seed) {
            List<ItemStack> genes = new ArrayList<>();
            if (possible.isEmpty() || paid <= 0L) {
                return genes;
            }
            RandomSource random = RandomSource.create(seed);
            long hits = ExactBinomialSampler.sample(random, paid, chance);
            for (int i = 0; i < possible.size() && hits > 0L; i++) {
                long share = i == possible.size() - 1 ? hits
                        : ExactBinomialSampler.sample(random, hits, 1D / (possible.size() - i));
                ItemStackMergeHelper.addBulk(genes, possible.get(i), share);
                hits -= share;
            }
            return genes;
        }
    }

    /** The profiles (bee data) and paid cycles of one batch; reused between batches. */
    static final class SampleBatch {
        private final List<CompoundTag> profiles = new ArrayList<>();
        private final List<Long> cycles = new ArrayList<>();

        void add(CompoundTag profile, int count) {
            if (count <= 0) {
                return;
            }
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i) == profile) {
                    cycles.set(i, cycles.get(i) + count);
                    return;
                }
            }
            profiles.add(profile);
            cycles.add((long) count);
        }

        void clear() {
            profiles.clear();
            cycles.clear();
        }

        boolean isEmpty() {
            return profiles.isEmpty();
        }
    }
}
