package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Feeds a machine's input lanes from its ME network. Each server tick it first delivers what the
 * pending buffer still holds, then (when pulling is on and nothing backs off) offers the network's
 * items that pass the tag filter, the lanes' input rules, the input filter and the resource output
 * gate to {@link Ae2InputExecution}. Only reached after AE2 was found loaded.
 */
public final class Ae2InputPuller {
    /** Items one lane may receive per pull and batch tick. */
    private static final int ITEMS_PER_LANE = 64;
    private static final int MAX_PULL_ENTRIES = 32;
    /** Stock entries looked at per pull; the scan resumes where it stopped. */
    private static final int MAX_SCANNED_STOCK = 512;

    private Ae2InputPuller() {
    }

    /**
     * Whether the resource outputs of a recipe can be routed now (to ME or a neighbour), as the
     * machine's resource input gate sees it.
     */
    public static ResourceCentrifugeProcessor.OutputAvailability resourceOutputAvailability(
            BlockEntity entity, ResourceCentrifugeRecipe recipe) {
        if (!(entity instanceof IAe2InputHost host) || !(entity.getLevel() instanceof ServerLevel level)) {
            return ResourceCentrifugeProcessor.OutputAvailability.AVAILABLE;
        }
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        if (state == null) {
            return ResourceCentrifugeProcessor.OutputAvailability.AVAILABLE;
        }
        Ae2PushBuffers buffers = Ae2OutputPusher.getReusableBuffers(state, host);
        buffers.resourceGate.prepare(host, state, buffers, Ae2GridNodeManager.getCachedMeStorage(host), level.getGameTime());
        return switch (buffers.resourceGate.decision(recipe)) {
            case ACCEPTED -> ResourceCentrifugeProcessor.OutputAvailability.AVAILABLE;
            case REJECTED -> ResourceCentrifugeProcessor.OutputAvailability.UNAVAILABLE;
            case DEFERRED -> ResourceCentrifugeProcessor.OutputAvailability.DEFERRED;
        };
    }

    /** One tick of input work; true when the machine's saved state changed. */
    static boolean pull(IAe2InputHost host, Ae2OutputStateHolder state, Ae2PushBuffers buffers, MEStorage me,
            IActionSource source, long tick, int batch) {
        if (!(host instanceof PbRecipeContext context) || !(host instanceof BlockEntity owner)) {
            return false;
        }
        Level level = host.productivebeesgenesis$getAe2Level();
        List<IInventorySlot> slots = new ArrayList<>(context.processes());
        for (int lane = 0; lane < context.processes(); lane++) {
            slots.add(context.inputSlot(lane));
        }
        // Items already taken from the network are delivered even while pulling is switched off.
        boolean changed = Ae2LeftoverReturner.retryPendingItems(level, state, me, slots, tick, owner, source);
        if (changed) {
            host.productivebeesgenesis$markAe2StateChanged();
        }
        if (me == null || !state.isInputPullEnabled() || state.getPendingItemBuffer().isBlocked()) {
            return changed;
        }
        Ae2ResourceInputGate gate = buffers.resourceGate;
        gate.prepare(host, state, buffers, me, tick);
        if (gate.hasWaitingRecipes()) {
            gate.refreshWaitingRecipes();
        }
        if (state.getPushState().getInputBackoff().shouldSkip(System.nanoTime())
                || Ae2GlobalInsertBudget.isExhausted(tick) || buffers.insertCostTracker.isExhausted(tick)) {
            return changed;
        }
        Ae2InputLaneSnapshot snapshot = new Ae2InputLaneSnapshot(owner, slots);
        if (!snapshot.hasRoom()) {
            return changed;
        }
        long scale = Math.max(1, batch);
        long perType = SaturatingMath.saturatingMultiply((long) ITEMS_PER_LANE * slots.size(), scale);
        long perLane = SaturatingMath.saturatingMultiply(ITEMS_PER_LANE, scale);
        long scanCost = buffers.networkStock.refresh(me, tick);
        if (scanCost > 0L) {
            buffers.extractBudget.recordProbe(tick, scanCost);
            Ae2GlobalInsertBudget.recordCost(tick, scanCost, Ae2StorageHealth.PATHOLOGICAL_OPERATION_NANOS);
            state.recordNetworkExtractCost(me, tick, scanCost, 300_000L);
        }
        List<Ae2InputExecution.PullEntry> entries = candidates(context, state, buffers, snapshot, slots, level, perType);
        if (entries.isEmpty()) {
            return changed;
        }
        Ae2InputExecution.Result result = Ae2InputExecution.execute(host, state, buffers, entries, snapshot, slots, me,
                buffers.inputKeyBackoff, buffers.inputFairness, perType, perType, perLane, source);
        if (result.totalPulled() > 0L) {
            host.productivebeesgenesis$markAe2StateChanged();
            changed = true;
        }
        return changed;
    }

