package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.mek.TickAccelTracker;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Everything one machine keeps about its AE2 integration: the switches (saved, see
 * {@link Ae2PerTileStateNbtCodec}), the input and tag filters, the assets in flight (pending input
 * items, the output ledger and the energy transfer) and the unsaved runtime state (grid node, push
 * state, reusable buffers, resource output, network work budgets).
 *
 * <p>The class itself does not need AE2: machines hold one whether AE2 is loaded or not, and the
 * AE2-typed parts (node, buffers, resource output) are kept as plain objects.
 */
public final class Ae2OutputStateHolder {
    /** Resource probes one machine may start per game tick. */
    private static final int MAX_PROBES_PER_TICK = 8;

    private final Ae2PushStateHolder pushState = new Ae2PushStateHolder();
    private final Ae2PendingItemBuffer pendingItemBuffer = new Ae2PendingItemBuffer();
    private final Ae2OutputLedger outputLedger = new Ae2OutputLedger();
    private final Ae2EnergyTransfer energyTransfer = new Ae2EnergyTransfer();
    private final Ae2InputTagFilter tagFilter = new Ae2InputTagFilter();
    private final TickAccelTracker tickAccelTracker = new TickAccelTracker();
    private Ae2InputFilter inputFilter;
    /** A saved input filter not restored yet (AE2 absent or data unreadable); saved back unchanged. */
    private Tag deferredInputFilter;

    private boolean aeItemOutputEnabled = true;
    private boolean aeFluidOutputEnabled = true;
    private boolean aeItemInputEnabled;
    private boolean aeInputNbtIgnore = true;
    private boolean smeltingCompatEnabled;
    private boolean centrifugeDirectAeOutputEnabled;
    private boolean directContainerOutputEnabled = true;

    private long outputRevision;
    private Object gridNode;
    private Object reusableBuffers;
    private Object resourceOutput;
    private long networkWorker;
    private long probeTick = Long.MIN_VALUE;
    private int probes;

    // ==================== Saved state ====================

