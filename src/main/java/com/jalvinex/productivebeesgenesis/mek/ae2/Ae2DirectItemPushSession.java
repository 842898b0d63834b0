package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

/**
 * One machine's part in the shared ME item inserts of a server tick ({@link Ae2DeferredItemOutputs}):
 * the network it inserts into, the shared action source and the tick, plus the budgets and key
 * backoff that decide whether it may take part.
 */
final class Ae2DirectItemPushSession {
    private final Ae2PushBuffers buffers;
    private final MEStorage target;
    private final IActionSource source;
    private final long tick;

    Ae2DirectItemPushSession(Ae2PushBuffers buffers, MEStorage target, IActionSource source, long tick) {
        this.buffers = buffers;
        this.target = target;
        this.source = source;
        this.tick = tick;
    }

    MEStorage batchTarget() {
        return target;
    }

    IActionSource batchSource() {
        return source;
    }

    long batchTick() {
        return tick;
    }

    /** True while the machine's and the server's budgets allow an insert and the key is not backing off. */
    boolean canReserve(AEItemKey key) {
        return !Ae2GlobalInsertBudget.isExhausted(tick)
                && !buffers.insertCostTracker.isExhausted(tick)
                && !buffers.outputKeyBackoff.shouldSkip(key, System.nanoTime());
    }

    /**
     * Inserts a whole shared batch through this machine (the caller acquired the network work); the
     * cost is charged to the participants afterwards.
     */
    long insertBatch(AEItemKey key, long amount) {
        return buffers.measuredStorage.prepare(target, tick, buffers.insertCostTracker).insertShared(key, amount, source);
    }

    long batchCostNanos() {
        return buffers.measuredStorage.lastCostNanos();
    }

    /** This machine's share of a shared insert: its cost, and the key's backoff by the outcome. */
    void recordBatch(MEStorage storage, long batchTick, AEItemKey key, long accepted, boolean success, long costNanos) {
        buffers.insertCostTracker.recordForNetwork(storage, batchTick, costNanos);
        long now = System.nanoTime();
        if (success && accepted > 0L) {
            buffers.outputKeyBackoff.recordSuccess(key, now, buffers.insertCostTracker.successDelayNanos());
        } else {
            buffers.outputKeyBackoff.recordFailure(key, now);
        }
    }
}
