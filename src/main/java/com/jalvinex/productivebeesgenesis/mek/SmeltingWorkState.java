/*
 * Records smelting work that was paid for but not finished: input still to be debited, output
 * still to be delivered, and a shared energy debit. It also records outcomes that could not be
 * determined, so the machine can finish them later or be told they are settled. retain,
 * retainUnknownProcess and retainEnergy record owed work, and retryCompletion and retryEnergy try
 * to finish it. confirmSettled clears an uncertain entry by its request id. save and load keep the
 * state in NBT under NBT_KEY, and any part that fails to decode is kept verbatim and saved back
 * unchanged until a retry decodes it. Every state change goes through notifyChanged, which
 * recomputes the cached lock flags and marks the context for saving.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.mixin.accessor.BasicEnergyContainerAccessor;
import com.jalvinex.productivebeesgenesis.mixin.accessor.BasicInventorySlotAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.capabilities.energy.MachineEnergyContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

final class SmeltingWorkState {
    /**
     * Root key for this state's data; save removes it when nothing is unresolved.
     */
    static final String NBT_KEY = "productivebeesgenesis_smelting_work";

    private final PbRecipeContext context;
    private final PbRecipeProcessor processor;
    /**
     * At most one pending Completion per lane; null means the lane has no recorded work.
     */
    private final Completion[] lanes;
    /**
     * Raw copy of a lane entry that failed to decode; while set, the lane stays locked and save
     * writes the copy back as it is.
     */
    private final Tag[] invalidLanes;
    /**
     * Whole saved container when its root failed validation; while set, it locks every lane, and
     * save writes only this copy.
     */
    private Tag invalid;
    /**
     * Raw energy section that failed to decode; it blocks shared energy the same way a pending
     * debit does.
     */
    private Tag invalidEnergy;
    /**
     * Set by load when any data stayed undecoded, so that the first tick retries decoding once.
     */
    private boolean retryInvalidOnTick;
    /**
     * Cached summaries of inputLocked and outputLocked over all lanes, recomputed by refreshLocks.
     */
    private boolean inputLocks;
    private boolean outputLocks;
    /**
     * Energy still owed to the shared debit; a value above zero blocks every lane.
     */
    private long energyPending;
    /**
     * Id of the shared energy debit, reused by later retainEnergy calls and only cleared by
     * clearEnergy.
     */
    private UUID energyRequest;
    private boolean energyUnknown;
    private String energyFailure = "";
    /**
     * Limits retryEnergy to one extraction attempt per game tick; MIN_VALUE lets the first attempt
     * run.
     */
    private long lastEnergyRetryTick = Long.MIN_VALUE;

    SmeltingWorkState(PbRecipeContext context, PbRecipeProcessor processor, int laneCount) {
        this.context = context;
        this.processor = processor;
        this.lanes = new Completion[laneCount];
        this.invalidLanes = new Tag[laneCount];
    }

    /**
     * True while the lane holds either a decoded completion or an undecodable raw entry.
     */
    boolean hasLane(int lane) {
        return lanes[lane] != null || invalidLanes[lane] != null;
    }

    /**
     * A lane cannot start new work while the shared energy debit is unresolved or the lane has its
     * own record.
     */
    boolean blocked(int lane) {
        return sharedEnergyBlocked() || hasLane(lane);
    }

    boolean hasInputLocks() {
        return inputLocks;
    }

    boolean hasOutputLocks() {
        return outputLocks;
    }

    /**
     * Input is locked while any input is still owed, or while the outcome is unknown in the input
     * or processing phase; an unknown output-phase outcome leaves input free.
     */
    boolean inputLocked(int lane) {
        Completion completion = lanes[lane];
        return invalid != null || invalidLanes[lane] != null || completion != null && (completion.inputPending > 0
            || completion.unknown && !"output".equals(completion.phase));
    }

    /**
     * Output is locked only by unknown outcomes outside the input phase, that is in the output or
     * processing phase.
     */
    boolean outputLocked(int lane) {
        Completion completion = lanes[lane];
        return invalid != null || invalidLanes[lane] != null || completion != null && completion.unknown
            && !"input".equals(completion.phase);
    }

    boolean hasUnresolved() {
        if (sharedEnergyBlocked()) return true;
        for (int lane = 0; lane < lanes.length; lane++) if (hasLane(lane)) return true;
        return false;
    }

    boolean sharedEnergyBlocked() {
        return invalid != null || invalidEnergy != null || energyPending > 0 || energyUnknown;
    }

    /**
     * Checks run in priority order: undecoded data first, then an unknown energy outcome, then
     * owed energy, and only then the lane's own record. A lane with no record and no shared
     * problem yields null.
     */
    PbRecipeProcessor.LaneState laneState(int lane) {
        if (invalid != null || invalidEnergy != null || invalidLanes[lane] != null)
            return PbRecipeProcessor.LaneState.INPUT_UNCERTAIN;
        if (energyUnknown) return PbRecipeProcessor.LaneState.SHARED_PAYMENT_UNCERTAIN;
        if (energyPending > 0) return PbRecipeProcessor.LaneState.SMELTING_PENDING;
        Completion completion = lanes[lane];
        if (completion == null) return null;
        if (!completion.unknown) return PbRecipeProcessor.LaneState.SMELTING_PENDING;
        return switch (completion.phase) {
            case "input" -> PbRecipeProcessor.LaneState.INPUT_UNCERTAIN;
            case "output" -> PbRecipeProcessor.LaneState.OUTPUT_UNCERTAIN;
            default -> PbRecipeProcessor.LaneState.PAYMENT_UNCERTAIN;
        };
    }

    boolean hasInvalidData() {
        if (invalid != null || invalidEnergy != null) return true;
        for (Tag value : invalidLanes) if (value != null) return true;
        return false;
    }

    void retryInvalidOnFirstTick(HolderLookup.Provider registries) {
        if (retryInvalidOnTick) retryInvalidData(registries);
    }

    /**
     * save writes undecoded tags back verbatim, so a save and load round trip decodes them again
     * from scratch. Recovery marks go to every lane for each kind of data that is now decoded.
     */
    void retryInvalidData(HolderLookup.Provider registries) {
        if (!hasInvalidData()) return;
        CompoundTag root = new CompoundTag();
        save(root, registries);
        load(root, registries);
        // Cleared after load, which sets it again if data is still invalid, so the first-tick
        // retry runs once.
        retryInvalidOnTick = false;
        for (int lane = 0; lane < lanes.length; lane++) {
            if (invalid == null) processor.markLaneRecovery(lane, "熔炼原始数据解码");
            if (invalidEnergy == null) processor.markLaneRecovery(lane, "熔炼共享费用数据解码");
            if (invalidLanes[lane] == null) processor.markLaneRecovery(lane, "熔炼车道数据解码");
        }
        notifyChanged();
        // Each lane gets finishLaneAttempt after the change has been saved.
        for (int lane = 0; lane < lanes.length; lane++) processor.finishLaneAttempt(lane);
    }

    /**
     * Replaces any existing record for the lane under a new request id; input and output are kept
     * as templates whose amounts live in the pending counts.
     */
    void retain(int lane, ItemStack input, int inputPending, ItemStack output, long outputPending,
        boolean unknown, String phase, Throwable failure) {
        lanes[lane] = new Completion(UUID.randomUUID(), input, inputPending, output, outputPending,
            unknown, phase, message(failure));
        notifyChanged();
        processor.reportLaneFailure(lane, phase, failure);
    }

    /**
     * Keeps the first record for a lane; an unknown outcome with nothing owed is recorded only on
     * an idle lane.
     */
    void retainUnknownProcess(int lane, String phase, Throwable failure) {
        if (hasLane(lane)) return;
        retain(lane, ItemStack.EMPTY, 0, ItemStack.EMPTY, 0L, true, phase, failure);
    }

    /**
     * Returns true only when the lane ends up free. It settles owed input first, then owed output,
     * and returns false at any stage that is still short. It also returns false while the outcome
     * is unknown or shared energy is blocked, because those wait for confirmSettled or
     * retryEnergy.
     */
    boolean retryCompletion(int lane) {
        if (invalidLanes[lane] != null) return false;
        Completion completion = lanes[lane];
        if (completion == null) return !sharedEnergyBlocked();
        if (completion.unknown || sharedEnergyBlocked()) return false;
        if (completion.inputPending > 0) {
            IInventorySlot input = context.inputSlot(lane);
            ItemStack current = input.getStack();
            // Waits rather than taking a partial amount when the slot holds a different item or
            // fewer than the owed count.
            if (!ItemStack.isSameItemSameComponents(current, completion.input)
                || current.getCount() < completion.inputPending) return false;
            int before = current.getCount();
            int requested = completion.inputPending;
            try {
                int removed = input.shrinkStack(requested, Action.EXECUTE);
                completion.inputPending -= removed;
            } catch (RuntimeException | LinkageError failure) {
                try {
                    // When shrinking throws, the amount taken is rebuilt from the slot's raw
                    // contents. For example, before 10 and 6 left gives 4. An amount outside 0 to
                    // requested makes the outcome unknown.
                    int removed = removed(before,
                        ((BasicInventorySlotAccessor) input).productivebeesgenesis$getCurrent(), completion.input);
                    if (removed < 0 || removed > requested) {
                        throw new IllegalStateException("Smelting input changed during debit");
                    }
                    completion.inputPending -= removed;
                } catch (RuntimeException | LinkageError ambiguous) {
                    failure.addSuppressed(ambiguous);
                    completion.unknown = true;
                }
                // The lane now reports an input failure even when the amount was reconstructed, so
                // the next call tries again.
                completion.phase = "input";
                completion.failure = message(failure);
                notifyChanged();
                processor.reportLaneFailure(lane, "熔炼已付输入收尾", failure);
                return false;
            }
            notifyChanged();
            if (completion.inputPending > 0) return false;
        }
        if (completion.outputPending > 0) {
            IInventorySlot output = context.primaryOutputSlot(lane);
            ItemStack current = output.getStack();
            // Delivery needs an empty slot or one holding the same item and components as the
            // template.
            if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, completion.output))
                return false;
            int before = current.getCount();
            // Keeps the insert size within int range, so a very large debt is delivered over
            // several calls.
            int requested = (int) Math.min(Integer.MAX_VALUE, completion.outputPending);
            try {
                ItemStack remainder = output.insertItem(completion.output.copyWithCount(requested), Action.EXECUTE,
                    AutomationType.INTERNAL);
                // The remainder is what the slot refused. For example, 5 requested with 2 returned
                // leaves 3 owed.
                completion.outputPending -= requested - remainder.getCount();
            } catch (RuntimeException | LinkageError failure) {
                try {
                    // accepted compares the raw slot count with its count before the insert; for
                    // example, 3 before and 8 now means 5 went in.
                    long accepted = accepted(before,
                        ((BasicInventorySlotAccessor) output).productivebeesgenesis$getCurrent(), completion.output);
                    if (accepted < 0 || accepted > requested) {
                        throw new IllegalStateException("Smelting output changed during insertion");
                    }
                    completion.outputPending -= accepted;
                } catch (RuntimeException | LinkageError ambiguous) {
                    failure.addSuppressed(ambiguous);
                    completion.unknown = true;
                }
                completion.phase = "output";
                completion.failure = message(failure);
                // Output may have been fully delivered even though insertion threw. In that case
                // the failure is reported as settled and the lane finishes below.
                boolean finished = !completion.unknown && completion.outputPending == 0;
                processor.reportLaneFailure(lane, finished ? "熔炼已付产物通知已结算" : "熔炼已付产物收尾", failure);
                if (!finished) {
                    notifyChanged();
                    return false;
                }
            }
            notifyChanged();
            if (completion.outputPending > 0) return false;
        }
        // Both stages are settled, so the record is dropped and the recovery marks clear the
        // failure keys that retain and the retries may have reported.
        lanes[lane] = null;
        processor.markLaneRecovery(lane, "input");
        processor.markLaneRecovery(lane, "output");
        processor.markLaneRecovery(lane, "熔炼已付输入收尾");
        processor.markLaneRecovery(lane, "熔炼已付产物收尾");
        notifyChanged();
        processor.finishLaneAttempt(lane);
        return true;
    }

    /**
     * Overwrites the amount and uncertainty but keeps an existing request id, so status keeps
     * reporting the same debit. The failure is reported on every lane because every lane is
     * blocked by it.
     */
    void retainEnergy(long pending, boolean unknown, Throwable failure) {
        energyPending = pending;
        energyUnknown = unknown;
        if (energyRequest == null) energyRequest = UUID.randomUUID();
        energyFailure = message(failure);
        notifyChanged();
        for (int lane = 0; lane < lanes.length; lane++) processor.reportLaneFailure(lane, "熔炼共享费用收尾", failure);
    }

    /**
     * Returns true when no energy is owed. It is not attempted while the outcome is unknown or
     * energy data is undecoded. It takes what it can, the smaller of the stored energy and the
     * debt: with 500 owed and 200 stored, it takes 200, leaves 300 owed and returns false.
     */
    boolean retryEnergy() {
        if (invalid != null || invalidEnergy != null || energyUnknown) return false;
        if (energyPending == 0) return true;
        long gameTime = context.level().getGameTime();
        if (lastEnergyRetryTick == gameTime) return false;
        lastEnergyRetryTick = gameTime;
        MachineEnergyContainer energy = context.energyContainer();
        long before = energy.getEnergy();
        long requested = Math.min(before, energyPending);
        // An empty container means nothing can be taken this tick.
        if (requested == 0) return false;
        try {
            long removed = energy.extract(requested, Action.EXECUTE, AutomationType.INTERNAL);
            energyPending -= removed;
        } catch (RuntimeException | LinkageError failure) {
            try {
                // After a throwing extract, the amount taken is inferred from the raw stored
                // value, for example 200 before and 50 now gives 150.
                long removed =
                    before - ((BasicEnergyContainerAccessor) energy).productivebeesgenesis$getStored();
                if (removed < 0 || removed > requested) {
                    throw new IllegalStateException("Smelting energy changed during debit");
                }
                energyPending -= removed;
            } catch (RuntimeException | LinkageError ambiguous) {
                failure.addSuppressed(ambiguous);
                energyUnknown = true;
            }
            energyFailure = message(failure);
            // A throwing extract still counts as finished when the inferred amount settles the
            // whole debt.
            boolean finished = !energyUnknown && energyPending == 0;
            if (finished) {
                clearEnergy();
            }
            notifyChanged();
            for (int lane = 0; lane < lanes.length; lane++) {
                processor.reportLaneFailure(lane,
                    finished ? "熔炼共享费用通知已结算" : "熔炼共享费用恢复", failure);
            }
            return finished;
        }
        // Clearing drops the request id, so status stops listing the energy entry.
        if (energyPending == 0) {
            clearEnergy();
            for (int lane = 0; lane < lanes.length; lane++) {
                processor.markLaneRecovery(lane, "熔炼共享费用收尾");
                processor.markLaneRecovery(lane, "熔炼共享费用恢复");
            }
        }
        notifyChanged();
        if (energyPending == 0) {
            for (int lane = 0; lane < lanes.length; lane++) processor.finishLaneAttempt(lane);
        }
        return energyPending == 0;
    }

    private void clearEnergy() {
        energyPending = 0;
        energyRequest = null;
        energyUnknown = false;
        energyFailure = "";
    }

    /**
     * A shared energy entry, if there is one, is listed first with lane -1 and its owed amount.
     * Lane entries report 0 as the amount and a state such as output_pending or input_unknown.
     */
    List<PbRecipeProcessor.SmeltingStatus> status() {
        List<PbRecipeProcessor.SmeltingStatus> status = new ArrayList<>();
        if (energyRequest != null) {
            status.add(new PbRecipeProcessor.SmeltingStatus(-1, energyRequest,
                energyUnknown ? "energy_unknown" : "energy_pending", energyPending, energyFailure));
        }
        for (int lane = 0; lane < lanes.length; lane++) {
            Completion completion = lanes[lane];
            if (completion != null) {
                status.add(new PbRecipeProcessor.SmeltingStatus(lane, completion.request,
                    completion.phase + (completion.unknown ? "_unknown" : "_pending"), 0,
                    completion.failure));
            }
        }
        return List.copyOf(status);
    }

    /**
     * Only entries whose outcome is unknown can be confirmed, and the energy debit is checked
     * before the lanes. An id that matches no unknown entry throws, so a stale or already resolved
     * id is rejected.
     */
    void confirmSettled(UUID request) {
        if (request.equals(energyRequest) && energyUnknown) {
            clearEnergy();
            for (int lane = 0; lane < lanes.length; lane++) {
                processor.markLaneRecovery(lane, "熔炼共享费用收尾");
                processor.markLaneRecovery(lane, "熔炼共享费用恢复");
            }
            notifyChanged();
            for (int lane = 0; lane < lanes.length; lane++) processor.finishLaneAttempt(lane);
            return;
        }
        for (int lane = 0; lane < lanes.length; lane++) {
            Completion completion = lanes[lane];
            if (completion != null && request.equals(completion.request) && completion.unknown) {
                lanes[lane] = null;
                processor.markLaneRecovery(lane, "input");
                processor.markLaneRecovery(lane, "output");
                processor.markLaneRecovery(lane, "processing");
                processor.markLaneRecovery(lane, "熔炼已付输入收尾");
                processor.markLaneRecovery(lane, "熔炼已付产物收尾");
                notifyChanged();
                processor.finishLaneAttempt(lane);
                return;
            }
        }
        throw new IllegalStateException("Stale or known smelting request");
    }

    /**
     * A container that failed validation is written back unchanged. If nothing is owed, uncertain
     * or undecoded, the key is removed. Otherwise a version 1 container holds one entry per lane
     * with a record, plus an energy section when energy is owed, uncertain or undecoded.
     */
    void save(CompoundTag root, HolderLookup.Provider registries) {
        if (invalid != null) {
            root.put(NBT_KEY, invalid.copy());
            return;
        }
        if (!hasUnresolved()) {
            root.remove(NBT_KEY);
            return;
        }
        CompoundTag container = new CompoundTag();
        container.putInt("version", 1);
        ListTag work = new ListTag();
        for (int lane = 0; lane < lanes.length; lane++) {
            if (invalidLanes[lane] != null) {
                work.add(invalidLanes[lane].copy());
                continue;
            }
            Completion completion = lanes[lane];
            if (completion == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("lane", lane);
            tag.putUUID("request", completion.request);
            tag.putInt("input_pending", completion.inputPending);
            tag.putLong("output_pending", completion.outputPending);
            tag.putBoolean("unknown", completion.unknown);
            tag.putString("phase", completion.phase);
            tag.putString("failure", completion.failure);
            // Empty templates are left out; readStack reads a missing key back as an empty stack.
            if (!completion.input.isEmpty()) {
                tag.put("input", completion.input.save(registries));
            }
            if (!completion.output.isEmpty()) {
                tag.put("output", completion.output.save(registries));
            }
            work.add(tag);
        }
        container.put("lanes", work);
        if (invalidEnergy != null) {
            container.put("energy", invalidEnergy.copy());
        } else if (energyPending > 0 || energyUnknown) {
            CompoundTag energy = new CompoundTag();
            energy.putUUID("request", energyRequest);
            energy.putLong("pending", energyPending);
            energy.putBoolean("unknown", energyUnknown);
            energy.putString("failure", energyFailure);
            container.put("energy", energy);
        }
        root.put(NBT_KEY, container);
    }

    /**
     * All state is reset first, so a missing key yields an idle state and load can be called again
     * over existing state. Errors are isolated at three levels: a bad root or bad lane index marks
     * the whole container invalid, a bad lane entry marks only that lane, and a bad energy section
     * marks only energy.
     */
    void load(CompoundTag root, HolderLookup.Provider registries) {
        Arrays.fill(lanes, null);
        Arrays.fill(invalidLanes, null);
        invalid = null;
        invalidEnergy = null;
        retryInvalidOnTick = false;
        inputLocks = false;
        outputLocks = false;
        lastEnergyRetryTick = Long.MIN_VALUE;
        clearEnergy();
        Tag container = root.get(NBT_KEY);
        if (container == null) return;
        try {
            if (!(container instanceof CompoundTag tag)
                || !Set.of("version", "lanes", "energy").containsAll(tag.getAllKeys())
                || !tag.contains("version", Tag.TAG_INT)
                || tag.getInt("version") != 1
                || !(tag.get("lanes") instanceof ListTag work)
                || !work.isEmpty() && work.getElementType() != Tag.TAG_COMPOUND
                || work.size() > lanes.length) throw new IllegalArgumentException("Invalid smelting work root");
            // Request ids must be unique across all lanes and the energy debit, because
            // confirmSettled finds entries by id.
            Set<UUID> requests = new HashSet<>();
            for (Tag item : work) {
                CompoundTag saved = (CompoundTag) item;
                if (!saved.contains("lane", Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Missing smelting lane");
                }
                int lane = saved.getInt("lane");
                // hasLane catches a repeated lane index because earlier entries are already
                // stored; this check sits outside the per-lane catch, so it invalidates the whole
                // container.
                if (lane < 0 || lane >= lanes.length || hasLane(lane)) {
                    throw new IllegalArgumentException("Duplicate smelting lane");
                }
                try {
                    Completion completion = readCompletion(saved, registries);
                    if (!requests.add(completion.request)) {
                        throw new IllegalArgumentException("Duplicate smelting request");
                    }
                    lanes[lane] = completion;
                } catch (RuntimeException | LinkageError failure) {
                    invalidLanes[lane] = saved.copy();
                    processor.reportLaneFailure(lane, "熔炼车道数据解码", failure);
                }
            }
            if (tag.contains("energy")) {
                try {
                    // The energy section must have exactly its four keys, and a zero amount is
                    // only valid when the outcome is unknown.
                    if (!(tag.get("energy") instanceof CompoundTag energy)
                        || !Set.of("request", "pending", "unknown", "failure").equals(energy.getAllKeys())
                        || !energy.hasUUID("request")
                        || !energy.contains("pending", Tag.TAG_LONG)
                        || energy.getLong("pending") < 0
                        || !energy.contains("unknown", Tag.TAG_BYTE)
                        || energy.getByte("unknown") < 0 || energy.getByte("unknown") > 1
                        || energy.getLong("pending") == 0 && !energy.getBoolean("unknown")
                        || !energy.contains("failure", Tag.TAG_STRING)
                        || energy.getString("failure").length() > 512
                        || !requests.add(energy.getUUID("request"))) {
                        throw new IllegalArgumentException("Invalid smelting energy");
                    }
                    energyPending = energy.getLong("pending");
                    energyRequest = energy.getUUID("request");
                    energyUnknown = energy.getBoolean("unknown");
                    energyFailure = energy.getString("failure");
                } catch (RuntimeException | LinkageError failure) {
                    invalidEnergy = tag.get("energy").copy();
                    // Energy decoding failures are reported on lane 0 only.
                    processor.reportLaneFailure(0, "熔炼共享费用数据解码", failure);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            invalid = container.copy();
            processor.reportLaneFailure(0, "熔炼原始数据解码", failure);
        }
        // Recomputed here because the reset above cleared the flags and the decoded records may
        // lock lanes.
        retryInvalidOnTick = hasInvalidData();
        refreshLocks();
    }

    /**
     * Unknown keys, negative counts, a phase outside input, output or processing, or a failure
     * text over 512 characters reject the entry. Templates are required only for amounts still
     * owed. An entry with nothing owed and a known outcome is rejected because it has nothing to
     * settle.
     */
    private static Completion readCompletion(CompoundTag tag, HolderLookup.Provider registries) {
        if (!Set.of("lane", "request", "input_pending", "output_pending", "unknown", "phase", "failure",
                "input", "output").containsAll(tag.getAllKeys())
            || !tag.hasUUID("request")
            || !tag.contains("input_pending", Tag.TAG_INT)
            || tag.getInt("input_pending") < 0
            || !tag.contains("output_pending", Tag.TAG_LONG)
            || tag.getLong("output_pending") < 0
            || !tag.contains("unknown", Tag.TAG_BYTE)
            || tag.getByte("unknown") < 0 || tag.getByte("unknown") > 1
            || !tag.contains("phase", Tag.TAG_STRING)
            || !Set.of("input", "output", "processing").contains(tag.getString("phase"))
            || !tag.contains("failure", Tag.TAG_STRING)
            || tag.getString("failure").length() > 512) {
            throw new IllegalArgumentException("Invalid smelting lane");
        }
        ItemStack input = readStack(tag, "input", registries);
        ItemStack output = readStack(tag, "output", registries);
        int inputPending = tag.getInt("input_pending");
        long outputPending = tag.getLong("output_pending");
        boolean unknown = tag.getBoolean("unknown");
        if (inputPending > 0 && input.isEmpty() || outputPending > 0 && output.isEmpty()
            || inputPending == 0 && outputPending == 0 && !unknown) {
            throw new IllegalArgumentException("Missing smelting assets");
        }
        return new Completion(tag.getUUID("request"), input, inputPending, output, outputPending,
            unknown, tag.getString("phase"), tag.getString("failure"));
    }

    /**
     * A missing key means no template; a present one must parse to a single item, matching the
     * count-1 copies that Completion stores.
     */
    private static ItemStack readStack(CompoundTag tag, String key, HolderLookup.Provider registries) {
        if (!tag.contains(key)) return ItemStack.EMPTY;
        if (!(tag.get(key) instanceof CompoundTag stack)) {
            throw new IllegalArgumentException("Invalid smelting stack");
        }
        ItemStack value = ItemStack.parse(registries, stack).orElseThrow();
        if (value.isEmpty() || value.getCount() != 1) {
            throw new IllegalArgumentException("Invalid smelting template");
        }
        return value;
    }

    /**
     * An emptied slot means every item that was there before was removed. A different item returns
     * -1, which callers reject as out of range. For example, 10 before and 6 now gives 4.
     */
    static int removed(int before, ItemStack current, ItemStack template) {
        if (current.isEmpty()) return before;
        return ItemStack.isSameItemSameComponents(current, template)
            ? before - current.getCount() : -1;
    }

    /**
     * An emptied slot gives -before, which is out of range unless the slot was empty before. For
     * example, 0 before and empty now gives 0 accepted, while 3 before gives -3.
     */
    static long accepted(int before, ItemStack current, ItemStack template) {
        if (current.isEmpty()) return -before;
        return ItemStack.isSameItemSameComponents(current, template)
            ? (long) current.getCount() - before : -1;
    }

    /**
     * Cut to 512 characters so a saved failure text passes the length check in load.
     */
    private static String message(Throwable failure) {
        String value = failure.getClass().getSimpleName() + ": " + failure.getMessage();
        return value.substring(0, Math.min(512, value.length()));
    }

    /**
     * The loop stops early once both flags are set, because further lanes cannot change them.
     */
    private void refreshLocks() {
        inputLocks = invalid != null;
        outputLocks = invalid != null;
        for (int lane = 0; lane < lanes.length && (!inputLocks || !outputLocks); lane++) {
            inputLocks |= inputLocked(lane);
            outputLocks |= outputLocked(lane);
        }
    }

    /**
     * A failure to mark for save is reported instead of thrown, so the caller's state change stays
     * in place.
     */
    private void notifyChanged() {
        refreshLocks();
        try {
            context.productivebeesgenesis$markForSave();
            processor.markLaneRecovery(0, "熔炼保存通知");
        } catch (RuntimeException | LinkageError failure) {
            processor.reportLaneFailure(0, "熔炼保存通知", failure);
        }
    }

    /**
     * One lane's owed work: count-1 item templates plus the counts still owed, the phase that last
     * failed, whether its outcome is unknown, and a short failure text.
     */
    private static final class Completion {
        final UUID request;
        final ItemStack input;
        final ItemStack output;
        int inputPending;
        long outputPending;
        boolean unknown;
        String phase;
        String failure;

        Completion(UUID request, ItemStack input, int inputPending, ItemStack output,
            long outputPending, boolean unknown, String phase, String failure) {
            this.request = request;
            this.input = input.copyWithCount(1);
            this.output = output.copyWithCount(1);
            this.inputPending = inputPending;
            this.outputPending = outputPending;
            this.unknown = unknown;
            this.phase = phase;
            this.failure = failure;
        }
    }
}
