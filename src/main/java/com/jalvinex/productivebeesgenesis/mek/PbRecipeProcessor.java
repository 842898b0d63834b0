package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.common.capabilities.energy.MachineEnergyContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * Runs PB centrifuge recipes on the lanes of a Mekanism centrifuge machine, next to the machine's
 * own (smelting) recipes and the resource centrifuging of {@link MekResourceCentrifuge}.
 *
 * <p>Work is paid tick by tick from the machine's energy. A lane's paid progress belongs to a
 * {@link PbRecipeProcessorStateHelper.PaidWork} whose recipe is frozen, so a recipe reload never
 * changes what paid work yields. When the input leaves mid-cycle, the progress is parked in a
 * {@link PbPausedWorkBuffer} and resumes when the same item comes back. Finished outputs become
 * the lane's committed pending output in its {@link PbRecipeCompleter} and are placed from there
 * (grouped into one ME handoff across lanes by {@link PbFactoryOutputBatch} when direct output is
 * on). Failures are reported per lane and stage and stop only that lane.
 */
public final class PbRecipeProcessor {
    static final String PENDING_KEY = "productivebeesgenesis_pb_committed_pending";
    static final String PROGRESS_KEY = "productivebeesgenesis_pb_progress";
    static final String PAID_WORK_KEY = "productivebeesgenesis_pb_paid_work";
    private static final Set<String> STATE_KEYS = Set.of(PENDING_KEY, PROGRESS_KEY, PAID_WORK_KEY);

    private final PbRecipeContext context;
    private final String label;
    private final int lanes;
    private final PbRecipeCompleter[] completers;
    private final PbRecipeFinder finder;
    private final SmeltingWorkState smelting;
    private final PbPaidWorkCache paidWork;
    private final PbPausedWorkBuffer pausedWork;
    private final PbFactoryOutputBatch outputBatch;
    private final PbRecipeProcessorStateHelper.PaidWork[] works;
    private final int[] progress;
    private final int[] processingTime;
    /** Lanes whose saved reservation is a legacy input without work; only set during a load. */
    private final boolean[] legacyReserved;
    private final List<Map<String, String>> failures = new ArrayList<>();
    private int tickMultiplier = 1;
    /** Saved PB state that did not decode; kept verbatim, it blocks every lane. */
    private CompoundTag invalidState;

    public PbRecipeProcessor(PbRecipeContext context, String label) {
        this.context = context;
        this.label = label;
        this.lanes = context.processes();
        this.completers = new PbRecipeCompleter[lanes];
        for (int lane = 0; lane < lanes; lane++) {
            completers[lane] = new PbRecipeCompleter(context, this, lane);
            failures.add(new LinkedHashMap<>());
        }
        this.finder = new PbRecipeFinder(context, lanes);
        this.smelting = new SmeltingWorkState(context, this, lanes);
        this.paidWork = new PbPaidWorkCache(lanes);
        this.pausedWork = new PbPausedWorkBuffer(lanes);
        this.outputBatch = new PbFactoryOutputBatch(context, completers);
        this.works = new PbRecipeProcessorStateHelper.PaidWork[lanes];
        this.progress = new int[lanes];
        this.processingTime = new int[lanes];
        this.legacyReserved = new boolean[lanes];
    }

    // ==================== Lane failure reporting ====================

