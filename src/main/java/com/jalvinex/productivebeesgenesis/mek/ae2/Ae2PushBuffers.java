package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

/**
 * The reusable per-machine helpers of the ME push and pull paths: budgets, caches and backoffs that
 * only make sense while AE2 is loaded. Made on first use by {@link Ae2OutputPusher#getReusableBuffers}
 * and kept by the machine's {@link Ae2OutputStateHolder}; not saved.
 */
final class Ae2PushBuffers {
    final Ae2ExtractBudget extractBudget = new Ae2ExtractBudget();
    final Ae2InsertCostTracker insertCostTracker = new Ae2InsertCostTracker();
    final Ae2FingerprintCache fingerprintCache = new Ae2FingerprintCache();
    final Ae2MeasuredStorage measuredStorage = new Ae2MeasuredStorage();
    final Ae2ResourceInputGate resourceGate = new Ae2ResourceInputGate();
    final Ae2NetworkInventoryView.Stock networkStock = new Ae2NetworkInventoryView.Stock();
    /** Input keys the network failed to hand out. */
    final Ae2KeyBackoffRegistry<AEItemKey> inputKeyBackoff = new Ae2KeyBackoffRegistry<>();
    /** Output keys the network refused to take. */
    final Ae2KeyBackoffRegistry<AEItemKey> outputKeyBackoff = new Ae2KeyBackoffRegistry<>();
    final Ae2InputFairnessScheduler inputFairness = new Ae2InputFairnessScheduler();
    /** Where the next input candidate scan starts in the network's stock list. */
    int inputStockCursor;
    private long[] inputSlotCapacities = new long[0];
    private AeItemKeyCache outputKeys = new AeItemKeyCache(0);
    private int outputKeyLanes;

    /**
     * A scratch array of at least {@code lanes} entries, reused between pulls; its contents are
     * whatever the last user left.
     */
    long[] borrowInputSlotCapacities(int lanes) {
        if (inputSlotCapacities.length < lanes) {
            inputSlotCapacities = new long[lanes];
        }
        return inputSlotCapacities;
    }

    /**
     * Keys of the output slots, one entry per lane and output ({@link AeItemKeyCache#SLOTS_PER_PROCESS}
     * per lane); rebuilt when the lane count changes.
     */
    AeItemKeyCache outputKeys(int lanes) {
        if (outputKeyLanes != lanes) {
            outputKeyLanes = lanes;
            outputKeys = new AeItemKeyCache(lanes * AeItemKeyCache.SLOTS_PER_PROCESS);
        }
        return outputKeys;
    }
}
