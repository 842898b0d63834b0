/*
 * Moves items out of an ME storage into a row of Mekanism input slots ("lanes"), possibly several
 * item types per call. execute ranks the pull entries, then runs one or two passes. In each pass
 * it sizes every candidate lane through laneCapacity, writes the sizes into a shared long array,
 * and hands that array plus a lane bitmask to pullBatchForType. pullBatchForType does the real
 * extraction and spreads the items over those lanes. Extraction cost, leftovers and per-key
 * failures are fed back into the holder's pending buffer, the backoff registries and the budgets.
 * Each PullEntry's component-match cache is opened lazily during a pass and must be cleared
 * afterwards, which execute does in a finally block.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.inventory.BulkItemPullScope;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;
import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * ME接口输入方向的多lane执行引擎：按AE2组件筛选请求，
 * 把一次取出的物品分配到多个Mek输入lane。
 */
final class Ae2InputExecution {
    /**
     * 同一轮次内的条目排序：标记的条目优先，其次是冶炼、巢脾块条目，最后按窗口内已服务量升序。
     */
    private static final Comparator<PullEntry> PULL_ENTRY_ORDER = (a, b) -> {
        if (a.marked != b.marked) {
            return Boolean.compare(b.marked, a.marked);
        } else if (a.smelting != b.smelting) {
            return Boolean.compare(b.smelting, a.smelting);
        } else if (a.combBlock != b.combBlock) {
            return Boolean.compare(b.combBlock, a.combBlock);
        }
        return Long.compare(a.servedInWindow, b.servedInWindow);
    };
    /**
     * Process-wide running total of pull exceptions, shared by every host. It is only used as the
     * count shown in the log lines of handlePullException.
     */
    private static final AtomicLong PULL_EXCEPTION_COUNTER = new AtomicLong();

    private Ae2InputExecution() {
    }

