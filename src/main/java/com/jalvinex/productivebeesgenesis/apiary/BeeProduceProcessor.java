package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.logistics.LocalOutputTransfer;
import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;
import com.jalvinex.productivebeesgenesis.util.MultiFlowerBeeAdapter;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the apiary's paid bee cycles into produce and routes it out. Each tick it settles the
 * ledger ({@link ApiaryProductionState}): it detaches cycles of bees that left, resumes an
 * interrupted local production, flushes frozen output, and runs one group of paid cycles (slots
 * holding the same bee type) through flower conversion and generation. Produce goes to AE, to
 * neighbouring centrifuges or containers when those routes are on, then to the output slots and
 * tank; what does not fit waits in the {@link ApiaryOutputBuffer}, then in the ledger.
 */
final class BeeProduceProcessor {
    private static final Map<ResourceLocation, Map<ItemStack, TagOutputRecipe.ChancedOutput>> PRODUCE = new ConcurrentHashMap<>();
    private static volatile long produceVersion = Long.MIN_VALUE;
    private static final OrderedSlotIndex SINGLE = OrderedSlotIndex.of(new int[] {0}, 1);

    /** One batch of generated produce: bulk item stacks and a fluid with its long amount. */
    record Generated(List<ItemStack> items, FluidStack fluid, long fluidAmount) {
        static final Generated EMPTY = new Generated(List.of(), FluidStack.EMPTY, 0L);
    }

    final ApiaryProductionState production;
    final ApiaryOutputEvidenceCache outputEvidence = new ApiaryOutputEvidenceCache();
    private final TileEntityMekApiary tile;
    private final ApiaryOutputBuffer buffer = new ApiaryOutputBuffer();
    private final BeeProductionGenerator generator;
    private final ApiaryConversionProcessor conversion;
    private final ApiaryFrozenItemBatch frozenBatch = new ApiaryFrozenItemBatch();
    private final int[] group;
    /** A saved buffer compound that did not read back; kept verbatim until retried. */
    @Nullable
    private Tag invalidRoot;

    BeeProduceProcessor(TileEntityMekApiary tile) {
        this.tile = tile;
        this.production = new ApiaryProductionState(tile.getBeeSlotCount(), tile::markForSave);
        this.generator = new BeeProductionGenerator(tile, new MultiFlowerProductionCache());
        this.conversion = new ApiaryConversionProcessor(tile);
        this.group = new int[Math.max(tile.getBeeSlotCount(), ApiaryRetainedCycles.MAX_GROUPS)];
    }

    /**
     * Adds finished cycles a normal bee was paid for and captures that bee with them. The caller
     * has checked {@code production.canAdvance(slot, bee)}.
     */
    void recordPaidCycles(int slot, BeeSlot bee, int cycles) {
        if (cycles <= 0) {
            return;
        }
        if (bee.isEmpty() || !production.canAdvance(slot, bee)) {
            throw new IllegalStateException("Paid cycles for a suspended or replaced bee");
        }
        production.counts[slot] = Math.addExact(production.counts[slot], cycles);
        production.capture(slot, bee);
        tile.markForSave();
    }

    /** Once per server tick, after the bee slots have worked. */
    void tick(ApiaryBatchUpgradeSnapshot upgrades) {
        if (!(tile.getLevel() instanceof ServerLevel level)) {
            return;
        }
        try {
            drainBuffer(upgrades);
            if (invalidRoot != null || production.hasInvalidData()) {
                return;
            }
            BeeSlot[] residents = tile.getBeeSlots();
            production.detachReplaced(residents);
            production.recoverLocal(residents, level.registryAccess());
            for (int slot = 0; slot < residents.length; slot++) {
                production.releaseEmptyBee(slot);
            }
            flushFrozen(upgrades);
            if (!production.hasFrozen() && !production.active()) {
                runGroup(level, upgrades);
            }
        } catch (RuntimeException | LinkageError error) {
            // Output stays where it is (ledger, buffer or custody) and is tried again next tick.
            LogThrottle.errorWithCooldown("apiary_output_route", 60_000L,
                    "Apiary output routing failed at {}; output kept; similar failures combined", tile.getBlockPos(), error);
        }
    }

