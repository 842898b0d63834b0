/*
 * Turns one recipe's outputs, a production multiplier and a gene level into reservable upper
 * bounds and random yields over a number of cycles. The constructor validates inputs and
 * precomputes the one-cycle maximum per key, which the maximum methods scale by cycle count.
 * Sampling decides how many rolls happen and how many succeed per output, drawing from a
 * RandomSource created from the plan's or the caller's seed. Plans with a whole multiplier and
 * only certain or impossible chances skip randomness and return the scaled maximum.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.util.ExactBinomialSampler;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/** Maximum reservation and binomial sampling of a recipe's outputs over cycles. */
public final class ResourceRollPlan {
    private final List<ResourceProductionRecipe.Output> outputs;
    private final double rolls;
    private final long geneMultiplier;
    private final long seed;
    private final Map<ResourceKey, BigInteger> maximum;
    /**
     * True only when the multiplier is a whole number and each output chance is exactly 0 or 1, so
     * every cycle yields the same amounts.
     */
    private final boolean deterministic;

    public ResourceRollPlan(List<ResourceProductionRecipe.Output> outputs,
            double productionMultiplier, int gene, long seed) {
        this.outputs = List.copyOf(outputs);
        if (!Double.isFinite(productionMultiplier) || productionMultiplier < 1.0
                || productionMultiplier > 1E06
                || gene < 0 || gene > 3) {
            throw new IllegalArgumentException("Unsupported resource production multiplier");
        }
        this.rolls = productionMultiplier;
        // Gene 0 to 3 scales every yield by 1 to 4.
        this.geneMultiplier = gene + 1L;
        this.seed = seed;
        boolean integral = productionMultiplier == Math.floor(productionMultiplier);
        Map<ResourceKey, BigInteger> maximum = new java.util.LinkedHashMap<>();
        for (ResourceProductionRecipe.Output output : outputs) {
            integral &= output.chance() == 0.0 || output.chance() == 1.0;
            if (output.chance() <= 0.0) continue;
            // Reserves for the rounded-up roll count: an amount of 2 with multiplier 2.5 and gene
            // 1 reserves 2 × 3 × 2 = 12. Outputs sharing a key are summed, and chances of 0 or
            // less reserve nothing.
            BigInteger reserved = output.exactAmount()
                    .multiply(BigInteger.valueOf((long) Math.ceil(productionMultiplier)))
                    .multiply(BigInteger.valueOf(geneMultiplier));
            maximum.merge(output.key(), reserved, BigInteger::add);
        }
        this.maximum = ResourceExactAmounts.copy(maximum);
        this.deterministic = integral;
    }

    public Map<ResourceKey, Long> maximum() {
        return ResourceExactAmounts.longExact(maximum);
    }

    public Map<ResourceKey, BigInteger> maximumExact() {
        return maximum;
    }

    public Map<ResourceKey, Long> maximum(long cycles) {
        return ResourceExactAmounts.longExact(maximumExact(cycles));
    }

    /**
     * Zero cycles give an empty map and one cycle returns the stored map itself; larger counts
     * scale each key.
     */
    public Map<ResourceKey, BigInteger> maximumExact(long cycles) {
        if (cycles < 0L) throw new IllegalArgumentException("Negative resource cycle count");
        if (cycles == 0L) return Map.of();
        if (cycles == 1L) return maximum;
        Map<ResourceKey, BigInteger> multiplied = new java.util.LinkedHashMap<>();
        maximum.forEach((key, amount) -> multiplied.put(key,
                amount.multiply(BigInteger.valueOf(cycles))));
        return ResourceExactAmounts.copy(multiplied);
    }

    public Map<ResourceKey, Long> sample() {
        return sample(1L);
    }

    public Map<ResourceKey, Long> sample(long cycles) {
        return sampleWithRolls(cycles).amounts();
    }

    /**
     * Draws with the seed fixed at construction; the two-argument form takes another seed.
     */
    public Sample sampleWithRolls(long cycles) {
        return sampleWithRolls(cycles, seed);
    }

