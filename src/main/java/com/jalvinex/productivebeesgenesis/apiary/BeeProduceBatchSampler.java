package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.ExactBinomialSampler;

import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Samples the produce of many bee cycles at once with exact binomial draws, so a batch costs the
 * same however many cycles it covers. Output is appended as bulk stacks.
 *
 * <p>A productivity multiplier m gives floor(m) rolls per cycle plus one more with chance
 * frac(m); the productivity gene scales the summed amount ({@link BeeProductivityGene}).
 */
public final class BeeProduceBatchSampler {
    /** Count ranges up to this size are split exactly value by value. */
    private static final int EXACT_RANGE = 1024;

    private BeeProduceBatchSampler() {
    }

    /** A guaranteed output (chance 1, the template's count per roll) for {@code cycles} cycles. */
    static void sampleGuaranteedInto(List<ItemStack> out, ItemStack template, long cycles, float multiplier, int level) {
        if (template.isEmpty() || cycles <= 0L) {
            return;
        }
        RandomSource random = RandomSource.create();
        long rolls = rolls(random, cycles, multiplier);
        long amount = BeeProductivityGene.adjustCount(Math.multiplyExact(rolls, (long) template.getCount()), level);
        ItemStackMergeHelper.addBulk(out, template.copyWithCount(1), amount);
    }

    /**
     * Chanced recipe outputs for {@code events} cycles: each roll drops an output with its chance
     * (plus {@code chanceBonus}, capped at 1) and a count between its min and max.
     */
    static void sampleInto(List<ItemStack> out, Map<ItemStack, TagOutputRecipe.ChancedOutput> outputs,
            long events, float multiplier, float chanceBonus, int level) {
        if (events <= 0L) {
            return;
        }
        RandomSource random = RandomSource.create();
        // Every output is rolled on the same rolls.
        long rolls = rolls(random, events, multiplier);
        for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : outputs.entrySet()) {
            TagOutputRecipe.ChancedOutput output = entry.getValue();
            if (Float.isNaN(output.chance()) || output.chance() <= 0F || output.max() <= 0 || entry.getKey().isEmpty()) {
                continue;
            }
            long amount = sampleAmount(random, rolls, Math.min(1F, output.chance() + Math.max(0F, chanceBonus)),
                    output.min(), output.max());
            ItemStackMergeHelper.addBulk(out, entry.getKey().copyWithCount(1),
                    BeeProductivityGene.adjustCount(amount, level));
        }
    }

    /** Rolls for a number of cycles: floor(m) each, plus a binomial share of the fraction. */
    private static long rolls(RandomSource random, long cycles, float multiplier) {
        if (!Float.isFinite(multiplier) || multiplier <= 0F) {
            throw new ArithmeticException("Invalid bee productivity multiplier");
        }
        long whole = (long) Math.floor(multiplier);
        double fraction = multiplier - whole;
        return Math.addExact(Math.multiplyExact(cycles, whole), ExactBinomialSampler.sample(random, cycles, fraction));
    }

    /**
     * The summed count of {@code trials} chanced drops, each uniform in [min, max] when it hits.
     * Wide ranges are summed through a normal approximation clamped to the exact bounds.
     */
    public static long sampleAmount(RandomSource random, long trials, float chance, int min, int max) {
        if (trials <= 0L || max <= 0 || !(chance > 0F)) {
            return 0L;
        }
        int low = Math.max(0, min);
        int high = Math.max(low, max);
        long hits = ExactBinomialSampler.sample(random, trials, Math.min(1D, chance));
        long range = (long) high - low + 1L;
        long total = Math.multiplyExact(hits, (long) low);
        if (range == 1L || hits == 0L) {
            return total;
        }
        if (range <= EXACT_RANGE) {
            // Multinomial split of the hits over the values low..high, one binomial at a time.
            long remaining = hits;
            for (long offset = 0L; offset < range && remaining > 0L; offset++) {
                long taken = offset == range - 1L ? remaining
                        : ExactBinomialSampler.sample(random, remaining, 1D / (range - offset));
                total = Math.addExact(total, Math.multiplyExact(taken, offset));
                remaining -= taken;
            }
            return total;
        }
        double mean = hits * (range - 1L) / 2D;
        double deviation = Math.sqrt(hits * ((double) range * range - 1D) / 12D);
        double extra = Math.rint(mean + deviation * random.nextGaussian());
        double bound = (double) hits * (range - 1L);
        return Math.addExact(total, (long) Math.max(0D, Math.min(bound, extra)));
    }
}