    /**
     * Sends the frozen output on: the items by the enabled routes, then into the output slots, the
     * rest into the buffer; the fluid into AE or the tank. Whatever cannot leave stays frozen.
     */
    void flushFrozen(ApiaryBatchUpgradeSnapshot upgrades) {
        if (production.frozenOutputBlocked() || !production.hasFrozen()) {
            return;
        }
        OutputCustody custody = OutputCustody.of(tile);
        List<ItemStack> items = production.items();
        if (!items.isEmpty()) {
            frozenBatch.prepare(items, false);
            try {
                for (int index = 0; index < items.size(); index++) {
                    ItemStack stack = items.get(index);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    if (upgrades.directAeOutputEnabled() && !custody.externalOutputBlocked()) {
                        frozenBatch.push(index, tile);
                    }
                    if (!stack.isEmpty() && upgrades.centrifugeDirectTransferEnabled()
                            && !frozenBatch.pushToCentrifuges(index, tile)) {
                        tile.directTransferProducedToCentrifuges(stack.copyWithCount(1), stack.getCount(), receipt(stack));
                    }
                    routeLocal(stack, upgrades, custody);
                    if (!stack.isEmpty()) {
                        stack.shrink(buffer.accept(stack));
                    }
                }
            } finally {
                frozenBatch.clear();
                production.itemsChanged();
            }
        }
        if (production.fluidAmount() > 0L) {
            tile.fluidOutput().flush(production.fluid(), production.fluidAmount(), upgrades.directAeOutputEnabled(),
                    production::debitFluid);
        }
    }

    /**
     * Generates a resource bee's mixed produce for {@code cycles} cycles of one slot (no ledger):
     * {@code rolls} sampled rolls stand for the recipe outputs' events, and {@code dna} with
     * {@code seed} decides its gene samples.
     */
    Generated prepareResourceBatch(BeeSlot slot, int cycles, ResourceLocation species,
            Map<ItemStack, TagOutputRecipe.ChancedOutput> outputs, ApiaryBatchUpgradeSnapshot upgrades, long rolls,
            @Nullable EssenceConversionUpgradeHelper.BatchPlan outputConversion, GeneSampler.Snapshot dna, long seed,
            boolean pbDefinition) {
        return generator.prepare(new BeeSlot[] {slot}, new int[] {cycles}, SINGLE, species, outputs,
                tile.getFeederSlotManager(), tile.getBlockPos(), tile.getLevel(), upgrades,
                MultiFlowerBeeAdapter.isMultiFlowerBee(species), pbDefinition, rolls, outputConversion, dna, seed,
                false, true);
    }

    // ==================== Paid groups ====================

    /** Starts the first group of paid cycles that can run: live slots first, then retained cycles. */
    private void runGroup(ServerLevel level, ApiaryBatchUpgradeSnapshot upgrades) {
        int size = collectGroup(false);
        boolean retained = false;
        if (size == 0 && production.retained() != null) {
            size = collectGroup(true);
            retained = true;
        }
        if (size == 0) {
            return;
        }
        OrderedSlotIndex slots = OrderedSlotIndex.of(group, size);
        production.begin(slots, retained);
        BeeSlot[] bees = retained ? production.retained().bees : production.bees;
        ResourceLocation bee = bees[group[0]].getBeeType();
        try {
            if (bee == null) {
                throw new IllegalStateException("Paid bee has no bee type");
            }
            if ("conversion".equals(production.phase()) && convert(level, bee, retained)) {
                return;
            }
            generate(level, bee, retained, slots, upgrades);
        } catch (RuntimeException | LinkageError error) {
            production.fail(error);
            LogThrottle.errorWithCooldown("apiary_generation", 60_000L,
                    "Apiary production failed at {} for bee {}; paid cycles kept; similar failures combined",
                    tile.getBlockPos(), bee, error);
        }
    }