    /** Records a failure of one stage of a lane; it is logged at most once a minute per stage. */
    public void reportLaneFailure(int lane, String stage, Throwable failure) {
        if (lane >= 0 && lane < lanes) {
            failures.get(lane).put(stage, failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
        LogThrottle.errorWithCooldown("pb_lane_failure:" + label + ":" + stage, 60000L,
                "{} 车道 {} 的 {} 失败，原输入与已付产物保留", label, lane, stage, failure);
    }

    /** Clears a failure recorded for the same lane and stage. */
    public void markLaneRecovery(int lane, String stage) {
        if (lane >= 0 && lane < lanes) {
            failures.get(lane).remove(stage);
        }
    }

    /**
     * Ends an attempt on a lane. A lane left with nothing unsettled has every recorded failure
     * cleared.
     */
    void finishLaneAttempt(int lane) {
        if (lane < 0 || lane >= lanes || failures.get(lane).isEmpty()) {
            return;
        }
        PbRecipeCompleter completer = completers[lane];
        if (invalidState == null && !smelting.blocked(lane) && !completer.invalidPending()
                && !completer.paymentPending() && completer.getPendingInputShrink() == 0
                && !completer.hasPendingOutputs()) {
            failures.get(lane).clear();
        }
    }

    // ==================== Queries ====================

    SmeltingWorkState smeltingWork() {
        return smelting;
    }

    PbFactoryOutputBatch outputBatch() {
        return outputBatch;
    }

    public boolean acceptsResourceInput(ItemStack stack) {
        return MekResourceCentrifuge.accepts(context, stack);
    }

    /** True when the stack has a PB centrifuge recipe. */
    public boolean hasPbRecipe(ItemStack stack) {
        return finder.findPbRecipe(stack) != null;
    }

    public boolean hasResourceWork(int lane) {
        return MekResourceCentrifuge.hasWork(context, lane);
    }

    /** Paid progress of the lane (PB or resource work). */
    public int progress(int lane) {
        return progress[lane];
    }

    /** Ticks the lane's current work needs; 0 when idle. */
    public int processingTime(int lane) {
        return processingTime[lane];
    }

    public int lanes() {
        return lanes;
    }

    /** Sets a lane's progress as synced to the client screen. */
    public void setSyncedProgress(int lane, int value) {
        progress[lane] = value;
    }

    /** Sets a lane's work length as synced to the client screen. */
    public void setSyncedProcessingTime(int lane, int value) {
        processingTime[lane] = value;
    }

    /** True while saved data, an uncertain payment or unsettled smelting work needs an operator. */
    public boolean hasUnresolvedWork() {
        if (invalidState != null || smelting.hasUnresolved()) {
            return true;
        }
        for (PbRecipeCompleter completer : completers) {
            if (completer.invalidPending() || completer.paymentPending()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The machine's smelting recipe may run on a lane only when the lane owes no PB output and
     * has no resource work, and after earlier smelting debts of the lane are settled.
     */
    public boolean canProcessSmeltingLane(int lane) {
        PbRecipeCompleter completer = completers[lane];
        if (invalidState != null || completer.invalidPending() || completer.paymentPending()
                || completer.hasPendingOutputs() || completer.getPendingInputShrink() != 0 || hasResourceWork(lane)) {
            return false;
        }
        return smelting.retryEnergy() && smelting.retryCompletion(lane);
    }

    /** Builds the audited smelting recipe of a lane. */
    public CachedRecipe<ItemStackToItemStackRecipe> smeltingRecipe(ItemStackToItemStackRecipe recipe, int lane,
                                                                  BooleanSupplier recheck,
                                                                  IInputHandler<ItemStack> input,
                                                                  IOutputHandler<ItemStack> output,
                                                                  IntConsumer progressSink) {
        return new CentrifugeSmeltingCachedRecipe(recipe, recheck, input, output, this, context, lane, progressSink);
    }

    // ==================== Ticking ====================

    public void setTickMultiplier(int multiplier) {
        this.tickMultiplier = Math.max(1, multiplier);
    }

    /** Parks paid progress whose input has left its lane. */
    public void reconcileInputWork() {
        for (int lane = 0; lane < lanes; lane++) {
            PbRecipeProcessorStateHelper.PaidWork work = works[lane];
            if (work == null && progress[lane] == 0) {
                continue;
            }
            ItemStack input = context.inputSlot(lane).getStack();
            if (work == null || !ItemStack.isSameItemSameComponents(input, work.input)) {
                pauseLane(lane);
            }
        }
    }

    /**
     * Runs one machine tick over all lanes; returns whether any lane worked. Each lane's failure
     * is caught and reported, so one lane never stops the others.
     */
    public boolean processLanes() {
        Level level = context.level();
        if (level == null || level.isClientSide() || invalidState != null) {
            return false;
        }
        HolderLookup.Provider lookup = level.registryAccess();
        smelting.retryInvalidOnFirstTick(lookup);
        boolean active = false;
        try {
            outputBatch.begin();
        } catch (RuntimeException | LinkageError failure) {
            reportLaneFailure(0, "批次收尾", failure);
            return false;
        }
        outputBatch.beginPreparation();
        try {
            for (int lane = 0; lane < lanes; lane++) {
                try {
                    active |= processLane(level, lookup, lane);
                } catch (RuntimeException | LinkageError failure) {
                    reportLaneFailure(lane, "processing", failure);
                }
            }
        } finally {
            outputBatch.endPreparation();
            try {
                outputBatch.finish(true);
            } catch (RuntimeException | LinkageError failure) {
                outputBatch.abandon();
                reportLaneFailure(0, "批次收尾", failure);
            }
        }
        return active;
    }

    private boolean processLane(Level level, HolderLookup.Provider lookup, int lane) {
        PbRecipeCompleter completer = completers[lane];
        if (completer.invalidPending() || completer.paymentPending()) {
            return false;
        }
        // Output still owed from earlier work is placed before anything new starts.
        if (completer.getPendingInputShrink() != 0 || completer.hasPendingOutputs()) {
            if (!PbRecipeFlushHelper.flushCompleted(completer, lane)) {
                return false;
            }
            completer.clearPendingOutputs();
            finishLaneAttempt(lane);
        }
        if (smelting.blocked(lane)) {
            smelting.retryEnergy();
            smelting.retryCompletion(lane);
            return false;
        }
        ItemStack input = context.inputSlot(lane).getStack();
        if (input.isEmpty()) {
            pauseLane(lane);
            return false;
        }
        if (hasResourceWork(lane) || acceptsResourceInput(input)) {
            pauseLane(lane);
            long budget = context.energyContainer().getEnergy();
            ResourceCentrifugeProcessor.Result result = MekResourceCentrifuge.tick(context, lane, tickMultiplier,
                    budget, (value, capacity, working) -> {
                        progress[lane] = value;
                        processingTime[lane] = capacity;
                        context.setPbActiveState(working, lane);
                    }, completer, finder);
            if (result != ResourceCentrifugeProcessor.Result.UNMANAGED) {
                return result == ResourceCentrifugeProcessor.Result.WORKING;
            }
        }
        if (context.containsSmeltingInput(input) || context.hasUnresolvedInput() || !context.canFunction()) {
            // Smelting inputs belong to the machine's own recipe; an idle machine keeps its paid
            // progress where it is.
            return false;
        }
        RecipeHolder<CentrifugeRecipe> recipe = finder.findPbRecipe(input);
        if (!selectWork(lookup, lane, input, recipe)) {
            context.setPbActiveState(false, lane);
            return false;
        }
        PbRecipeProcessorStateHelper.PaidWork work = works[lane];
        CentrifugeRecipe frozen = work.recipe.value();
        int time = Math.max(1, context.getTicksForBase(work.baseTicks));
        processingTime[lane] = time;
        if (PbRecipeFlusher.outputBlocked(context, lane)) {
            return false;
        }
        int inputs = new PbCentrifugeOutputPlan(completer, frozen, lane).maximumInputs(input.getCount());
        int parallel = Math.min(inputs, CentrifugeFactoryCommonLogic.parallelOperations(context.operationsPerTick(),
                context.productivityParallelModifier(), ModConfig.SERVER.mekCentrifugeMaxOpsPerTick.get()));
        if (parallel <= 0) {
            context.setPbActiveState(false, lane);
            return false;
        }
        MachineEnergyContainer<?> energy = context.energyContainer();
        long energyPerTick = MekExtrasUpgradeSemantics.energyPerTick(context.hasCreativeUpgrade(),
                energy.getEnergyPerTick());
        PbVirtualTickPlan plan = PbVirtualTickPlan.create(progress[lane], tickMultiplier, time, parallel, inputs,
                energyPerTick, energy.getEnergy());
        if (plan.executedTicks() == 0) {
            context.setPbActiveState(false, lane);
            return false;
        }
        PbRecipeCompleter batch = null;
        if (plan.completedOperations() > 0) {
            batch = completer.prepare(frozen, plan.completedOperations(), level.random.nextLong(), false);
            if (!batch.fitsPrepared(lane, plan.completedOperations())) {
                context.setPbActiveState(false, lane);
                return false;
            }
        }
        if (!pay(completer, lane, plan.energyUsed())) {
            return false;
        }
        progress[lane] = plan.remainingProgress();
        context.setPbActiveState(true, lane);
        context.productivebeesgenesis$markForSave();
        if (batch != null) {
            completer.acceptPrepared(batch, input, plan.completedOperations());
            settle(completer, lane);
        }
        markLaneRecovery(lane, "processing");
        return true;
    }

    /**
     * Makes the lane's reserved work match its input. Paid progress keeps its work (and frozen
     * recipe) while the same item stays; otherwise the progress is parked and work for the input
     * is resumed from the paused buffer or newly reserved.
     */
    private boolean selectWork(HolderLookup.Provider lookup, int lane, ItemStack input,
                               RecipeHolder<CentrifugeRecipe> recipe) {
        PbRecipeProcessorStateHelper.PaidWork current = works[lane];
        if (current != null && !current.myriad() && progress[lane] > 0
                && ItemStack.isSameItemSameComponents(current.input, input)) {
            return true;
        }
        if (recipe == null) {
            pauseLane(lane);
            return false;
        }
        PbRecipeProcessorStateHelper.PaidWork candidate =
                paidWork.get(lane, input, recipe, context.baseTicksRequired(), lookup);
        if (current == candidate) {
            return true;
        }
        pauseLane(lane);
        PbPausedWorkBuffer.Entry resumed = pausedWork.take(lane, input);
        if (resumed != null && resumed.work != null && !resumed.work.myriad()) {
            works[lane] = resumed.work;
            progress[lane] = resumed.progress;
            return true;
        }
        if (resumed != null) {
            // Legacy or Myriad entries carry no PB recipe; the paid progress moves to the current
            // recipe's work.
            pausedWork.release(lane);
            progress[lane] = resumed.progress;
        }
        if (!pausedWork.reserve(lane, candidate, lookup)) {
            progress[lane] = 0;
            return false;
        }
        works[lane] = candidate;
        return true;
    }

    /** Parks paid progress of the lane (or frees its reservation) and leaves the lane idle. */
    private void pauseLane(int lane) {
        if (works[lane] == null && progress[lane] == 0) {
            return;
        }
        if (!pausedWork.park(lane, progress[lane], processingTime[lane])) {
            pausedWork.release(lane);
        }
        works[lane] = null;
        progress[lane] = 0;
        processingTime[lane] = 0;
        context.setPbActiveState(false, lane);
        context.productivebeesgenesis$markForSave();
    }

    /**
     * Takes the planned energy. A debit that throws or falls short is kept as an uncertain payment
     * on the lane, which then waits for an operator.
     */
    private boolean pay(PbRecipeCompleter completer, int lane, long cost) {
        if (cost <= 0L) {
            return true;
        }
        MachineEnergyContainer<?> energy = context.energyContainer();
        if (energy.extract(cost, Action.SIMULATE, AutomationType.INTERNAL) != cost) {
            return false;
        }
        long paid;
        try {
            paid = energy.extract(cost, Action.EXECUTE, AutomationType.INTERNAL);
        } catch (RuntimeException | LinkageError failure) {
            completer.retainPaymentFailure(cost, failure);
            reportLaneFailure(lane, "payment", failure);
            return false;
        }
        if (paid != cost) {
            IllegalStateException failure = new IllegalStateException("Centrifuge payment fell short: " + paid + "/" + cost);
            completer.retainPaymentFailure(cost - paid, failure);
            reportLaneFailure(lane, "payment", failure);
            return false;
        }
        return true;
    }

    /** Debits the paid input, then hands the outputs to the grouped ME output or places them. */
    private void settle(PbRecipeCompleter completer, int lane) {
        if (completer.commitCompletedInput(lane) && outputBatch.canDefer(completer, lane)
                && outputBatch.defer(completer, lane)) {
            return;
        }
        if (PbRecipeFlushHelper.flushCompleted(completer, lane)) {
            completer.clearPendingOutputs();
            finishLaneAttempt(lane);
        }
    }

    // ==================== Operator actions ====================

    public void confirmPaymentSettled(UUID request) {
        for (int lane = 0; lane < lanes; lane++) {
            if (completers[lane].confirmPaymentSettled(request)) {
                markLaneRecovery(lane, "payment");
                finishLaneAttempt(lane);
                return;
            }
        }
        throw new IllegalStateException("Stale or unknown centrifuge payment");
    }

    public void confirmSmeltingSettled(UUID request) {
        smelting.confirmSettled(request);
    }

    /**
     * Decodes kept invalid data again: the PB state first (or, when it decoded, each lane's kept
     * committed output), then the smelting work.
     */
    public void retrySmeltingData(HolderLookup.Provider lookup) {
        if (invalidState != null) {
            CompoundTag raw = invalidState;
            invalidState = null;
            loadPbState(raw, lookup);
            context.productivebeesgenesis$markForSave();
        } else {
            for (int lane = 0; lane < lanes; lane++) {
                if (completers[lane].invalidPending()) {
                    completers[lane].retryInvalid(lookup);
                    if (!completers[lane].invalidPending()) {
                        markLaneRecovery(lane, "output");
                        finishLaneAttempt(lane);
                    }
                }
            }
        }
        smelting.retryInvalidData(lookup);
    }

    /** True while any kept undecodable data (PB state, a lane's committed output, smelting work) holds lanes. */
    public boolean hasInvalidSmeltingData() {
        if (invalidState != null || smelting.hasInvalidData()) {
            return true;
        }
        for (PbRecipeCompleter completer : completers) {
            if (completer.invalidPending()) {
                return true;
            }
        }
        return false;
    }

    public Iterable<PaymentStatus> paymentStatus() {
        List<PaymentStatus> status = new ArrayList<>();
        for (int lane = 0; lane < lanes; lane++) {
            UUID request = completers[lane].paymentRequest();
            if (request != null) {
                status.add(new PaymentStatus(lane, request, completers[lane].paymentEnergy()));
            }
        }
        return status;
    }

    public Iterable<SmeltingStatus> smeltingStatus() {
        return smelting.status();
    }

    // ==================== Persistence ====================

    public void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        smelting.save(tag, lookup);
        if (invalidState != null) {
            for (String key : STATE_KEYS) {
                tag.remove(key);
                if (invalidState.contains(key)) {
                    tag.put(key, invalidState.get(key).copy());
                }
            }
            return;
        }
        ListTag pending = new ListTag();
        for (int lane = 0; lane < lanes; lane++) {
            CompoundTag saved = completers[lane].saveCommittedPending(lookup);
            if (saved != null) {
                saved = saved.copy();
                saved.putInt("lane", lane);
                pending.add(saved);
            }
        }
        tag.put(PENDING_KEY, pending);
        tag.putIntArray(PROGRESS_KEY, progress.clone());
        CompoundTag paid = new CompoundTag();
        paid.putInt("version", 2);
        ListTag entries = new ListTag();
        for (int lane = 0; lane < lanes; lane++) {
            if (works[lane] != null && progress[lane] > 0) {
                CompoundTag entry = works[lane].save(lookup);
                entry.putInt("process", lane);
                entry.putBoolean("resume_cycle", true);
                entries.add(entry);
            }
        }
        paid.put("entries", entries);
        paid.put("paused", pausedWork.save());
        tag.put(PAID_WORK_KEY, paid);
    }

    public void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        smelting.load(tag, lookup);
        invalidState = null;
        loadPbState(tag, lookup);
    }

    private void loadPbState(CompoundTag tag, HolderLookup.Provider lookup) {
        Arrays.fill(works, null);
        Arrays.fill(progress, 0);
        Arrays.fill(processingTime, 0);
        pausedWork.clear();
        paidWork.clear();
        outputBatch.cancelDeferredOutput();
        for (PbRecipeCompleter completer : completers) {
            completer.loadCommittedPending(null, lookup);
        }
        try {
            if (tag.contains(PROGRESS_KEY)) {
                int[] saved = tag.getIntArray(PROGRESS_KEY);
                if (!tag.contains(PROGRESS_KEY, Tag.TAG_INT_ARRAY) || saved.length > lanes) {
                    throw new IllegalArgumentException("Invalid centrifuge progress");
                }
                for (int lane = 0; lane < saved.length; lane++) {
                    if (saved[lane] < 0) {
                        throw new IllegalArgumentException("Invalid centrifuge progress");
                    }
                    progress[lane] = saved[lane];
                }
            }
            if (tag.get(PENDING_KEY) instanceof ListTag pending) {
                for (Tag element : pending) {
                    if (!(element instanceof CompoundTag entry) || !entry.contains("lane", Tag.TAG_INT)
                            || entry.getInt("lane") < 0 || entry.getInt("lane") >= lanes) {
                        throw new IllegalArgumentException("Invalid committed centrifuge lane");
                    }
                    CompoundTag copy = entry.copy();
                    copy.remove("lane");
                    completers[entry.getInt("lane")].loadCommittedPending(copy, lookup);
                }
            } else if (tag.contains(PENDING_KEY)) {
                throw new IllegalArgumentException("Invalid committed centrifuge output");
            }
            if (tag.contains(PAID_WORK_KEY)) {
                loadPaidWork(tag.get(PAID_WORK_KEY), lookup);
            }
            // Progress without paid work to resume cannot be finished.
            for (int lane = 0; lane < lanes; lane++) {
                if (progress[lane] > 0 && works[lane] == null && !legacyReserved[lane]) {
                    progress[lane] = 0;
                }
            }
        } catch (RuntimeException failure) {
            Arrays.fill(works, null);
            Arrays.fill(progress, 0);
            pausedWork.clear();
            for (PbRecipeCompleter completer : completers) {
                completer.loadCommittedPending(null, lookup);
            }
            invalidState = new CompoundTag();
            for (String key : STATE_KEYS) {
                if (tag.contains(key)) {
                    invalidState.put(key, tag.get(key).copy());
                }
            }
            reportLaneFailure(0, "PB 数据解码", failure);
        } finally {
            Arrays.fill(legacyReserved, false);
        }
    }

    private void loadPaidWork(Tag data, HolderLookup.Provider lookup) {
        if (!(data instanceof CompoundTag paid) || !paid.contains("version", Tag.TAG_INT)
                || paid.getInt("version") != 1 && paid.getInt("version") != 2
                || !(paid.get("entries") instanceof ListTag entries)
                || !entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid centrifuge paid work");
        }
        for (Tag element : entries) {
            CompoundTag entry = ((CompoundTag) element).copy();
            int lane = entry.getInt("process");
            if (!entry.contains("process", Tag.TAG_INT) || lane < 0 || lane >= lanes || works[lane] != null) {
                throw new IllegalArgumentException("Invalid centrifuge paid work lane");
            }
            entry.remove("process");
            entry.remove("resume_cycle");
            if (entry.getBoolean("legacy")) {
                ItemStack legacy = ItemStack.parse(lookup, entry.getCompound("input")).orElseThrow();
                pausedWork.restoreReservation(lane, null, legacy, lookup);
                legacyReserved[lane] = true;
                continue;
            }
            PbRecipeProcessorStateHelper.PaidWork work = PbRecipeProcessorStateHelper.PaidWork.load(entry, lookup);
            pausedWork.restoreReservation(lane, work, work.input, lookup);
            works[lane] = work;
        }
        if (paid.getInt("version") == 2) {
            pausedWork.load(paid.get("paused"), lookup);
        }
    }

    // ==================== Status types ====================

    /** Why a lane is held; smelting debts are read from {@link SmeltingWorkState#laneState}. */
    public enum LaneState {
        INPUT_UNCERTAIN,
        SHARED_PAYMENT_UNCERTAIN,
        SMELTING_PENDING,
        OUTPUT_UNCERTAIN,
        PAYMENT_UNCERTAIN
    }

    /** Unsettled smelting work; lane -1 is the debt shared by all lanes. */
    public record SmeltingStatus(int lane, UUID request, String phase, long energy, String failure) {
    }

    /** A payment or delivery of a lane whose outcome is unknown. */
    public record PaymentStatus(int lane, UUID request, long energy) {
    }
}