    /**
     * Runs one input attempt for a host. The return value reports the items actually inserted,
     * whether an unlimited entry was tried and got anything, and whether some work was held back
     * by deferral, pending inventory or the network-extract gate. Entries are mutated in place:
     * servedInWindow, remaining and the component cache. laneCapacities is a buffer borrowed from
     * buffers and passed straight to pullBatchForType, which reads the per-lane sizes computed
     * here.
     */
    static Result execute(IAe2InputHost host,
                          Ae2OutputStateHolder state,
                          Ae2PushBuffers buffers,
                          List<PullEntry> entries,
                          Ae2InputLaneSnapshot snapshot,
                          List<IInventorySlot> slots,
                          MEStorage me,
                          Ae2KeyBackoffRegistry<appeng.api.stacks.AEItemKey> keyFailureBackoff,
                          Ae2InputFairnessScheduler fairness,
                          long pullCapLong,
                          long pullPerTypeLong,
                          long perLaneCap,
                          appeng.api.networking.security.IActionSource actionSource) {
        Level level = host.productivebeesgenesis$getAe2Level();
        long now = level.getGameTime();
        BlockPos pos = host.productivebeesgenesis$getAe2BlockPos();
        Ae2PushBackoff inputBackoff = state.getPushState().getInputBackoff();
        int laneCount = slots.size();
        // Wall-clock nanoseconds are used for the per-key backoff and the fairness window. Game
        // time in now is used for the budgets and the pending buffer.
        long windowNow = System.nanoTime();
        // 排序前为每个条目缓存一次公平性服务量，比较器只读取缓存值。
        for (PullEntry e : entries) {
            e.servedInWindow = fairness.served(e.key);
        }
        if (entries.size() > 1) {
            entries.sort(PULL_ENTRY_ORDER);
        }
        long totalPulledThisTry = 0;
        long typePulledThisTry = 0;
        boolean unlimitedGrantAttempted = false;
        boolean unlimitedGrantSucceeded = false;
        boolean pullExtractSlow = false;
        boolean pullDegraded = false;
        boolean pullHealthy = false;
        // 有条目因资源被推迟、库存等待或网络提取暂不可用时置位。
        boolean networkBlocked = false;
        long pullExtractCost = 0;
        // This holds the entry count for the whole call, so the inner loop always walks every
        // entry, and the count is also handed to the extract budget as the number of waiting
        // entries.
        int rawReservedEntryRemaining = entries.size();
        // The starting lane moves forward on each call, so repeated calls do not always favour the
        // same low lanes when lanes tie.
        int laneStart = state.getPushState().getAndAdvanceInputSlotRotation(laneCount);
        long[] laneCapacities = buffers.borrowInputSlotCapacities(laneCount);
        boolean batchCacheable = snapshot.canBoundCapacityPlanning();
        // 多于一个条目时最多运行两轮。
        int passes = rawReservedEntryRemaining > 1 ? 2 : 1;
        // 因类型配额或空lane限制而未满足的需求，决定是否值得运行下一轮。
        boolean reservedCapacityBlocked = false;
        boolean extractBudgetExhausted = false;
        boolean networkExtractBlocked = false;
        try {
            // Both pass loops stop as soon as the total across all entries reaches pullCapLong.
            // Once the pending item buffer is blocked, no further extraction is started.
            for (int pass = 0; pass < passes && totalPulledThisTry < pullCapLong; pass++) {
                if (state.getPendingItemBuffer().isBlocked()) {
                    break;
                }
                // Counts the entries that can really be served this pass. An indexed snapshot with
                // no candidate lane for a key shows it can never be placed, so such an entry is
                // zeroed here and is not counted.
                int schedulablePullEntries = 0;
                for (PullEntry entry : entries) {
                    if (entry.resourceDeferred) {
                        networkBlocked = true;
                    }
                    if (entry.remaining > 0 && !entry.resourceDeferred && !keyFailureBackoff.shouldSkip(entry.key, windowNow)) {
                        if (snapshot.isIndexed() && snapshot.candidateLanes(entry.key) == 0L) {
                            entry.remaining = 0;
                            continue;
                        }
                        schedulablePullEntries++;
                    }
                }
                // The empty-lane budget and the per-type share are split by the number of
                // schedulable entries. The per-type quota is applied only on the first pass, and
                // only when there is more than one such entry.
                int entryLaneLimit = Ae2InputLaneFairness.emptyLaneBudget(laneCount, schedulablePullEntries);
                long entryTypeBudget = Ae2InputLaneFairness.typeQuotaShare(pullPerTypeLong, schedulablePullEntries);
                boolean typeQuotaActive = pass == 0 && schedulablePullEntries > 1;
                // Empty lanes are rationed only while several entries compete. On the first pass
                // rationing is always on; after that it is on only if some entry still has no lane
                // holding its item.
                boolean unassignedDemandExists =
                        schedulablePullEntries > 1
                                && (typeQuotaActive || hasUnassignedDemand(entries, snapshot, laneCount));
                // Whether a later pass runs is decided from the blocked flag gathered in earlier
                // passes. A pass with nothing to gain is therefore skipped.
                if (!Ae2InputLaneFairness.shouldRunPass(pass, reservedCapacityBlocked)) {
                    break;
                }
                for (int pullIndex = 0; pullIndex < rawReservedEntryRemaining && totalPulledThisTry < pullCapLong; pullIndex++) {
                    if (state.getPendingItemBuffer().isBlocked()) {
                        break;
                    }
                    PullEntry pullEntry = entries.get(pullIndex);
                    if (pullEntry.remaining <= 0) {
                        continue;
                    }
                    if (keyFailureBackoff.shouldSkip(pullEntry.key, windowNow)) {
                        continue;
                    }
                    if (pullEntry.resourceDeferred) {
                        networkBlocked = true;
                        continue;
                    }
                    // Unlimited entries draw on whatever is left of the overall cap. All other
                    // entries share one per-type allowance. Example: pullPerTypeLong 256 with 200
                    // already pulled by limited entries leaves 56 for the next limited entry.
                    long entryReservedCap = pullEntry.unlimited
                            ? (pullCapLong - totalPulledThisTry)
                            : (pullPerTypeLong - typePulledThisTry);
                    boolean timeQuotaCapped = false;
                    // On the first pass a limited entry is also held to its share of the per-type
                    // quota. When that cut applies, unmet demand marks the pass as blocked, so a
                    // second pass can hand out the rest.
                    if (typeQuotaActive && !pullEntry.unlimited && entryReservedCap > entryTypeBudget) {
                        entryReservedCap = entryTypeBudget;
                        timeQuotaCapped = true;
                    }
                    // The request is clamped to at least zero and to the entry's remaining count,
                    // then narrowed to int without overflow.
                    int reservedEntryRequest = SaturatingMath.saturatingToInt(
                            Math.min(pullEntry.remaining, Math.max(0L, entryReservedCap)));
                    if (reservedEntryRequest <= 0) {
                        if (timeQuotaCapped) {
                            reservedCapacityBlocked = true;
                        }
                        continue;
                    }
                    // The extract budget is checked against this tile's insert time spent in the
                    // current tick. Once the budget is exhausted, both the entry loop and the pass
                    // loop end.
                    if (!buffers.extractBudget.canExtractNow(
                            now,
                            rawReservedEntryRemaining,
                            buffers.insertCostTracker.tileSpentThisTickNanos(now))) {
                        extractBudgetExhausted = true;
                        break;
                    }
                    boolean indexedScan = snapshot.isIndexed();
                    long candidateLanes = snapshot.candidateLanes(pullEntry.key);
                    if (indexedScan && candidateLanes == 0L) {
                        pullEntry.remaining = 0;
                        continue;
                    }
                    // Only non-indexed snapshots compare components per slot, so only they open
                    // the entry's match cache. It stays open until the finally block clears it.
                    if (!indexedScan && !pullEntry.componentMatchCacheActive) {
                        pullEntry.beginComponentMatchCache(laneCount);
                    }
                    ItemStack sampleStack = pullEntry.key.toStack(1);
                    Item requiredItem = pullEntry.key.getItem();
                    int preferredStart = snapshot.preferredStart(pullEntry.key, laneStart);
                    long effectiveRequest = 0;
                    // The entry's share of empty lanes is reduced by the lanes that already hold
                    // its item, but only while empty lanes are being rationed.
                    int selectedEmptyLaneLimit =
                            Ae2InputLaneFairness.remainingLaneBudget(
                                    entryLaneLimit,
                                    unassignedDemandExists ? snapshot.occupiedLaneCount(pullEntry.key) : 0);
                    int selectedEmptyLaneCount = 0;
                    boolean skippedEmptyLaneCandidate = false;
                    if (!indexedScan) {
                        // In the linear scan a lane that is not reached keeps zero. Without this
                        // reset, pullBatchForType could read a capacity left over from an earlier
                        // entry.
                        Arrays.fill(laneCapacities, 0, laneCount, 0L);
                    }
                    int scanned = 0;
                    long batchReservedLaneMask = 0L;
                    // 从首选起点开始轮转扫描候选lane，累计可接收容量。
                    while ((!batchCacheable || effectiveRequest < reservedEntryRequest)
                            && (indexedScan ? candidateLanes != 0L : scanned < laneCount)) {
                        // Once this entry has used its empty-lane share, every remaining empty
                        // candidate is dropped in one mask step. The skip is remembered so the
                        // entry can be retried in another pass.
                        if (indexedScan
                                && unassignedDemandExists
                                && selectedEmptyLaneCount >= selectedEmptyLaneLimit) {
                            long remainingEmptyCandidates = candidateLanes & snapshot.emptyLanes();
                            skippedEmptyLaneCandidate |= remainingEmptyCandidates != 0L;
                            candidateLanes &= ~remainingEmptyCandidates;
                            if (candidateLanes == 0L) {
                                break;
                            }
                        }
                        int lane;
                        if (indexedScan) {
                            // The mask keeps the candidates at or above preferredStart and takes
                            // the lowest one. When none are left there, it wraps to the lowest
                            // candidate overall. Example: candidates {1,5,9} and start 6 are
                            // visited in the order 9, 1, 5.
                            long rotated = candidateLanes & ((-1L) << preferredStart);
                            lane = Long.numberOfTrailingZeros(
                                    rotated != 0L ? rotated : candidateLanes);
                            candidateLanes &= ~(1L << lane);
                        } else {
                            lane = (preferredStart + scanned++) % laneCount;
                        }
                        boolean selectedEmptyLane = snapshot.item(lane) == null;
                        if (unassignedDemandExists
                                && selectedEmptyLane
                                && selectedEmptyLaneCount >= selectedEmptyLaneLimit) {
                            laneCapacities[lane] = 0L;
                            skippedEmptyLaneCandidate = true;
                            continue;
                        }
                        // A limited entry gets at most perLaneCap per lane. An unlimited entry is
                        // bounded only by the slot itself.
                        long lc = Math.min(pullEntry.unlimited ? Long.MAX_VALUE : perLaneCap,
                                laneCapacity(snapshot, lane, requiredItem, pullEntry, sampleStack));
                        // An empty lane counts against the budget only if it can really take the
                        // item.
                        if (lc > 0L && unassignedDemandExists && selectedEmptyLane) {
                            selectedEmptyLaneCount++;
                        }
                        laneCapacities[lane] = lc;
                        if (lc > 0L) {
                            // The sum saturates instead of overflowing, which matters when several
                            // unlimited lanes report very large capacities.
                            effectiveRequest = SaturatingMath.saturatingAdd(effectiveRequest, lc);
                            if (indexedScan) {
                                // Only lanes with room go into the mask that pullBatchForType
                                // walks.
                                batchReservedLaneMask |= 1L << lane;
                            }
                        }
                    }
                    // No capacity because of rationing is temporary, so the entry is kept and the
                    // pass is flagged. No capacity for any other reason means no lane accepts the
                    // key, so the entry is dropped.
                    if (effectiveRequest <= 0L) {
                        if (skippedEmptyLaneCandidate) {
                            reservedCapacityBlocked = true;
                        } else {
                            pullEntry.remaining = 0;
                        }
                        continue;
                    }
                    // The cast is safe because reservedEntryRequest is an int and bounds the
                    // minimum.
                    int amountToPull = (int) Math.min(effectiveRequest, reservedEntryRequest);
                    if (amountToPull <= 0) {
                        if (skippedEmptyLaneCandidate || timeQuotaCapped) {
                            reservedCapacityBlocked = true;
                        }
                        continue;
                    }
                    // If the network extract gate refuses, the inner loop stops. The check after
                    // the loop then ends all passes for this call.
                    if (!state.tryAcquireNetworkExtract(me, now)) {
                        networkBlocked = true;
                        networkExtractBlocked = true;
                        break;
                    }
                    if (pullEntry.unlimited) {
                        unlimitedGrantAttempted = true;
                    }
                    try {
                        BatchResult batchResult = pullBatchForType(
                                level,
                                state,
                                pullEntry.key,
                                amountToPull,
                                pullEntry.reserveFloor,
                                me,
                                actionSource,
                                slots,
                                laneCapacities,
                                snapshot,
                                sampleStack,
                                preferredStart,
                                pos,
                                keyFailureBackoff,
                                buffers.fingerprintCache,
                                buffers.extractBudget,
                                batchReservedLaneMask);
                        int inserted = batchResult.insertedCount();
                        networkBlocked |= batchResult.inventoryWaiting();
                        // An entry that got nothing is dropped for the rest of the call rather
                        // than retried. Example: remaining 100 and 40 inserted leaves 60; 0
                        // inserted leaves 0.
                        pullEntry.remaining = inserted == 0 ? 0 : pullEntry.remaining - inserted;
                        totalPulledThisTry += inserted;
                        if (!pullEntry.unlimited) {
                            typePulledThisTry += inserted;
                        }
                        if (pullEntry.unlimited && inserted > 0) {
                            unlimitedGrantSucceeded = true;
                        }
                        if (inserted > 0) {
                            fairness.recordServed(pullEntry.key, inserted);
                        }
                        // A partial fill caused by rationing or the quota asks for another pass to
                        // serve the rest.
                        if ((skippedEmptyLaneCandidate || timeQuotaCapped) && pullEntry.remaining > 0) {
                            reservedCapacityBlocked = true;
                        }
                        pullExtractSlow |= batchResult.slowExtract();
                        pullDegraded |= batchResult.degraded();
                        pullHealthy |= batchResult.healthy();
                        // Only the slowest single batch cost is kept. That cost drives the delay
                        // chosen by the backoff update below.
                        pullExtractCost = Math.max(pullExtractCost, batchResult.extractCostNanos());
                    } catch (LinkageError | RuntimeException pullExc) {
                        // 拉取中途失败：先尝试恢复已知的待处理转移，否则记录仍待核验的转移状态。
                        handlePullException(pullExc, pullEntry.key);
                        // A pending transfer that can be recovered is settled at once. If it
                        // cannot be settled and leaves the buffer blocked, it is logged with its
                        // amounts and the host is marked changed, so the state is saved.
                        if (state.getPendingItemBuffer().recoverKnownTransfer(now)) {
                            host.productivebeesgenesis$markAe2StateChanged();
                        } else if (state.getPendingItemBuffer().isBlocked()) {
                            Ae2InputTransfer transfer = state.getPendingItemBuffer().transfer();
                            transfer.fingerprint();
                            LogThrottle.error("ae2_input_transfer_unknown",
                                    "AE2 输入待核验 pos={} request={} target={} known={} offered={}: {}",
                                    pos,
                                    transfer.request(), transfer.destination(),
                                    transfer.knownAmount(), transfer.offeredAmount(), pullExc.toString());
                            host.productivebeesgenesis$markAe2StateChanged();
                        }
                        pullDegraded = true;
                    }
                }
                if (extractBudgetExhausted || networkExtractBlocked) {
                    break;
                }
            }
        } finally {
            // This runs even after an exception. It releases the lane stack references cached
            // during the call and leaves every entry's cache closed for the next call.
            for (PullEntry entry : entries) {
                entry.clearComponentMatchCache();
            }
        }
        // 按本次调用中最慢的单次提取成本更新输入退避状态。
        if (inputBackoff != null) {
            // Slowness without failure still counts as success, but with a delay. Slowness with
            // failure is recorded as a slow operation. Failure alone is recorded as a failure.
            // Only a healthy result with no slowness resets the backoff. If no flag is set, the
            // backoff is left alone.
            if (pullExtractSlow && !pullDegraded) {
                inputBackoff.recordSuccessWithDelay(
                        System.nanoTime(),
                        Ae2StorageHealth.successfulExtractDelay(pullExtractCost));
            } else if (pullExtractSlow) {
                inputBackoff.recordSlowOperation(System.nanoTime(), pullExtractCost);
            } else if (pullDegraded) {
                inputBackoff.recordFailure(System.nanoTime());
            } else if (pullHealthy) {
                inputBackoff.recordSuccess();
            }
        }
        return new Result(totalPulledThisTry, unlimitedGrantAttempted, unlimitedGrantSucceeded, networkBlocked);
    }