    /**
     * Fills {@link #group} with the slots of the first runnable paid bee and every other slot whose
     * paid bee has the same type and the same conversion and myriad state; returns their number.
     */
    private int collectGroup(boolean retained) {
        int[] counts = retained ? production.retained().counts : production.counts;
        BeeSlot[] bees = retained ? production.retained().bees : production.bees;
        int size = 0;
        ResourceLocation type = null;
        for (int slot = 0; slot < counts.length; slot++) {
            if (counts[slot] <= 0 || bees[slot] == null || bees[slot].isEmpty()
                    || production.groupSuspended(slot, retained) || !retained && production.slotSuspended(slot)) {
                continue;
            }
            if (size == 0) {
                type = bees[slot].getBeeType();
            } else if (!Objects.equals(type, bees[slot].getBeeType())
                    || production.conversionCompleted(slot, retained) != production.conversionCompleted(group[0], retained)
                    || production.myriadCompleted(slot, retained) != production.myriadCompleted(group[0], retained)) {
                continue;
            }
            group[size++] = slot;
        }
        return size;
    }

    /**
     * The conversion phase: converts one flower for the group's first slot. Returns true when its
     * result was frozen (the group then generates on a later tick), false to generate now.
     */
    private boolean convert(ServerLevel level, ResourceLocation bee, boolean retained) {
        int first = group[0];
        int source = retained ? production.retained().sourceSlot(first) : first;
        ApiaryConversionProcessor.ConversionPlan plan = conversion.prepareResource(bee, level, source, level.getGameTime());
        if (plan == null) {
            production.converted();
            return false;
        }
        plan.sample(level);
        plan.commit();
        production.converted();
        List<ItemStack> output = plan.output();
        if (output.isEmpty() && !plan.occupiesCycle()) {
            return false;
        }
        int[] owner = retained ? production.retained().counts : production.counts;
        int[] settled = new int[owner.length];
        settled[first] = plan.occupiesCycle() ? 1 : 0;
        production.freeze(new Generated(output, FluidStack.EMPTY, 0L), settled);
        return true;
    }

    /** The generation phase: produce for the group's paid cycles, frozen with the cycles it settles. */
    private void generate(ServerLevel level, ResourceLocation bee, boolean retained, OrderedSlotIndex slots,
            ApiaryBatchUpgradeSnapshot upgrades) {
        BeeSlot[] bees = retained ? production.retained().bees : production.bees;
        int[] counts = retained ? production.retained().counts : production.counts;
        boolean allowMyriad = !production.activeMyriadCompleted();
        EssenceConversionUpgradeHelper.BatchPlan outputConversion =
                upgrades.essenceConversion() ? EssenceConversionUpgradeHelper.plan(level) : null;
        Generated generated = generator.prepare(bees, counts, slots, bee, produceOf(bee, level),
                tile.getFeederSlotManager(), tile.getBlockPos(), level, upgrades,
                MultiFlowerBeeAdapter.isMultiFlowerBee(bee), true, -1L, outputConversion, null,
                level.getRandom().nextLong(), true, allowMyriad);
        // EMPTY comes back before any count was recorded when nothing could be made: every cycle
        // is settled then.
        int[] settled = generated == Generated.EMPTY ? null : generator.generatedPaidCounts();
        production.freeze(generated, settled, allowMyriad && PBConstants.MYRIADCREATIONS_TYPE.equals(bee));
    }

    /** The bee's advanced beehive produce, cached until the recipes reload. */
    private static Map<ItemStack, TagOutputRecipe.ChancedOutput> produceOf(ResourceLocation bee, Level level) {
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (produceVersion != version) {
            PRODUCE.clear();
            produceVersion = version;
        }
        return PRODUCE.computeIfAbsent(bee, key -> {
            for (RecipeHolder<AdvancedBeehiveRecipe> holder : level.getRecipeManager()
                    .getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
                if (key.equals(holder.value().ingredient.get().getBeeType())) {
                    return Collections.unmodifiableMap(holder.value().getRecipeOutputs());
                }
            }
            return Map.of();
        });
    }

    // ==================== Routing ====================