    /**
     * Pull entries for the network items a lane could take, in stock order from the scan cursor:
     * filtered by the tag filter, the lanes' rules, the input filter (which also sets amounts,
     * reserves and priority) and the resource gate (rejected items are left out, deferred ones
     * marked).
     */
    private static List<Ae2InputExecution.PullEntry> candidates(PbRecipeContext context, Ae2OutputStateHolder state,
            Ae2PushBuffers buffers, Ae2InputLaneSnapshot snapshot, List<IInventorySlot> slots, Level level, long perType) {
        List<Ae2InputExecution.PullEntry> entries = new ArrayList<>();
        List<Ae2NetworkInventoryView.Item> stock = buffers.networkStock.items();
        if (stock.isEmpty()) {
            return entries;
        }
        Ae2InputTagFilter tagFilter = state.getAeTagFilter();
        boolean tagActive = tagFilter.isActive();
        Ae2InputFilter filter = state.getAeInputFilter();
        Ae2FilterMatchCache rules = filter == null ? null : filter.matchCache(level.registryAccess(), tagActive, perType);
        boolean ignoreComponents = state.isAeInputNbtIgnore();
        Ae2PullDecision decision = new Ae2PullDecision();
        int start = Math.floorMod(buffers.inputStockCursor, stock.size());
        int scanned = 0;
        while (scanned < stock.size() && scanned < MAX_SCANNED_STOCK && entries.size() < MAX_PULL_ENTRIES) {
            Ae2NetworkInventoryView.Item item = stock.get((start + scanned++) % stock.size());
            AEItemKey key = item.key();
            ItemStack sample = key.getReadOnlyStack();
            if (tagActive && !tagFilter.matches(sample) || !acceptedByAnyLane(snapshot, slots, sample)) {
                continue;
            }
            long limit;
            if (rules == null) {
                decision.set(true, false, false, -1L);
                limit = -1L;
            } else {
                limit = rules.pullLimit(key, item.amount(), ignoreComponents, decision);
                if (limit == Ae2FilterPullPolicy.PULL_DISALLOWED) {
                    continue;
                }
            }
            long wanted = Math.min(item.amount(), limit < 0L ? perType : limit);
            if (wanted <= 0L) {
                continue;
            }
            Ae2ResourceInputGate.Decision routing = buffers.resourceGate.decision(key);
            if (routing == Ae2ResourceInputGate.Decision.REJECTED) {
                continue;
            }
            Ae2InputExecution.PullEntry entry = new Ae2InputExecution.PullEntry(key, SaturatingMath.saturatingToInt(wanted));
            entry.unlimited = decision.unlimited;
            entry.marked = decision.marked;
            entry.reserveFloor = decision.reserveFloor;
            entry.smelting = context.containsSmeltingInput(sample);
            entry.combBlock = CombFuzzyMatcher.isCombBlock(key);
            entry.resourceDeferred = routing == Ae2ResourceInputGate.Decision.DEFERRED;
            entries.add(entry);
        }
        buffers.inputStockCursor = (start + scanned) % stock.size();
        return entries;
    }

    private static boolean acceptedByAnyLane(Ae2InputLaneSnapshot snapshot, List<IInventorySlot> slots, ItemStack sample) {
        for (int lane = 0; lane < slots.size(); lane++) {
            IInventorySlot slot = slots.get(lane);
            if (slot != null && snapshot.acceptsRequiredInput(lane, sample) && slot.isItemValid(sample)) {
                return true;
            }
        }
        return false;
    }
}