    /**
     * For deterministic plans the supplied map is returned unchanged as the amounts, so the caller
     * must pass totals already scaled to cycles; other plans ignore it and sample.
     */
    Sample samplePrepared(long cycles, long seed, Map<ResourceKey, BigInteger> maximum) {
        if (cycles == 0L) return new Sample(Map.of(), 0L);
        if (deterministic) {
            return new Sample(maximum, Math.multiplyExact((long) Math.floor(rolls), cycles));
        }
        return sampleWithRolls(cycles, seed);
    }

    public Sample sampleWithRolls(long cycles, long sampleSeed) {
        if (cycles < 0L) throw new IllegalArgumentException("Negative resource cycle count");
        if (cycles == 0L) return new Sample(Map.of(), 0L);
        // The integer part of the multiplier is rolled every cycle, and the fraction becomes a
        // chance of one extra roll.
        long baseRolls = (long) Math.floor(rolls);
        // With a whole multiplier and only 0 or 1 chances, the scaled maximum is the exact yield.
        if (deterministic) {
            return new Sample(maximumExact(cycles), Math.multiplyExact(baseRolls, cycles));
        }
        // Each key's worst case, maximum times cycles, goes to ResourceExactAmounts.validate
        // before any random draw.
        for (Map.Entry<ResourceKey, BigInteger> entry : maximum.entrySet()) {
            ResourceExactAmounts.validate(entry.getKey(),
                    entry.getValue().multiply(BigInteger.valueOf(cycles)));
        }
        long total = 0L;
        long[] successes = new long[outputs.size()];
        // Small batches roll each try directly, at most 32 cycles of at most 1025 rolls each;
        // multiplier 2.3 gives two rolls per cycle plus a third when a draw falls below 0.3.
        if (cycles <= 32L && baseRolls <= 1024L) {
            RandomSource random = RandomSource.create(sampleSeed);
            for (long cycle = 0L; cycle < cycles; cycle++) {
                long cycleRolls = baseRolls;
                if (random.nextDouble() < rolls - baseRolls) cycleRolls++;
                // addExact throws ArithmeticException instead of wrapping if a total overflows.
                total = Math.addExact(total, cycleRolls);
                for (int index = 0; index < outputs.size(); index++) {
                    ResourceProductionRecipe.Output output = outputs.get(index);
                    // A chance of 1 or more succeeds on every roll and 0 or less never does; only
                    // chances in between use draws.
                    long good = output.chance() >= 1.0 ? cycleRolls : 0L;
                    if (output.chance() > 0.0 && output.chance() < 1.0) {
                        for (long i = 0L; i < cycleRolls; i++) {
                            if (random.nextDouble() < output.chance()) good++;
                        }
                    }
                    successes[index] = Math.addExact(successes[index], good);
                }
            }
        } else {
            // Larger batches draw counts instead: extra rolls across all cycles first, then each
            // output's successes over the total roll count, in output order from one RandomSource.
            RandomSource random = RandomSource.create(sampleSeed);
            total = Math.addExact(Math.multiplyExact(baseRolls, cycles),
                    ExactBinomialSampler.sample(random, cycles,
                            rolls - baseRolls));
            for (int index = 0; index < outputs.size(); index++) {
                successes[index] = ExactBinomialSampler.sample(random, total,
                        outputs.get(index).chance());
            }
        }
        Map<ResourceKey, BigInteger> sampled = new java.util.LinkedHashMap<>();
        for (int index = 0; index < outputs.size(); index++) {
            // Outputs with no successes add no key, so the result leaves keys out rather than
            // holding zero.
            if (successes[index] == 0L) continue;
            ResourceProductionRecipe.Output output = outputs.get(index);
            // Each success yields the output's amount times the gene multiplier, and outputs
            // sharing a key are summed.
            BigInteger amount = output.exactAmount().multiply(BigInteger.valueOf(successes[index]))
                    .multiply(BigInteger.valueOf(geneMultiplier));
            sampled.merge(output.key(), amount, BigInteger::add);
        }
        return new Sample(ResourceExactAmounts.copy(sampled), total);
    }

    /**
     * rolls is the total number of rolls made across all cycles, not the multiplier.
     */
    public record Sample(Map<ResourceKey, BigInteger> exactAmounts, long rolls) {
        public Map<ResourceKey, Long> amounts() {
            return ResourceExactAmounts.longExact(exactAmounts);
        }
    }
}