    /**
     * Writes the whole per-machine state: switches, filters, pending input items, the output ledger
     * and the input and energy transfers in flight.
     */
    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        Ae2PerTileStateNbtCodec.save(this, tag);
        Ae2PerTileStateNbtCodec.savePendingItems(this, tag);
    }

    /** Replaces the whole per-machine state with what {@link #save} wrote. */
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        Ae2PerTileStateNbtCodec.load(this, tag);
        Ae2PerTileStateNbtCodec.loadPendingItems(this, tag);
    }

    /** Writes the switches and filters (what travels with the machine's item). */
    public void saveSettings(CompoundTag tag) {
        Ae2PerTileStateNbtCodec.save(this, tag);
    }

    /** Reads the switches and filters; missing keys fall back to their defaults. */
    public void loadSettings(CompoundTag tag) {
        Ae2PerTileStateNbtCodec.load(this, tag);
    }

    public boolean isAeItemOutputEnabled() {
        return aeItemOutputEnabled;
    }

    public void setAeItemOutputEnabled(boolean enabled) {
        if (aeItemOutputEnabled != enabled) {
            aeItemOutputEnabled = enabled;
            outputRevision++;
        }
    }

    public boolean isAeFluidOutputEnabled() {
        return aeFluidOutputEnabled;
    }

    public void setAeFluidOutputEnabled(boolean enabled) {
        if (aeFluidOutputEnabled != enabled) {
            aeFluidOutputEnabled = enabled;
            outputRevision++;
        }
    }

    public boolean isAeItemInputEnabled() {
        return aeItemInputEnabled;
    }

    public void setAeItemInputEnabled(boolean enabled) {
        aeItemInputEnabled = enabled;
    }

    /** Input filter rows also match the same item with other components. */
    public boolean isAeInputNbtIgnore() {
        return aeInputNbtIgnore;
    }

    public void setAeInputNbtIgnore(boolean ignore) {
        aeInputNbtIgnore = ignore;
    }

    public boolean isSmeltingCompatEnabled() {
        return smeltingCompatEnabled;
    }

    public void setSmeltingCompatEnabled(boolean enabled) {
        smeltingCompatEnabled = enabled;
    }

    /** Finished centrifuge produce goes to ME before the local output slots. */
    public boolean isCentrifugeDirectAeOutputEnabled() {
        return centrifugeDirectAeOutputEnabled;
    }

    public void setCentrifugeDirectAeOutputEnabled(boolean enabled) {
        if (centrifugeDirectAeOutputEnabled != enabled) {
            centrifugeDirectAeOutputEnabled = enabled;
            outputRevision++;
        }
    }

    public boolean isDirectContainerOutputEnabled() {
        return directContainerOutputEnabled;
    }

    public void setDirectContainerOutputEnabled(boolean enabled) {
        if (directContainerOutputEnabled != enabled) {
            directContainerOutputEnabled = enabled;
            outputRevision++;
        }
    }

    public void toggleDirectContainerOutputEnabled() {
        setDirectContainerOutputEnabled(!directContainerOutputEnabled);
    }

    /**
     * Always false: input a lane cannot process goes back through the pending buffer at once
     * (see {@code Ae2CentrifugeInputReturnService}), so no return check is ever left pending.
     */
    public boolean isUnprocessableInputReturnCheckPending() {
        return false;
    }

    /** Pulling runs while item input is on and no saved filter is still waiting to be restored. */
    public boolean isInputPullEnabled() {
        return aeItemInputEnabled && deferredInputFilter == null;
    }

    // ==================== Filters ====================

    public Ae2InputFilter getAeInputFilter() {
        return inputFilter;
    }

    public Ae2InputFilter getOrCreateInputFilter() {
        if (inputFilter == null) {
            inputFilter = new Ae2InputFilter();
        }
        return inputFilter;
    }

    public Ae2InputTagFilter getAeTagFilter() {
        return tagFilter;
    }

    public Tag getDeferredInputFilter() {
        return deferredInputFilter;
    }

    public void setDeferredInputFilter(Tag filter) {
        deferredInputFilter = filter;
    }

    public boolean hasDeferredInputFilter() {
        return deferredInputFilter != null;
    }

    /** Tries again to restore a saved filter that could not be restored on load. */
    public void retryInputFilterData() {
        Ae2PerTileStateNbtCodec.restoreInputFilter(this);
    }

    // ==================== Assets in flight ====================

    public Ae2PendingItemBuffer getPendingItemBuffer() {
        return pendingItemBuffer;
    }

    public Ae2OutputLedger getOutputLedger() {
        return outputLedger;
    }

    public Ae2EnergyTransfer getEnergyTransfer() {
        return energyTransfer;
    }

    // ==================== Runtime ====================

    /** Changes whenever something that decides where output may go changed. */
    public long getOutputRevision() {
        return outputRevision;
    }

    public Ae2PushStateHolder getPushState() {
        return pushState;
    }

    public TickAccelTracker getTickAccelTracker() {
        return tickAccelTracker;
    }

    /** The machine's managed grid node, or null while it has none. */
    public Object getAe2GridNode() {
        return gridNode;
    }

    void setAe2GridNode(Object node) {
        gridNode = node;
        onGridChanged();
    }

    /** The node joined, left or changed its grid. */
    void onGridChanged() {
        outputRevision++;
        pushState.invalidateNodeState();
    }

    /** The machine's {@link Ae2PushBuffers}, or null before the first ME work. */
    public Object getReusableBuffers() {
        return reusableBuffers;
    }

    void setReusableBuffers(Object buffers) {
        reusableBuffers = buffers;
    }

    /** The machine's {@link Ae2ResourceOutput}, or null. */
    public Object getResourceOutput() {
        return resourceOutput;
    }

    public void setResourceOutput(Object output) {
        resourceOutput = output;
    }

    /** A resource route that was refused became available: input pulling may resume at once. */
    public void onResourceOutputRecovered() {
        pushState.getInputBackoff().recordSuccess();
    }

    // ==================== Network work budgets ====================

    /** True when this machine may do work on the network (or other scope) in this tick. */
    public boolean tryAcquireNetworkWork(Object scope, long tick) {
        return scope != null && Ae2NetworkWorkCoordinator.tryAcquireResolved(
                Ae2NetworkWorkCoordinator.resolve(scope), worker(), tick);
    }

    public boolean tryAcquireNetworkExtract(MEStorage storage, long tick) {
        return tryAcquireNetworkWork(storage, tick);
    }

    /** Network work for a resource routing probe, at most {@link #MAX_PROBES_PER_TICK} per tick. */
    public boolean tryAcquireResourceProbe(Object scope, long tick) {
        if (probeTick != tick) {
            probeTick = tick;
            probes = 0;
        }
        if (probes >= MAX_PROBES_PER_TICK || !tryAcquireNetworkWork(scope, tick)) {
            return false;
        }
        probes++;
        return true;
    }

    public void recordNetworkExtractCost(MEStorage storage, long tick, long costNanos, long thresholdNanos) {
        recordNetworkCost(storage, tick, costNanos, thresholdNanos);
    }

    public void recordNetworkCost(Object scope, long tick, long costNanos, long thresholdNanos) {
        Ae2NetworkWorkCoordinator.recordResolvedCost(Ae2NetworkWorkCoordinator.resolve(scope), tick, costNanos,
                thresholdNanos);
    }

    /** The machine leaves the world: its network claims, buffers and cached node state go. */
    void releaseRuntime() {
        if (networkWorker != 0L) {
            Ae2NetworkWorkCoordinator.releaseAll(networkWorker);
        }
        reusableBuffers = null;
        pushState.invalidateNodeState();
    }

    private long worker() {
        if (networkWorker == 0L) {
            networkWorker = Ae2NetworkWorkCoordinator.createWorkerId();
        }
        return networkWorker;
    }
}
