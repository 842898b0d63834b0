/*
 * Plans batched production for one bee slot whose species comes from a resource definition. It
 * caps how many cycles can run at once and turns a chosen count into routed output. The
 * constructor snapshots the upgrades, turns definition item outputs into chanced outputs and
 * derives a cycle bound that keeps item, fluid and DNA totals within int range. maximumCycles
 * binary-searches the largest count whose worst-case output still fits the local slots and tank,
 * unless output is frozen. sample then rolls the real output through the tile's produce processor.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.resource.PbResourceCatalog;
import com.jalvinex.productivebeesgenesis.util.BeeFluidOutputResolver;
import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;

import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

final class ApiaryMixedProduction {
    private final TileEntityMekApiary tile;
    private final BeeSlot slot;
    private final ResourceLocation species;
    private final boolean pbDefinition;
    private final boolean frozen;
    private final ApiaryBatchUpgradeSnapshot upgrades;
    private final Map<ItemStack, TagOutputRecipe.ChancedOutput> definitionOutputs = new LinkedHashMap<>();
    private final List<ItemStack> maximumBasePods = new ArrayList<>();
    private final FluidStack definitionFluid;
    private final int productivity;
    private final EssenceConversionUpgradeHelper.BatchPlan conversion;
    private final boolean uselessByproducts;
    private final boolean spawnsCombBlocks;
    private final GeneSampler.Snapshot dnaSnapshot;
    private final List<ItemStack> possibleDna;
    private long maximumCycles;

    ApiaryMixedProduction(TileEntityMekApiary tile, ServerLevel level, ResourceLocation species,
            PbResourceCatalog.Spec definition, ApiaryUpgradeHandler snapshot, BeeSlot slot) {
        this.tile = tile;
        this.slot = slot;
        this.species = species;
        pbDefinition = definition.mixed() || definition.dynamic();
        upgrades = ApiaryBatchUpgradeSnapshot.capture(tile, snapshot);
        // Frozen means output can leave directly, through a dynamic definition or the AE,
        // container or centrifuge routes, so maximumCycles skips the local fit check.
        frozen = definition.dynamic() || upgrades.directAeOutputEnabled()
                || upgrades.directContainerOutputEnabled()
                || upgrades.centrifugeDirectTransferEnabled();
        productivity = slot.getProductivityLevel();
        conversion = tile.getPbUpgradeInstalledCount(PbUpgradeType.ESSENCE_CONVERSION) > 0
                ? EssenceConversionUpgradeHelper.plan(level) : null;
        uselessByproducts = tile.getPbUpgradeInstalledCount(PbUpgradeType.USELESS_BYPRODUCT) > 0;
        spawnsCombBlocks = snapshot.hasCombBlockUpgrade();
        dnaSnapshot = GeneSampler.snapshot(slot.getBeeData(), species, snapshot.getGeneSamplerCount(),
                tile.getPbUpgradeInstalledCount(PbUpgradeType.GENE_TYPE_ONLY) > 0,
                tile.getPbUpgradeInstalledCount(PbUpgradeType.GENE_FULL_PURITY) > 0);
        possibleDna = dnaSnapshot.possible();

        // The productivity multiplier is rounded up to whole rounds; for example, 2.5 becomes 3,
        // and results outside 1 to 1,000,000 are rejected.
        long upgradeMultiplier = (long) Math.ceil(snapshot.getProductivityMultiplier());
        if (upgradeMultiplier < 1L || upgradeMultiplier > 1_000_000L)
            throw new IllegalArgumentException("Invalid mixed upgrade rounds");
        maximumCycles = Integer.MAX_VALUE / upgradeMultiplier;

        for (PbResourceCatalog.ItemOutput output : definition.items()) {
            // Outputs that can never drop are skipped, so they neither produce pods nor limit
            // cycles.
            if (output.chance() == 0F || output.max() == 0) continue;
            ItemStack prototype = output.template();
            // raw is the worst-case count for one cycle: the number of rounds times the
            // productivity-adjusted maximum.
            long raw = Math.multiplyExact(upgradeMultiplier,
                    BeeProductivityGene.adjustCount(output.max(), productivity));
            if (raw > Integer.MAX_VALUE) throw new ArithmeticException("Mixed item cycle overflow");
            maximumBasePods.add(prototype.copyWithCount((int) raw));
            // Keeps cycles times raw within int range; for example, a raw count of 12 caps cycles
            // at 178956970.
            maximumCycles = Math.min(maximumCycles, Integer.MAX_VALUE / raw);
            definitionOutputs.put(prototype, new TagOutputRecipe.ChancedOutput(
                    Ingredient.EMPTY, output.min(), output.max(), output.chance()));
        }

        definitionFluid = pbDefinition && !uselessByproducts
                ? BeeFluidOutputResolver.resolveFluidOutput(species, level).copy() : FluidStack.EMPTY;
        if (!definitionFluid.isEmpty())
            maximumCycles = Math.min(maximumCycles, Integer.MAX_VALUE / definitionFluid.getAmount());
        if (definition.dynamic()) {
            // Each DNA drop counts as at least one stack per round, so dynamic definitions also
            // bound cycles by rounds times DNA stacks.
            long dnaStacks = Math.max(1, BeeProductivityGene.adjustStackCount(1, productivity));
            maximumCycles = Math.min(maximumCycles,
                    Integer.MAX_VALUE / Math.multiplyExact(upgradeMultiplier, dnaStacks));
        }
    }

    long maximumCycles(long demand) { return maximumCycles(demand, null); }

    long maximumCycles(long demand, ApiaryConversionProcessor.ConversionPlan additionalUpgrade) {
        long limit = Math.min(Math.max(0L, demand), maximumCycles);
        // The search is skipped when output is frozen, when the limit is zero, or when the full
        // limit already fits.
        if (frozen || limit == 0L || fits(limit, additionalUpgrade)) return limit;
        long low = 0L, high = limit;
        while (low < high) {
            // Takes the upper midpoint so that low = candidate always makes progress; for example,
            // low 0 and high 1 tests 1. The result is the largest count for which fits holds.
            long candidate = (low + high + 1L) >>> 1;
            if (fits(candidate, additionalUpgrade)) low = candidate;
            else high = candidate - 1L;
        }
        return low;
    }

    private boolean fits(long cycles, ApiaryConversionProcessor.ConversionPlan additionalUpgrade) {
        // A conversion plan that occupies a cycle removes one roll; for example, 10 cycles give 9
        // rolls, and 0 cycles stay at 0.
        long rolls = Math.max(0L, cycles - (additionalUpgrade != null && additionalUpgrade.occupiesCycle() ? 1 : 0));
        List<ItemStack> items = new ArrayList<>(maximumBasePods.size());
        for (ItemStack pod : maximumBasePods)
            items.add(pod.copyWithCount(Math.toIntExact(Math.multiplyExact((long) pod.getCount(), rolls))));
        List<ItemStack> dna = possibleDna.stream()
                .map(pod -> pod.copyWithCount(Math.toIntExact(rolls))).toList();
        // When the conversion upgrade would change the DNA, the DNA is added to the items and
        // checked with them. Otherwise the plan checks the possible DNA through fitsAlternatives.
        if (conversion != null && !sameItems(dna, conversion.maximum(dna))) {
            items.addAll(dna);
            return prepare(withFlower(upgrade(items, true), additionalUpgrade), rolls) != null;
        }
        ApiaryLocalOutputPlan plan = prepare(withFlower(upgrade(items, true), additionalUpgrade), rolls);
        return plan != null && plan.fitsAlternatives(possibleDna, rolls);
    }

    ApiaryRoutedOutput sample(long cycles, long elapsedTicks, long baseRounds) {
        return sample(cycles, elapsedTicks, baseRounds, List.of());
    }

    ApiaryRoutedOutput sample(long cycles, long elapsedTicks, long baseRounds,
            List<ItemStack> additionalBasePods) {
        BeeProduceProcessor.Generated generated = tile.getProduceProcessor().prepareResourceBatch(
                slot, Math.toIntExact(cycles), species, definitionOutputs, upgrades,
                elapsedTicks, conversion, dnaSnapshot, baseRounds, pbDefinition);
        // Extra base pods are appended to the generated items, while the fluid and its amount are
        // kept as generated.
        if (additionalBasePods.isEmpty())
            return new ApiaryRoutedOutput(tile, generated, upgrades);
        List<ItemStack> itemPods = new ArrayList<>(generated.items());
        itemPods.addAll(additionalBasePods);
        return new ApiaryRoutedOutput(tile,
                new BeeProduceProcessor.Generated(itemPods, generated.fluid(), generated.fluidAmount()),
                upgrades);
    }

    private List<ItemStack> upgrade(List<ItemStack> items, boolean worstCase) {
        return ApiaryOutputUpgrades.apply(items, uselessByproducts, spawnsCombBlocks,
                conversion, worstCase);
    }

    private static List<ItemStack> withFlower(List<ItemStack> items,
            ApiaryConversionProcessor.ConversionPlan additionalUpgrade) {
        if (additionalUpgrade == null) return items;
        List<ItemStack> combined = new ArrayList<>(items);
        combined.addAll(additionalUpgrade.maximumOutput());
        return combined;
    }

    private static boolean sameItems(List<ItemStack> left, List<ItemStack> right) {
        return left.size() == right.size() && left.stream().allMatch(item ->
                right.stream().anyMatch(candidate -> ItemStack.matches(item, candidate)));
    }

    private ApiaryLocalOutputPlan prepare(List<ItemStack> items, long rounds) {
        // The fluid scales with rounds; Math.toIntExact throws beyond int range, and rounds up to
        // maximumCycles stay inside it because the constructor divided by the fluid amount.
        FluidStack fluidOutput = definitionFluid.isEmpty() ? FluidStack.EMPTY
                : definitionFluid.copyWithAmount(Math.toIntExact(
                        Math.multiplyExact((long) definitionFluid.getAmount(), rounds)));
        return ApiaryLocalOutputPlan.prepare(tile.getOutputSlots(), tile.getFluidTank(), items, fluidOutput);
    }
}
