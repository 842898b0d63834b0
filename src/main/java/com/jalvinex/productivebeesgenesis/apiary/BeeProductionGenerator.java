/*
 * Turns a batch of paid bee cycles from an apiary's slots into item stacks and a fluid amount. The
 * package-private prepare delegates to the private prepare, which tallies paid cycles into four
 * productivity-level counters and resolves flower, wanna and crystal inputs. On a recording pass
 * it asks maximumPaidCycles, which binary-searches with fitsPaidBudget, how many cycles fit a
 * 4096-stack budget. If fewer fit, it trims the per-slot counts and recurses once without
 * recording. Items are then sampled per level, myriad crystal outputs and gene samples are added,
 * and ApiaryOutputUpgrades.apply post-processes the list. Every call clears and refills the same
 * per-instance buffers.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.config.BalanceConfig;
import com.jalvinex.productivebeesgenesis.util.BeeFluidOutputResolver;
import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;
import com.jalvinex.productivebeesgenesis.util.MultiFlowerBeeAdapter;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.jalvinex.productivebeesgenesis.util.SaturatingMath;
import com.jalvinex.productivebeesgenesis.util.WannaBeeAmberAdapter;

import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

final class BeeProductionGenerator {

    /**
     * Upper limit on the crystal attempts per cycle that myriadCount may return.
     */
    private static final int MYRIAD_RANDOM_CAP = 576;

    /**
     * Passed unchanged to the myriad aggregated builders on every crystal batch.
     */
    private final Object cacheOwner;
    private final MultiFlowerProductionCache multiFlowerProductionCache;
    private final GeneSampler geneSampler = new GeneSampler();
    private final GeneSampler.SampleBatch reusableGeneSampleBatch = new GeneSampler.SampleBatch();
    private final MyriadAggregatedStacksBuilder myriadAggregatedBuilder = new MyriadAggregatedStacksBuilder();
    private final ArrayList<ItemStack> reusableProducedItems = new ArrayList<>();
    /**
     * Cycle totals indexed by productivity level 0 to 3. The later loops assume exactly these four
     * levels, so a slot reporting a level outside 0..3 would index out of bounds.
     */
    private final long[] reusableProductivityCounts = new long[4];
    /**
     * One sampled flower output per productivity level, used when multiple outputs are enabled but
     * not every flower is produced.
     */
    private final ItemStack[] reusableSingleFlowerOutputs = new ItemStack[4];
    /**
     * Scratch totals used by fitsPaidBudget to merge identical single-flower outputs before
     * bounding their conversion stacks.
     */
    private final long[] reusableSingleFlowerAmounts = new long[4];
    /**
     * Per-level cycle quotas used only while trimming single-flower batches to the budget.
     */
    private final long[] reusableSingleFlowerCycleCounts = new long[4];
    /**
     * Grows to the caller's slot count only on a recording pass. It holds the counts actually
     * produced, including trimmed ones.
     */
    private int[] reusablePaidCounts = new int[0];

    /**
     * Returns the live buffer rather than a copy. The next recording call to prepare overwrites
     * it.
     */
    int[] generatedPaidCounts() {
        return reusablePaidCounts;
    }

    BeeProductionGenerator(Object cacheOwner, MultiFlowerProductionCache multiFlowerProductionCache) {
        this.cacheOwner = cacheOwner;
        this.multiFlowerProductionCache = multiFlowerProductionCache;
    }

    /**
     * Bounds the number of cycles the batch may run. It sums the per-level counts and takes the
     * highest level that has any cycles as the representative level for the multi-flower and
     * recipe paths. It tries the full total first and binary-searches only if that does not fit.
     * The search relies on fitsPaidBudget being monotone, so that fewer cycles never need more
     * stacks.
     */
    private long maximumPaidCycles(
            final long[] productivityCounts,
            final Map<ItemStack, TagOutputRecipe.ChancedOutput> recipeOutputs,
            final ApiaryBatchUpgradeSnapshot upgrades,
            final EssenceConversionUpgradeHelper.BatchPlan outputConversionPlan,
            final WannaBeeAmberAdapter.BatchSnapshot wannaAmber,
            final int crystalAttemptsPerCycle,
            final List<ItemStack> multiFlowerTemplates,
            final ItemStack[] singleFlowerOutputs) {

        long total = 0L;
        int representativePurityLevel = 0;
        for (int level = 0; level < productivityCounts.length; level++) {
            total += productivityCounts[level];
            if (productivityCounts[level] > 0L) {
                representativePurityLevel = level;
            }
        }
        if (total == 0L) {
            return 0L;
        }
        final float multiplier = upgrades.productivityMultiplier();
        if (!Float.isFinite(multiplier) || multiplier <= 0.0F) {
            throw new ArithmeticException("Invalid bee productivity multiplier");
        }
        // The per-event flower paths in fitsPaidBudget cast the multiplier's ceiling to int, so a
        // multiplier at or above Integer.MAX_VALUE is rejected here.
        if ((multiFlowerTemplates != null || singleFlowerOutputs != null) && multiplier >= Integer.MAX_VALUE) {
            throw new ArithmeticException("Per-event bee multiplier exceeds int");
        }
        // A comb block upgrade makes four crystal events per cycle instead of one.
        final int eventsPerCycle = upgrades.hasCombBlockUpgrade() ? 4 : 1;
        final int crystalEvents = crystalAttemptsPerCycle * eventsPerCycle;
        // Stack bound for crystal outputs. For example, 100 events give (100+63)/64 = 2, plus
        // min(100,9) = 9, minus 1, which is 10 stacks. Zero attempts reserve nothing.
        final int crystalOutputBound = crystalEvents == 0
                ? 0
                : (crystalEvents + 63) / 64 + Math.min(crystalEvents, 9) - 1;
        if (fitsPaidBudget(
                total,
                productivityCounts,
                representativePurityLevel,
                recipeOutputs,
                multiFlowerTemplates,
                singleFlowerOutputs,
                upgrades,
                outputConversionPlan,
                wannaAmber,
                crystalOutputBound)) {
            return total;
        }

        // Binary search for the largest cycle count whose output still fits the stack budget.
        long low = 0L;
        long high = total;
        while (low < high) {
            // Rounds the midpoint up so the loop ends. With low 2 and high 3, candidate is 3, and
            // either outcome closes the range.
            final long candidate = low + (high - low + 1L) / 2L;
            if (fitsPaidBudget(
                    candidate,
                    productivityCounts,
                    representativePurityLevel,
                    recipeOutputs,
                    multiFlowerTemplates,
                    singleFlowerOutputs,
                    upgrades,
                    outputConversionPlan,
                    wannaAmber,
                    crystalOutputBound)) {
                low = candidate;
            } else {
                high = candidate - 1L;
            }
        }
        // Zero means not even one cycle fits, which is reported as an error rather than producing
        // nothing.
        if (low == 0L) {
            throw new ArithmeticException("Single bee cycle exceeds generated stack budget");
        }
        return low;
    }

    /**
     * Conservative stack estimate for running the given number of cycles. The budget starts with
     * the crystal bound and gene sampler stacks, then adds one of three output estimates:
     * per-level single flowers, every multi-flower template, or the recipe's chanced outputs.
     * Wanna amber receives whatever budget is left.
     */
    private boolean fitsPaidBudget(
            final long perPrimitiveEvents,
            final long[] productivityCounts,
            final int representativePurityLevel,
            final Map<ItemStack, TagOutputRecipe.ChancedOutput> recipeOutputs,
            final List<ItemStack> multiFlowerTemplates,
            final ItemStack[] singleFlowerOutputs,
            final ApiaryBatchUpgradeSnapshot upgrades,
            final EssenceConversionUpgradeHelper.BatchPlan outputConversionPlan,
            final WannaBeeAmberAdapter.BatchSnapshot wannaAmber,
            final int crystalOutputBound) {

        // Zero cycles always fit, which lets the binary search keep low at 0 as a valid floor.
        if (perPrimitiveEvents == 0L) {
            return true;
        }
        final int maxStacksPerOutput = 4096;
        long stacks = crystalOutputBound;
        if (upgrades.geneSamplerCount() > 0) {
            stacks += GeneSampler.maximumStackCount(
                    perPrimitiveEvents,
                    upgrades.geneTypeOnly(),
                    upgrades.geneFullPurity());
        }
        // Rounding the float multiplier up keeps every later amount an upper bound.
        final long multiplierCeiling = (long) Math.ceil(upgrades.productivityMultiplier());
        final long maxExactMultiplier = 8_796_093_018_112L;
        // Each product below is guarded by dividing the bound before multiplying, so no product
        // exceeds maxExactMultiplier and no long overflows.
        if (multiplierCeiling <= 0L || perPrimitiveEvents > maxExactMultiplier / multiplierCeiling) {
            return false;
        }
        final long maxPrimitiveEvents = perPrimitiveEvents * multiplierCeiling;
        if (singleFlowerOutputs != null) {
            Arrays.fill(reusableSingleFlowerAmounts, 0L);
            // Cycles are assigned to levels from level 0 upward. For counts [3,0,5,0] and 6
            // cycles, level 0 takes 3 and level 2 takes 3. The trimming code in prepare repeats
            // this order.
            long remaining = perPrimitiveEvents;
            long estimatedStacks = 0L;
            for (int level = 0; level < productivityCounts.length; level++) {
                final long take = Math.min(remaining, productivityCounts[level]);
                remaining -= take;
                final ItemStack output = singleFlowerOutputs[level];
                if (take == 0L || output.isEmpty()) {
                    continue;
                }
                final long events = BeeProductivityGene.adjustCount((int) multiplierCeiling, level);
                if (events > maxExactMultiplier / take) {
                    return false;
                }
                final long amount = events * take;
                // Each level's stack count is summed on its own, which can only overestimate the
                // stacks after merging. It is checked against the budget left over from the
                // crystal and gene stacks.
                estimatedStacks += ItemStackMergeHelper.bulkStackCount(amount);
                if (estimatedStacks > maxStacksPerOutput - stacks) {
                    return false;
                }
                // Merge amounts of identical outputs into the first matching level.
                int accumulatorIndex = level;
                for (int index = 0; index < level; index++) {
                    if (reusableSingleFlowerAmounts[index] > 0L
                            && ItemStack.isSameItemSameComponents(output, singleFlowerOutputs[index])) {
                        accumulatorIndex = index;
                        break;
                    }
                }
                // Identical outputs at different levels are pooled into the lowest matching index,
                // so the conversion bound below sees the combined amount once.
                reusableSingleFlowerAmounts[accumulatorIndex] += amount;
            }
            long representedEvents = 0L;
            if (outputConversionPlan != null) {
                for (int level = 0; level < productivityCounts.length; level++) {
                    if (reusableSingleFlowerAmounts[level] <= 0L) {
                        continue;
                    }
                    representedEvents += outputStackBound(
                            singleFlowerOutputs[level],
                            reusableSingleFlowerAmounts[level],
                            outputConversionPlan);
                }
            }
            // Takes whichever is larger: the plain stack estimate or the conversion-based bound.
            stacks += Math.max(estimatedStacks, representedEvents);
        } else if (multiFlowerTemplates != null) {
            // Every template is bounded at the representative level, the highest level present,
            // using the candidate cycle count.
            for (ItemStack template : multiFlowerTemplates) {
                final long events = BeeProductivityGene.adjustCount(
                        (int) multiplierCeiling,
                        representativePurityLevel);
                if (events > maxExactMultiplier / perPrimitiveEvents) {
                    return false;
                }
                final long amount = events * perPrimitiveEvents;
                // Adds up to three extra stacks, via min(cycles, 4) - 1, on top of the merged
                // count for each output.
                stacks += outputStackBound(template, amount, outputConversionPlan)
                        + Math.min(perPrimitiveEvents, 4L)
                        - 1L;
                if (stacks > maxStacksPerOutput) {
                    return false;
                }
            }
        } else {
            // Recipe outputs scale their maximum count by the level adjustment and by the
            // candidate times the rounded multiplier. Outputs with a NaN or non-positive chance,
            // or a non-positive maximum, can never drop and are skipped.
            for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : recipeOutputs.entrySet()) {
                final TagOutputRecipe.ChancedOutput output = entry.getValue();
                if (Float.isNaN(output.chance()) || output.chance() <= 0.0F || output.max() <= 0) {
                    continue;
                }
                final long events = BeeProductivityGene.adjustCount(
                        output.max(),
                        representativePurityLevel);
                if (events > maxExactMultiplier / maxPrimitiveEvents) {
                    return false;
                }
                final long amount = events * maxPrimitiveEvents;
                stacks += outputStackBound(entry.getKey(), amount, outputConversionPlan)
                        + Math.min(perPrimitiveEvents, 4L)
                        - 1L;
                if (stacks > maxStacksPerOutput) {
                    return false;
                }
            }
        }
        // Final check for the single-flower path and for a batch holding only crystal and gene
        // stacks.
        if (stacks > maxStacksPerOutput) {
            return false;
        }
        return wannaAmber == null
                || wannaAmber.fitsStackBudget(maxPrimitiveEvents, (int) (maxStacksPerOutput - stacks));
    }

    /**
     * Stack bound for one output amount, widened to the conversion plan's own bound when a plan is
     * present.
     */
    private static long outputStackBound(
            final ItemStack output,
            final long amount,
            final EssenceConversionUpgradeHelper.BatchPlan outputConversionPlan) {
        final long representation = ItemStackMergeHelper.bulkStackCount(amount);
        if (outputConversionPlan == null) {
            return representation;
        }
        try {
            return Math.max(representation, outputConversionPlan.maximumStackCount(output, amount));
        } catch (ArithmeticException error) {
            // Treat an overflowing conversion as exceeding the stack budget.
            return 4_097L;
        }
    }

    /**
     * Weighted crystal attempts per cycle: each level's cycles times the multiplier times that
     * level's stack adjustment for a count of 1. The total is clamped to the range 0 to 576 and
     * truncated, so 12.9 becomes 12 and 800.0 becomes 576.
     */
    private static int myriadCount(final long[] productivityCounts, final float multiplier) {
        double total = 0.0D;
        for (int level = 0; level < productivityCounts.length; level++) {
            total += (double) productivityCounts[level]
                    * multiplier
                    * BeeProductivityGene.adjustStackCount(1, level);
        }
        return (int) Math.min(MYRIAD_RANDOM_CAP, Math.max(0.0D, total));
    }

    /**
     * Entry point. It passes -1 crystal attempts and null wanna and flower outputs so that the
     * private overload computes them itself.
     */
    BeeProduceProcessor.Generated prepare(
            final BeeSlot[] slots,
            final int[] paidCounts,
            final OrderedSlotIndex occupiedSlots,
            final ResourceLocation recipeId,
            final Map<ItemStack, TagOutputRecipe.ChancedOutput> outputs,
            final FeederSlotManager feeder,
            final BlockPos apiaryPos,
            final Level level,
            final ApiaryBatchUpgradeSnapshot upgrades,
            final boolean multipleOutputs,
            final boolean producesFluid,
            final long oneEventPerPrimitive,
            final EssenceConversionUpgradeHelper.BatchPlan outputConversionPlan,
            final GeneSampler.Snapshot geneBatch,
            final long geneSampleSeed,
            final boolean recordPaidCounts,
            final boolean allowMyriadRandomBatch) {
        return prepare(
                slots,
                paidCounts,
                occupiedSlots,
                recipeId,
                outputs,
                feeder,
                apiaryPos,
                level,
                upgrades,
                multipleOutputs,
                producesFluid,
                oneEventPerPrimitive,
                outputConversionPlan,
                geneBatch,
                geneSampleSeed,
                recordPaidCounts,
                allowMyriadRandomBatch,
                -1,
                null,
                null);
    }

    /**
     * The last three parameters carry values from the first pass into the trimmed recursion. This
     * makes the second pass reuse the same sampled flowers, crystal attempts and wanna snapshot
     * instead of drawing new ones.
     */
    private BeeProduceProcessor.Generated prepare(
            final BeeSlot[] slots,
            final int[] paidCounts,
            final OrderedSlotIndex occupiedSlots,
            final ResourceLocation recipeId,
            final Map<ItemStack, TagOutputRecipe.ChancedOutput> outputs,
            final FeederSlotManager feeder,
            final BlockPos apiaryPos,
            final Level level,
            final ApiaryBatchUpgradeSnapshot upgrades,
            final boolean multipleOutputs,
            final boolean producesFluid,
            final long oneEventPerPrimitive,
            final EssenceConversionUpgradeHelper.BatchPlan outputConversionPlan,
            final GeneSampler.Snapshot geneBatch,
            final long geneSampleSeed,
            final boolean recordPaidCounts,
            final boolean allowMyriadRandomBatch,
            final int requestedCrystalAttempts,
            WannaBeeAmberAdapter.BatchSnapshot wannaAmber,
            ItemStack[] resolvedSingleFlowerOutputs) {

        // Returns EMPTY when a required input is null. It also returns EMPTY when nothing could be
        // produced: no recipe outputs, not the wanna type, no multiple outputs and no gene
        // sampling.
        if (slots == null
                || paidCounts == null
                || occupiedSlots == null
                || outputs == null
                || (outputs.isEmpty()
                && !PBConstants.WANNA_TYPE.equals(recipeId)
                && !multipleOutputs
                && geneBatch == null
                && upgrades.geneSamplerCount() <= 0)) {
            return BeeProduceProcessor.Generated.EMPTY;
        }
        if (recordPaidCounts && reusablePaidCounts.length != paidCounts.length) {
            reusablePaidCounts = new int[paidCounts.length];
        }
        final List<ItemStack> producedItems = reusableProducedItems;
        producedItems.clear();
        FluidStack fluidTemplate = FluidStack.EMPTY;
        long producedPaid = 0L;
        long producedFluidMb = 0L;
        final GeneSampler.SampleBatch sampleBatch = reusableGeneSampleBatch;
        sampleBatch.clear();
        final int geneCount = upgrades.geneSamplerCount();
        final boolean sampleGenes = geneCount > 0;

        final long[] productivityLevelCounts = reusableProductivityCounts;
        Arrays.fill(productivityLevelCounts, 0L);

        final boolean wannaCrystal = PBConstants.WANNA_TYPE.equals(recipeId);
        final boolean myriadCreations = PBConstants.MYRIADCREATIONS_TYPE.equals(recipeId);
        final boolean wannaServer = wannaCrystal && level instanceof ServerLevel;
        final ServerLevel serverLevel = wannaServer ? (ServerLevel) level : null;
        final float prodMult = upgrades.productivityMultiplier();
        final boolean discardUselessByproducts = upgrades.discardUselessByproducts();

        // Fluid is only added alongside item production.
        final boolean hasRecipeItems = !outputs.isEmpty()
                || multipleOutputs
                || wannaServer
                || myriadCreations;

        // Fluid is resolved only when byproducts are kept and a recipe and level are available.
        if (producesFluid
                && hasRecipeItems
                && !discardUselessByproducts
                && recipeId != null
                && level != null) {
            fluidTemplate = BeeFluidOutputResolver.resolveFluidOutput(recipeId, level);
        }
        for (int occupied = 0; occupied < occupiedSlots.size(); occupied++) {
            final int slotIndex = occupiedSlots.get(occupied);
            final int cycles = paidCounts[slotIndex];
            if (recordPaidCounts) {
                reusablePaidCounts[slotIndex] = cycles;
            }
            if (cycles <= 0) {
                continue;
            }
            final BeeSlot slot = slots[slotIndex];
            if (slot == null || slot.isEmpty()) {
                continue;
            }
            final CompoundTag snapshot = slot.getBeeData();
            // Saturating sums clamp at the long limit instead of wrapping negative.
            producedPaid = SaturatingMath.saturatingAdd(producedPaid, cycles);
            if (!fluidTemplate.isEmpty()) {
                producedFluidMb = SaturatingMath.saturatingAdd(
                        producedFluidMb,
                        SaturatingMath.saturatingMultiply(
                                fluidTemplate.getAmount(),
                                cycles));
            }
            // A slot with no bee data is still sampled. A slot with bee data is sampled only when
            // its "Age" value is at least 0.
            if (sampleGenes && (snapshot == null || snapshot.getInt("Age") >= 0)) {
                sampleBatch.add(slot.getGeneSampleProfile(), cycles);
            }
            final int productivityLevel = slot.getProductivityLevel();
            productivityLevelCounts[productivityLevel] = SaturatingMath.saturatingAdd(
                    productivityLevelCounts[productivityLevel],
                    cycles);
        }

        final boolean produceAllFlowers = multipleOutputs && BalanceConfig.apiaryProduceAllFlowers();
        final List<ItemStack> multiFlowerTemplates;
        if (producedPaid > 0L && produceAllFlowers) {
            multiFlowerTemplates = multiFlowerProductionCache.get(recipeId, feeder, level);
        } else {
            multiFlowerTemplates = null;
        }
        // One flower is drawn from the feeder for each productivity level that has cycles. This is
        // skipped on the recursive pass because the first pass supplies the resolved array.
        if (producedPaid > 0L && multipleOutputs && !produceAllFlowers && resolvedSingleFlowerOutputs == null) {
            resolvedSingleFlowerOutputs = reusableSingleFlowerOutputs;
            Arrays.fill(resolvedSingleFlowerOutputs, ItemStack.EMPTY);
            for (int productivityLevel = 0; productivityLevel < productivityLevelCounts.length; productivityLevel++) {
                if (productivityLevelCounts[productivityLevel] > 0L) {
                    resolvedSingleFlowerOutputs[productivityLevel] =
                            MultiFlowerBeeAdapter.sampleProduceStackFromFeeder(recipeId, feeder, level);
                }
            }
        }
        WannaBeeAmberAdapter.BatchSnapshot wanna = wannaAmber;
        // The wanna snapshot is prepared once on a server level and then handed to the recursion.
        if (serverLevel != null && producedPaid > 0L && wanna == null) {
            wanna = WannaBeeAmberAdapter.prepareBatch(
                    serverLevel, apiaryPos, feeder, productivityLevelCounts, outputConversionPlan);
        }
        int crystalAttemptsPerCycle = 0;
        // A non-negative request comes only from the recursion. The entry call passes -1, so
        // attempts are computed only on the first pass and only for the myriad recipe when random
        // batches are allowed.
        if (requestedCrystalAttempts >= 0) {
            crystalAttemptsPerCycle = requestedCrystalAttempts;
        } else if (myriadCreations && allowMyriadRandomBatch) {
            crystalAttemptsPerCycle = myriadCount(productivityLevelCounts, prodMult);
        }
        // Only the recording pass checks the budget. The recursion passes false, so at most one
        // trim happens.
        if (recordPaidCounts && producedPaid > 0L) {
            final long maxPaid = maximumPaidCycles(
                    productivityLevelCounts,
                    outputs,
                    upgrades,
                    outputConversionPlan,
                    wanna,
                    crystalAttemptsPerCycle,
                    multiFlowerTemplates,
                    resolvedSingleFlowerOutputs);
            if (maxPaid < producedPaid) {
                // Trim paid cycles to the budget and regenerate with the reduced counts.
                long remaining = maxPaid;
                // Per-level quotas mirror fitsPaidBudget's lowest-level-first split. Counts
                // [3,0,5,0] with maxPaid 6 give quotas [3,0,3,0], so level-2 slots paid 4 and 1
                // get 3 and 0.
                if (resolvedSingleFlowerOutputs != null) {
                    for (int productivityLevel = 0; productivityLevel < productivityLevelCounts.length; productivityLevel++) {
                        final long take = Math.min(remaining, productivityLevelCounts[productivityLevel]);
                        reusableSingleFlowerCycleCounts[productivityLevel] = take;
                        remaining -= take;
                    }
                }
                for (int occupied = 0; occupied < occupiedSlots.size(); occupied++) {
                    final int slotIndex = occupiedSlots.get(occupied);
                    final int allowed;
                    if (resolvedSingleFlowerOutputs == null) {
                        allowed = (int) Math.min(remaining, paidCounts[slotIndex]);
                        remaining -= allowed;
                    } else {
                        final int productivityLevel = slots[slotIndex].getProductivityLevel();
                        allowed = (int) Math.min(
                                reusableSingleFlowerCycleCounts[productivityLevel],
                                paidCounts[slotIndex]);
                        reusableSingleFlowerCycleCounts[productivityLevel] -= allowed;
                    }
                    reusablePaidCounts[slotIndex] = allowed;
                }
                // Clears the gene profiles gathered from the untrimmed counts so the recursion
                // gathers them again from the trimmed counts.
                sampleBatch.clear();
                return prepare(
                        slots,
                        reusablePaidCounts,
                        occupiedSlots,
                        recipeId,
                        outputs,
                        feeder,
                        apiaryPos,
                        level,
                        upgrades,
                        multipleOutputs,
                        producesFluid,
                        oneEventPerPrimitive,
                        outputConversionPlan,
                        geneBatch,
                        geneSampleSeed,
                        false,
                        allowMyriadRandomBatch,
                        crystalAttemptsPerCycle,
                        wanna,
                        resolvedSingleFlowerOutputs);
            }
        }

        if (producedPaid > 0L) {
            for (int productivityLevel = 0; productivityLevel <= 3; productivityLevel++) {
                final long levelCycles = productivityLevelCounts[productivityLevel];
                if (levelCycles > 0L) {
                    if (multiFlowerTemplates != null) {
                        for (ItemStack template : multiFlowerTemplates) {
                            BeeProduceBatchSampler.sampleGuaranteedInto(
                                    producedItems,
                                    template,
                                    levelCycles,
                                    prodMult,
                                    productivityLevel);
                        }
                    } else if (multipleOutputs) {
                        BeeProduceBatchSampler.sampleGuaranteedInto(
                                producedItems,
                                resolvedSingleFlowerOutputs[productivityLevel],
                                levelCycles,
                                prodMult,
                                productivityLevel);
                    } else if (oneEventPerPrimitive >= 0L) {
                        BeeProduceBatchSampler.sampleInto(
                                producedItems,
                                outputs,
                                oneEventPerPrimitive,
                                1.0F,
                                0.0F,
                                productivityLevel);
                    } else {
                        BeeProduceBatchSampler.sampleInto(
                                producedItems,
                                outputs,
                                levelCycles,
                                prodMult,
                                0.0F,
                                productivityLevel);
                    }
                }
            }
            if (serverLevel != null) {
                producedItems.addAll(wanna.sample(
                    serverLevel, productivityLevelCounts, prodMult));
            }
        }

        // Crystal outputs depend only on the attempts per cycle. The comb block upgrade switches
        // from honeycombs to comb blocks, and any failure is rethrown as IllegalStateException.
        if (crystalAttemptsPerCycle > 0 && level != null) {
            try {
                final List<ItemStack> aggregated;
                if (upgrades.hasCombBlockUpgrade()) {
                    aggregated = myriadAggregatedBuilder.buildAggregatedCombBlocks(
                            crystalAttemptsPerCycle,
                            level,
                            this.cacheOwner);
                } else {
                    aggregated = myriadAggregatedBuilder.buildAggregatedHoneycombs(
                            crystalAttemptsPerCycle,
                            level,
                            this.cacheOwner);
                }
                producedItems.addAll(aggregated);
            } catch (Exception error) {
                throw new IllegalStateException("Myriad batch generation failed", error);
            }
        }

        if (!sampleBatch.isEmpty()
                && recipeId != null
                && level != null
                && geneCount > 0) {
            try {
                // A precomputed gene snapshot is sampled with the total paid cycles and the
                // caller's seed. Otherwise the sampler uses the profiles gathered per slot.
                if (geneBatch != null) {
                    producedItems.addAll(geneBatch.sample(producedPaid, geneSampleSeed));
                } else {
                    geneSampler.generateGeneSamplesInto(
                            producedItems,
                            sampleBatch,
                            recipeId,
                            geneCount,
                            level,
                            upgrades.geneTypeOnly(),
                            upgrades.geneFullPurity());
                }
            } finally {
                sampleBatch.clear();
            }
        }
        // Also clears the batch when the gene branch was skipped, so no profiles carry over to the
        // next call.
        sampleBatch.clear();

        if (producedItems.isEmpty() && producedFluidMb == 0L) {
            return BeeProduceProcessor.Generated.EMPTY;
        }

        // Upgrade processing runs last, on the combined item list from every source.
        final List<ItemStack> finalItems = ApiaryOutputUpgrades.apply(
                producedItems,
                discardUselessByproducts,
                upgrades.hasCombBlockUpgrade(),
                outputConversionPlan,
                false);
        return new BeeProduceProcessor.Generated(finalItems, fluidTemplate, producedFluidMb);
    }

}