    /**
     * True only when at least one lane is empty and some live, non-deferred entry has no lane
     * holding its item. This means empty lanes should be rationed so that such entries still find
     * one.
     */
    static boolean hasUnassignedDemand(
            List<PullEntry> entries, Ae2InputLaneSnapshot snapshot, int laneCount) {
        if (!snapshot.hasEmptyLane()) {
            return false;
        }
        for (PullEntry entry : entries) {
            if (entry.remaining > 0
                    && !entry.resourceDeferred
                    && snapshot.occupiedLaneCount(entry.key) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算单个Mek输入lane可接收的数量；准备容量时的异常只使该lane返回零，其它lane照常处理。
     */
    private static long laneCapacity(
            Ae2InputLaneSnapshot snapshot,
            int slot,
            Item key,
            PullEntry pullEntry,
            ItemStack sampleStack) {
        // Lane capacity is zero for a missing entry, key or slot. Any runtime or linkage failure
        // while sizing affects only this lane, so the scan goes on with the others.
        if (pullEntry == null || pullEntry.key == null) {
            return 0;
        }
        IInventorySlot laneSlot = snapshot.slot(slot);
        if (laneSlot == null) {
            return 0;
        }
        try {
            return laneCapacityKnown(snapshot, slot, key, pullEntry, sampleStack, laneSlot);
        } catch (RuntimeException | LinkageError boundaryFailure) {
            LogThrottle.error("ae2_input_lane_capacity",
                    "AE2 输入车道容量准备失败，lane={} key={}；其它车道继续，下轮重试",
                    slot, pullEntry.key, boundaryFailure);
            return 0;
        }
    }

    /**
     * The snapshot's input filter is checked first. A lane already holding a different item is
     * rejected. For Mekanism basic slots the cached limit and count are used. Other slot types
     * fall back to a simulated insertion.
     */
    private static long laneCapacityKnown(
            Ae2InputLaneSnapshot snapshot,
            int slot,
            Item key,
            PullEntry pullEntry,
            ItemStack sampleStack,
            IInventorySlot laneSlot) {
        if (!snapshot.acceptsRequiredInput(slot, sampleStack)) {
            return 0L;
        }
        Item slotItem = snapshot.item(slot);
        if (slotItem != null && slotItem != key) {
            return 0;
        }
        if (laneSlot instanceof BasicInventorySlot basic) {
            // An empty basic slot offers its full limit for the sample stack, provided the slot
            // accepts the item from internal automation.
            if (slotItem == null) {
                if (!basic.isItemValidForInsertion(sampleStack, AutomationType.INTERNAL)) {
                    return 0L;
                }
                return Ae2InputLaneSnapshot.safeLimit(laneSlot, sampleStack);
            }
            long limit = snapshot.limit(slot);
            int count = snapshot.count(slot);
            // A full lane, or one whose cached count already meets its limit, offers nothing.
            if (limit <= count) {
                return 0L;
            }
            // 非索引快照需逐槽校验组件是否一致。
            if (!snapshot.isIndexed() && !pullEntry.matchesComponents(
                    slot,
                    snapshot.stack(slot),
                    sampleStack,
                    snapshot.patchSize(slot),
                    snapshot.beeType(slot))) {
                return 0L;
            }
            if (!basic.isItemValidForInsertion(sampleStack, AutomationType.INTERNAL)) {
                return 0L;
            }
            // Example: a limit of 64 with 10 items already held gives 54.
            return limit - count;
        }
        return getSlotRemainingCapacity(laneSlot, slot, pullEntry, sampleStack);
    }

    /**
     * Simulates inserting one sample item. If the simulation leaves any leftover, the slot is
     * treated as closed. Otherwise the capacity is the slot's limit, minus the existing count when
     * the slot holds something, and never below zero. Exceptions are logged and treated as zero
     * capacity.
     */
    private static long getSlotRemainingCapacity(IInventorySlot slot, int slotIndex, PullEntry pullEntry, ItemStack proto) {
        if (slot == null || pullEntry == null || pullEntry.key == null) {
            return 0;
        }
        AEItemKey key = pullEntry.key;
        ItemStack existing = slot.getStack();
        try {
            if (!existing.isEmpty() && existing.getItem() != key.getItem()) {
                return 0;
            }
            ItemStack leftover = slot.insertItem(proto, Action.SIMULATE, AutomationType.INTERNAL);
            if (!leftover.isEmpty()) {
                return 0;
            }
            if (existing.isEmpty()) {
                return Math.max(0, slot.getLimit(proto));
            }
            return Math.max(0L, (long) slot.getLimit(existing) - existing.getCount());
        } catch (RuntimeException e) {
            LogThrottle.warn("ae2_input_slot_capacity",
                    "AE2 输入槽剩余容量查询异常, 视为不可插入: {}", e.toString());
            return 0;
        }
    }

    /**
     * Extracts up to amount of one key from the ME storage and fills the lanes marked in
     * reservedLaneMask, using the capacities in slotCaps. If a reserve floor applies, the request
     * is first cut to what can be taken while the floor stays in the network. The extraction is
     * tracked as a pending transfer, and anything not inserted is offered back to the network.
     * Extraction exceptions are rethrown to the caller once their cost has been charged.
     */
    static BatchResult pullBatchForType(Level level,
                                                Ae2OutputStateHolder state,
                                                appeng.api.stacks.AEItemKey key,
                                                int amount,
                                                long reserveFloor,
                                                MEStorage me,
                                                appeng.api.networking.security.IActionSource actionSource,
                                                List<IInventorySlot> slots,
                                                long[] slotCaps,
                                                Ae2InputLaneSnapshot laneSnapshot,
                                                ItemStack sampleStack,
                                                int laneStart,
                                                BlockPos pos,
                                                Ae2KeyBackoffRegistry<appeng.api.stacks.AEItemKey> keyFailureBackoff,
                                                Ae2FingerprintCache fingerprintCache,
                                                Ae2ExtractBudget extractBudget,
                                                long reservedLaneMask) {
        long now = level.getGameTime();
        Ae2PendingItemBuffer pending = state.getPendingItemBuffer();
        // Items taken out must be able to park in the pending buffer. If the buffer has no free
        // entry and cannot register this key, nothing is extracted.
        if (!pending.hasFreeEntrySlot() && !pending.canRegister(fingerprintCache.get(key, level.registryAccess()))) {
            LogThrottle.warn("ae2_pending_item_capacity",
                    "AE2 输入剩余物缓冲类型已满（{} 种），本轮跳过抽取（物品留在 ME 网络无损）key={}",
                    64, key);
            return BatchResult.skipped();
        }
        if (amount <= 0) return BatchResult.skipped();

        long reserveQueryCost = 0L;
        boolean pathologicalQuery = false;
        // 设置了保留下限时，先实时查询可提取量，只提取高于下限的部分。
        if (reserveFloor >= 0L) {
            // The live query asks for the floor plus the wanted amount, with saturating addition.
            // The cut-down request is then worked out from that answer.
            long reserveRequest = SaturatingMath.saturatingAdd(reserveFloor, amount);
            long queryStart = System.nanoTime();
            long reserveLimits;
            try {
                reserveLimits = Ae2NetworkInventoryView.liveExtractableAmount(
                        me, key, reserveRequest, actionSource);
            } catch (LinkageError | RuntimeException queryFailure) {
                // A failed query is still charged to every budget and marks the key as failed, so
                // a slow failure still throttles later attempts.
                long failedQueryCost = System.nanoTime() - queryStart;
                extractBudget.recordProbe(now, failedQueryCost);
                Ae2GlobalInsertBudget.recordCost(now, failedQueryCost, 5000000L);
                state.recordNetworkExtractCost(me, now, failedQueryCost, 300000L);
                if (keyFailureBackoff != null) {
                    keyFailureBackoff.recordFailure(
                            key,
                            System.nanoTime());
                }
                LogThrottle.warn("ae2_reserve_query",
                        "AE2 库存保留实时查询失败，本轮跳过抽取 key={}: {}", key, queryFailure.toString());
                return new BatchResult(0, failedQueryCost,
                        Ae2StorageHealth.isPathological(failedQueryCost), true, false, false);
            }
            reserveQueryCost = System.nanoTime() - queryStart;
            extractBudget.recordProbe(now, reserveQueryCost);
            Ae2GlobalInsertBudget.recordCost(now, reserveQueryCost, 5000000L);
            state.recordNetworkExtractCost(me, now, reserveQueryCost, 300000L);
            pathologicalQuery = Ae2StorageHealth.isPathological(reserveQueryCost);
            amount = Ae2FilterPullPolicy.reserveSafeRequest(amount, reserveLimits, reserveFloor);
            // If the floor leaves nothing to take, the key counts as succeeded unless the query
            // itself was pathologically slow.
            if (amount <= 0) {
                if (keyFailureBackoff != null) {
                    if (pathologicalQuery) {
                        keyFailureBackoff.recordFailure(key, System.nanoTime());
                    } else {
                        keyFailureBackoff.recordSuccess(key);
                    }
                }
                return new BatchResult(
                        0, reserveQueryCost, pathologicalQuery, pathologicalQuery,
                        !pathologicalQuery, !pathologicalQuery);
            }
        }

        // The transfer is started before the extraction, so a failure midway leaves a known record
        // that the caller's catch can recover.
        Ae2InputTransfer transfer = pending.transfer();
        transfer.beginExtract(
                () -> fingerprintCache.get(key, level.registryAccess()),
                amount);
        long t0 = System.nanoTime();
        long extractedNow;
        try {
            extractedNow = BulkItemPullScope.extract(sampleStack, () -> me.extract(
                    key,
                    transfer.offeredAmount(),
                    Actionable.MODULATE,
                    actionSource));
            // Only the amount actually returned by MODULATE is recorded as extracted. This can be
            // less than the amount offered.
            transfer.extracted(extractedNow);
        } catch (LinkageError | RuntimeException extractFailure) {
            // 提取抛出异常时同样记录耗时，再把异常交给调用方处理。
            long charged = System.nanoTime() - t0;
            extractBudget.record(now, charged);
            Ae2GlobalInsertBudget.recordCost(now, charged, 5000000L);
            state.recordNetworkExtractCost(me, now, charged, 300000L);
            throw extractFailure;
        }
        long extractCostNanos = System.nanoTime() - t0;
        extractBudget.record(now, extractCostNanos);
        Ae2GlobalInsertBudget.recordCost(now, extractCostNanos, 5000000L);
        state.recordNetworkExtractCost(me, now, extractCostNanos, 300000L);
        long pullExtractCost = Math.max(reserveQueryCost, extractCostNanos);

        boolean pathological = pathologicalQuery || Ae2StorageHealth.isPathological(extractCostNanos);
        // Nothing extracted ends the transfer at once and counts as a failure for this key.
        if (extractedNow <= 0) {
            transfer.finish(pending, now, false);
            if (keyFailureBackoff != null) {
                keyFailureBackoff.recordFailure(key, System.nanoTime());
            }
            return new BatchResult(
                    0, pullExtractCost, pathological, pathological, !pathological, false);
        }

        Ae2NetworkInventoryView.recordExtract(
                state,
                now,
                me,
                key,
                extractedNow);

        int insertedTotal = 0;
        int slotCount = slots.size();
        // 不超过64个槽时按预留lane位掩码分配，否则按顺序轮转扫描。
        boolean indexedScan = slotCount <= Long.SIZE;
        long candidateLanes = reservedLaneMask;
        for (int scanned = 0; transfer.knownAmount() > 0L
                && (indexedScan ? candidateLanes != 0L : scanned < slotCount); ) {
            int slot;
            if (indexedScan) {
                long rotated = candidateLanes & ((-1L) << laneStart);
                slot = Long.numberOfTrailingZeros(
                        rotated != 0L ? rotated : candidateLanes);
                candidateLanes &= ~(1L << slot);
            } else {
                slot = (laneStart + scanned++) % slotCount;
            }
            IInventorySlot laneSlot = slots.get(slot);
            // Each lane receives at most the capacity execute computed for it, and never more than
            // what the transfer still holds.
            int slotCap = SaturatingMath.saturatingToInt(slotCaps[slot]);
            if (laneSlot == null || slotCap <= 0) {
                continue;
            }
            int inserted = Ae2LeftoverReturner.insertIntoSlot(
                    transfer,
                    key,
                    laneSlot,
                    (int) Math.min(transfer.knownAmount(), slotCap),
                    slot);
            insertedTotal += inserted;
            // The snapshot is updated after each insert, so later entries in the same call see the
            // new counts.
            if (inserted > 0 && laneSnapshot != null) {
                laneSnapshot.refresh(slot, key);
            }
        }
        if (insertedTotal > 0 && keyFailureBackoff != null) {
            keyFailureBackoff.recordSuccess(key, System.nanoTime(),
                    Ae2StorageHealth.successfulExtractDelay(pullExtractCost));
        }

        // 仍有剩余且退还退避未生效时，尝试把剩余物品退回ME网络。
        boolean returnAttempted = false;
        // Leftover items are offered back to the network unless returns are currently backed off.
        // Otherwise they stay in the pending buffer.
        if (transfer.knownAmount() > 0
                && !state.getPushState().getReturnBackoff().shouldSkip(System.nanoTime())) {
            returnAttempted = Ae2LeftoverReturner.returnLeftoverToMe(
                    state,
                    me,
                    key,
                    actionSource,
                    now);
        }
        boolean leftoverRemains = transfer.knownAmount() > 0;
        boolean returnSucceeded = leftoverRemains && returnAttempted;
        transfer.finish(pending, now, false, 0, returnSucceeded);
        // The block entity is marked changed while leftovers remain, so the pending items get
        // saved.
        if (leftoverRemains && level.getBlockEntity(pos) != null) {
            level.getBlockEntity(pos).setChanged();
        }
        // A batch that needed a successful return counts as degraded rather than healthy. Example:
        // 64 extracted, 50 inserted and 14 returned gives degraded=true, healthy=false.
        boolean handoffHealthy = !pathological && !returnSucceeded;

        return new BatchResult(
                insertedTotal,
                pullExtractCost,
                pathological,
                returnSucceeded,
                handoffHealthy,
                false);
    }

    /**
     * 记录拉取异常：NPE与LinkageError按错误级别限流输出，其它异常按警告输出。
     */
    private static void handlePullException(Throwable exc, AEItemKey key) {
        // NPEs and linkage errors are logged at error level under their own keys. Every other
        // exception is a warning. The count shown is the process-wide total.
        long total = PULL_EXCEPTION_COUNTER.incrementAndGet();
        if (exc instanceof NullPointerException) {
            LogThrottle.error("ae2_pull_npe",
                    "AE2 拉取 NPE 异常 (累计 {} 次,5秒内仅首条输出) key={}: {}",
                    total, key, exc.toString(), exc);
        } else if (exc instanceof LinkageError) {
            LogThrottle.error("ae2_pull_linkage",
                    "AE2 拉取 LinkageError 异常 (累计 {} 次,5秒内仅首条输出) key={}: {}",
                    total, key, exc.toString(), exc);
        } else {
            LogThrottle.warn("ae2_input_pull",
                    "AE2 拉取异常 (第 {} 次) key={}", total, key, exc);
        }
        if (exc instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * networkWorkDeferred reports work that was held back rather than failed, so the host can
     * treat it as a retry.
     */
    record Result(long totalPulled,
                  boolean unlimitedAttempted,
                  boolean unlimitedSucceeded,
                  boolean networkWorkDeferred) {
    }

    record BatchResult(int insertedCount, long extractCostNanos,
                               boolean slowExtract, boolean degraded,
                               boolean healthy, boolean inventoryWaiting) {
        /**
         * A skipped batch sets no health flag, so on its own it leaves the input backoff
         * untouched.
         */
        static BatchResult skipped() {
            return new BatchResult(0, 0, false, false, false, false);
        }
    }

    /**
     * Mutable and reusable through reset. remaining counts down as items are inserted, and a
     * reserveFloor of -1 disables the reserve query. The component cache arrays only ever grow.
     * Within one batch, results are keyed by slot and by the identity of the lane stack.
     */
    static final class PullEntry {
        AEItemKey key;
        int remaining;
        boolean unlimited;
        boolean marked;
        boolean smelting;
        boolean combBlock;
        boolean resourceDeferred;
        long reserveFloor;
        long servedInWindow;
        // 按槽缓存组件匹配结果，以代数区分不同批次。
        private ItemStack[] componentMatchStacks = new ItemStack[0];
        private boolean[] componentMatchResults = new boolean[0];
        private int[] componentMatchGenerations = new int[0];
        private int componentMatchGeneration;
        private boolean componentMatchCacheActive;
        private int[] touchedSlots = new int[0];
        private int touchedSlotCount;
        private int keyPatchSize;
        private ResourceLocation keyBeeType;

        PullEntry(AEItemKey key, int remaining) {
            reset(key, remaining, false);
        }

        /**
         * Resets every flag and closes the component cache, so a reused entry carries nothing over
         * from its previous key.
         */
        void reset(AEItemKey key, int remaining, boolean unlimited) {
            this.key = key;
            this.remaining = remaining;
            this.unlimited = unlimited;
            this.marked = false;
            this.smelting = false;
            this.combBlock = false;
            this.resourceDeferred = false;
            this.reserveFloor = -1L;
            this.servedInWindow = 0L;
            clearComponentMatchCache();
        }

        /**
         * Grows the arrays when there are more lanes than before, then bumps the generation, which
         * makes earlier results stale without clearing them. If the counter wraps to zero, all
         * stamps are wiped and counting restarts at 1, so an old stamp can never match by chance.
         */
        void beginComponentMatchCache(int laneCount) {
            clearComponentMatchCache();
            if (laneCount > componentMatchStacks.length) {
                componentMatchStacks = Arrays.copyOf(componentMatchStacks, laneCount);
                componentMatchResults =
                        Arrays.copyOf(componentMatchResults, laneCount);
                componentMatchGenerations =
                        Arrays.copyOf(componentMatchGenerations, laneCount);
                touchedSlots = Arrays.copyOf(touchedSlots, laneCount);
            }
            componentMatchGeneration++;
            if (componentMatchGeneration == 0) {
                Arrays.fill(componentMatchGenerations, 0);
                componentMatchGeneration = 1;
            }
            componentMatchCacheActive = true;
            prepareKeyComponents();
        }

        /**
         * Works out the key's component patch size and bee type once per batch, rather than once
         * per slot check.
         */
        private void prepareKeyComponents() {
            AEItemKey currentKey = this.key;
            if (currentKey == null) {
                keyPatchSize = 0;
                keyBeeType = null;
                return;
            }
            ItemStack keyStack = currentKey.getReadOnlyStack();
            keyPatchSize = keyStack.getComponentsPatch().size();
            keyBeeType = Ae2InputLaneSnapshot.singleBeeType(
                    keyStack,
                    currentKey.getItem(),
                    keyPatchSize);
        }

        /**
         * A hit requires the same generation and the very same stack object. Fast paths: no
         * components on either side is a match, and a single component on each side with known bee
         * types compares those types. Anything else falls back to a full item and component
         * comparison.
         */
        boolean matchesComponents(int slot, ItemStack laneStack,
                                  ItemStack sampleStack, int patchSize,
                                  ResourceLocation beeType) {
            boolean cacheable = componentMatchCacheActive
                    && slot >= 0 && slot < componentMatchStacks.length;
            if (cacheable
                    && componentMatchGenerations[slot] == componentMatchGeneration
                    && componentMatchStacks[slot] == laneStack) {
                return componentMatchResults[slot];
            }
            if (patchSize == 0 && keyPatchSize == 0) {
                return cacheComponentMatch(slot, laneStack, cacheable, true);
            }
            if (patchSize == 1 && keyPatchSize == 1
                    && beeType != null && keyBeeType != null) {
                return cacheComponentMatch(slot, laneStack, cacheable,
                        beeType == keyBeeType || beeType.equals(keyBeeType));
            }
            return cacheComponentMatch(slot, laneStack, cacheable,
                    ItemStack.isSameItemSameComponents(laneStack, sampleStack));
        }

        private boolean cacheComponentMatch(
                int slot, ItemStack laneStack, boolean cacheable, boolean matches) {
            if (cacheable) {
                touchSlot(slot);
                componentMatchGenerations[slot] = componentMatchGeneration;
                componentMatchStacks[slot] = laneStack;
                componentMatchResults[slot] = matches;
            }
            return matches;
        }

        /**
         * A slot is listed only the first time it is stored since the last clear, because a null
         * stack marks it untouched. The list therefore never exceeds the array length.
         */
        private void touchSlot(int slot) {
            if (componentMatchStacks[slot] == null) {
                touchedSlots[touchedSlotCount++] = slot;
            }
        }

        /**
         * Only the listed slots are nulled, so clearing costs as much as the slots used, not the
         * lane count. The stale stamps and results left behind are ignored once the generation
         * moves on.
         */
        void clearComponentMatchCache() {
            for (int touchedIndex = 0; touchedIndex < touchedSlotCount; touchedIndex++) {
                componentMatchStacks[touchedSlots[touchedIndex]] = null;
            }
            touchedSlotCount = 0;
            componentMatchCacheActive = false;
            keyPatchSize = 0;
            keyBeeType = null;
        }
    }
}