    /** Sends buffered produce on, oldest first. */
    private void drainBuffer(ApiaryBatchUpgradeSnapshot upgrades) {
        if (buffer.stacks().isEmpty()) {
            return;
        }
        OutputCustody custody = OutputCustody.of(tile);
        try {
            for (ItemStack stack : buffer.stacks()) {
                if (upgrades.directAeOutputEnabled() && !custody.externalOutputBlocked()) {
                    long accepted = tile.pushGeneratedItemToAe(stack, stack.getCount());
                    if (accepted < 0L || accepted > stack.getCount()) {
                        throw new IllegalStateException("Invalid buffered item receipt");
                    }
                    stack.shrink((int) accepted);
                }
                if (!stack.isEmpty() && upgrades.centrifugeDirectTransferEnabled()) {
                    tile.directTransferProducedToCentrifuges(stack.copyWithCount(1), stack.getCount(), receipt(stack));
                }
                routeLocal(stack, upgrades, custody);
            }
        } finally {
            buffer.removeEmpty();
            tile.markForSave();
        }
    }

    /** Neighbouring containers (when on), then the output slots. */
    private void routeLocal(ItemStack stack, ApiaryBatchUpgradeSnapshot upgrades, OutputCustody custody) {
        if (!stack.isEmpty() && upgrades.directContainerOutputEnabled()) {
            tile.directTransferProducedToContainers(stack.copyWithCount(1), stack.getCount(), receipt(stack));
        }
        if (!stack.isEmpty() && !custody.localOutputBlocked()) {
            stack.shrink(LocalOutputTransfer.insert(tile.getOutputSlots(), stack, custody));
        }
    }

    /** Debits the stack by each accepted part; a receipt beyond what it holds throws. */
    private static LongConsumer receipt(ItemStack stack) {
        return accepted -> {
            if (accepted < 0L || accepted > stack.getCount()) {
                throw new IllegalStateException("Invalid produce receipt");
            }
            stack.shrink((int) accepted);
        };
    }

    // ==================== Saving and diagnostics ====================

    void save(CompoundTag tileTag, HolderLookup.Provider provider) {
        if (invalidRoot != null) {
            tileTag.put(ApiaryOutputBuffer.nbtKey(), invalidRoot.copy());
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putInt("version", 1);
        root.put("production", production.save(provider));
        root.put("stacks", buffer.save(provider));
        tileTag.put(ApiaryOutputBuffer.nbtKey(), root);
    }

    void load(CompoundTag tileTag, HolderLookup.Provider provider) {
        invalidRoot = null;
        outputEvidence.clear();
        Tag raw = tileTag.get(ApiaryOutputBuffer.nbtKey());
        if (raw == null) {
            buffer.clear();
            production.load(provider, new CompoundTag());
            return;
        }
        if (!(raw instanceof CompoundTag root) || !Set.of("version", "production", "stacks").containsAll(root.getAllKeys())
                || !root.contains("version", Tag.TAG_INT) || root.getInt("version") != 1
                || root.contains("production") && !root.contains("production", Tag.TAG_COMPOUND)) {
            // The ledger is blocked through an unreadable tag; the original is saved back as is.
            invalidRoot = raw.copy();
            buffer.clear();
            CompoundTag blocked = new CompoundTag();
            blocked.put("unreadable_output_buffer", raw.copy());
            production.load(provider, blocked);
            return;
        }
        production.load(provider, root.getCompound("production"));
        buffer.load(root.get("stacks"), provider);
    }

    /** Reads kept unreadable data again (/pbgoutput retry). */
    void retryOutputData(HolderLookup.Provider provider) {
        if (invalidRoot != null) {
            CompoundTag tag = new CompoundTag();
            tag.put(ApiaryOutputBuffer.nbtKey(), invalidRoot);
            load(tag, provider);
        } else {
            production.retryInvalid(provider);
            buffer.retry(provider);
        }
        tile.markForSave();
    }

    int bufferGroups() {
        return buffer.groups();
    }

    int bufferLimit() {
        return ApiaryOutputBuffer.LIMIT;
    }

    boolean hasInvalidBuffer() {
        return invalidRoot != null || buffer.invalid();
    }

    /** Frozen fluid that has not reached AE or the tank yet. */
    long pendingFluidAmount() {
        return production.fluidAmount();
    }

    /** Forgets the ledger and buffer once the machine's contents went into its dropped item. */
    void clearForDrop() {
        invalidRoot = null;
        buffer.clear();
        outputEvidence.clear();
        production.load(tile.getLevel() == null ? null : tile.getLevel().registryAccess(), new CompoundTag());
        tile.markForSave();
    }
}
