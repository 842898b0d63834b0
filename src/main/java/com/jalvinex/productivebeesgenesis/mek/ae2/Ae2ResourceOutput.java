/*
 * Pushes balances from a resource account into an Applied Energistics 2 ME network, either through
 * a grid node it creates for a standalone output port or through the grid node of a host machine.
 * tick does work at most once per overworld game tick, on the server thread. It checks the host,
 * the source reference and the node, then walks the account's keys round-robin and hands each
 * amount to ResourceHostApi.transfer with an insert into the network storage. Output-wide and
 * per-key retry deadlines spread failed and refused inserts over later ticks, while a work
 * coordinator, a global budget and an insert cost tracker cap the work done in each tick. A
 * runtime or linkage failure disconnects the output and backs off until the host, account or
 * machine node changes.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.AECapabilities;
import appeng.api.features.IPlayerRegistry;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputAccess;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcPlayerOutput;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class Ae2ResourceOutput implements IInWorldGridNodeHost {
    /**
     * Tag name under which the own grid node's data is saved, and which is checked in the port's
     * node data before loading.
     */
    public static final String NODE_TAG = "resource_me_node";

    private final ResourceOutputAccess port;
    private final BlockEntity machineHost;
    private final long worker;
    private final Ae2OutputStateHolder machineState;
    /**
     * Holds the resolved AE key and backoff state for each key; order lists the same keys by
     * insertion so the cursor can pick them by index.
     */
    private final Map<ResourceKey, KeyState> keys = new LinkedHashMap<>();
    private final List<ResourceKey> order = new ArrayList<>();
    private final Ae2MeasuredStorage measuredStorage = new Ae2MeasuredStorage();
    private final Ae2InsertCostTracker standaloneCost = new Ae2InsertCostTracker();
    private IManagedGridNode ownNode;
    private MEStorage network;
    /**
     * Coordinator state resolved for the current network in standalone form; the machine form
     * leaves it null and goes through machineState instead.
     */
    private Object networkState;
    /**
     * Overworld game time of the last run, so a second tick in the same game tick does nothing.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Map instance last returned by the account; keys are merged again only when a different
     * instance is seen.
     */
    private Map<ResourceKey, Long> observedBalances;
    private int cursor;
    private long keyRevision = Long.MIN_VALUE;
    private boolean broken;
    /**
     * Game tick before which tick stays idle after a failure, unless recoveryChanged reports a
     * change.
     */
    private long retryAt;
    /**
     * The source reference, account, machine node and its active state are recorded at each
     * attempt, and recoveryChanged compares against them to end a backoff early.
     */
    private ResourceAccount.Reference failedSource;
    private ResourceAccount failedAccount;
    private IGridNode failedNode;
    private boolean failedNodeActive;
    /**
     * Keeps the failure log to one entry until a pass reaches the online state again.
     */
    private boolean reportedFailure;
    private ResourceAccount.Reference source;
    private boolean machineMode;
    private ResourceKey requestedKey;

    /**
     * Standalone form: reads its host and settings from the port and takes its own worker id for
     * the network work coordinator.
     */
    public Ae2ResourceOutput(ResourceOutputAccess port) {
        this.port = port;
        machineHost = null;
        machineState = null;
        worker = Ae2NetworkWorkCoordinator.createWorkerId();
    }

    /**
     * Machine form: the block entity is the host, and network work is shared through the machine's
     * state holder, so the worker id is left at zero.
     */
    Ae2ResourceOutput(BlockEntity host, Ae2OutputStateHolder machineState) {
        port = null;
        machineHost = host;
        this.machineState = Objects.requireNonNull(machineState);
        worker = 0L;
    }

    /**
     * Creates the machine's output lazily in its state holder and ticks it; does nothing unless
     * the block entity has a resource host with a source reference and a state holder.
     */
    public static void tickMachine(IAe2OutputHostBase machine) {
        if (!(machine instanceof BlockEntity blockEntity)) return;
        ResourceHiveHost migration = ResourceHiveHost.existing(blockEntity);
        if (migration == null || migration.reference() == null) return;
        Ae2OutputStateHolder state = machine.productivebeesgenesis$getAe2StateHolder();
        if (state == null) return;
        if (state.getResourceOutput() == null) {
            state.setResourceOutput(new Ae2ResourceOutput(blockEntity, state));
        }
        ((Ae2ResourceOutput) state.getResourceOutput()).tick();
    }

    /**
     * Closes and drops the held output, so the next tickMachine or requestOutput builds a fresh
     * one.
     */
    public static void closeMachine(IAe2OutputHostBase machine) {
        Ae2OutputStateHolder state = machine.productivebeesgenesis$getAe2StateHolder();
        if (state == null || !(state.getResourceOutput() instanceof Ae2ResourceOutput output)) return;
        output.close();
        state.setResourceOutput(null);
    }

    /**
     * Clears the output-wide and per-key retry deadlines and marks the key so the next scan starts
     * at it, then ticks at once; if this game tick already ran, the marked key waits for the next
     * tick.
     */
    public static void requestOutput(BlockEntity blockEntity, ResourceKey key) {
        if (!(blockEntity instanceof IAe2OutputHostBase machine)) return;
        Ae2OutputStateHolder state = machine.productivebeesgenesis$getAe2StateHolder();
        if (state == null) return;
        if (state.getResourceOutput() == null) {
            state.setResourceOutput(new Ae2ResourceOutput(blockEntity, state));
        }
        Ae2ResourceOutput output = (Ae2ResourceOutput) state.getResourceOutput();
        output.retryAt = 0L; output.requestedKey = key;
        KeyState keyState = output.keys.get(key); if (keyState != null) keyState.retryAt = 0L;
        output.tick();
    }

    /**
     * In each tick, at most 32 keys are looked at and at most 4 transfers complete.
     */
    private static final int MAX_SCANS = 32;
    private static final int MAX_TRANSFERS = 4;

    /**
     * key is the resolved AE key, or null until it is resolved; failures counts consecutive
     * refusals and is capped at 5.
     */
    private static final class KeyState { AEKey key; long retryAt; int failures; }

    /**
     * In machine form, the host counts only while it is in a server level, is not removed and is
     * still the block entity at its position; otherwise this returns null, which makes tick
     * disconnect.
     */
    private BlockEntity sourceHost() {
        if (machineHost == null) return port.sourceHost();
        return machineHost.getLevel() instanceof ServerLevel level && !machineHost.isRemoved()
                && level.getBlockEntity(machineHost.getBlockPos()) == machineHost ? machineHost : null;
    }

    private boolean enabled(ResourceHiveHost migration) {
        return machineHost == null ? port.meOutputEnabled() : migration.meOutputEnabled();
    }

    /**
     * Machine hosts get no node host from this capability, so the machine's own grid node is the
     * one that is found.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        ResourceContent.registerHostCapability(event, AECapabilities.IN_WORLD_GRID_NODE_HOST, (object, context) ->
                object.sourceHost() instanceof IAe2OutputHostBase ? null : (IInWorldGridNodeHost) object.meNodeHost());
    }

    @Override
    public IGridNode getGridNode(Direction direction) {
        // Only the standalone form exposes its node, and only while it is not closed, has a host
        // and is not in machine mode.
        return port != null && !broken && port.sourceHost() != null && !machineMode && ownNode != null ? ownNode.getNode() : null;
    }

    public void tick() {
        BlockEntity entity = sourceHost();
        // A lost host releases the network and the own node.
        if (entity == null) {
            disconnect();
            return;
        }
        // Work happens only in a server level on the server thread; any other call does nothing.
        if (entity.getLevel() instanceof ServerLevel candidateLevel && candidateLevel.getServer().isSameThread()) {
            long tick = candidateLevel.getServer().overworld().getGameTime();
            if (lastTick == tick || broken) return;
            lastTick = tick;
            try {
                // While backing off, only a change seen by recoveryChanged ends the wait early.
                if (tick < retryAt && !recoveryChanged(entity, candidateLevel)) return;
                retryAt = 0L;
                BlockEntity host = sourceHost();
                if (host == null) { disconnect(); return; }
                // A port whose host has become a machine hands over to the machine's own output.
                if (machineHost == null && host instanceof IAe2OutputHostBase machine) {
                    disconnect();
                    tickMachine(machine);
                    return;
                }
                ResourceHiveHost migration = ResourceHiveHost.existing(host);
                if (migration == null || migration.reference() == null) {
                    disconnect();
                    return;
                }
                // Recorded before the calls below that may throw, so a failure still leaves an
                // account for recoveryChanged to compare.
                failedAccount = ResourceRuntime.accounts(candidateLevel.getServer()).accounts().find(migration.reference().sourceId());
                failedNode = currentMachineNode(host);
                failedNodeActive = failedNode != null && failedNode.isActive();
                if (machineHost != null) {
                    ResourceHiveHost.ensureMechanical(host);
                    migration.migrateMeOutput(host);
                }
                ResourceAccount currentAccount = migration.account(host);
                failedAccount = currentAccount;
                boolean currentMachineMode = host instanceof IAe2OutputHostBase;
                // A new source or a switch between modes drops the network, the own node and all
                // key state before going on.
                if (!Objects.equals(source, migration.reference()) || machineMode != currentMachineMode) {
                    disconnect(); source = migration.reference(); machineMode = currentMachineMode;
                }
                IGridNode node;
                if (currentMachineMode) {
                    node = ((IAe2OutputHostBase) host).productivebeesgenesis$getAe2GridNode() instanceof IManagedGridNode managedNode
                            ? managedNode.getNode() : null;
                } else {
                    if (ownNode == null) {
                        CompoundTag nodeData = port.meNodeData();
                        // A saved entry that is not a compound throws and goes to the failure path
                        // instead of being loaded.
                        if (nodeData.contains(NODE_TAG) && !nodeData.contains(NODE_TAG, CompoundTag.TAG_COMPOUND)) {
                            throw new IllegalStateException("Invalid saved resource ME node");
                        }
                        // Node saves mark the port changed, and any grid change drops the cached
                        // network so the next tick resolves the storage again.
                        ownNode = GridHelper.createManagedNode(this, new IGridNodeListener<>() {
                                    @Override public void onSaveChanges(Ae2ResourceOutput nodeOwner, IGridNode changedNode) {
                                        port.setChanged();
                                    }

                                    @Override
                                    public void onGridChanged(Ae2ResourceOutput nodeOwner, IGridNode changedNode) {
                                        changeNetwork(null);
                                    }
                                }).setInWorldNode(true)
                                .setExposedOnSides(EnumSet.allOf(Direction.class))
                                .setFlags(GridFlags.REQUIRE_CHANNEL)
                                .setIdlePowerUsage(0.0D).setTagName(NODE_TAG)
                                .setVisualRepresentation(host.getBlockState().getBlock());
                        // Loads from the port's data, which disconnect fills, so the node's saved
                        // state carries over when it is rebuilt.
                        ownNode.loadFromNBT(port.meNodeData());
                        // The owner is set from the account's owner before and after create, and
                        // the following check throws if the node's profile still does not match.
                        ownNode.setOwningPlayerId(IPlayerRegistry.getMapping(candidateLevel)
                                .getPlayerId(currentAccount.owner()));
                        ownNode.create(candidateLevel, port.getBlockPos());
                        ownNode.setOwningPlayerId(IPlayerRegistry.getMapping(candidateLevel)
                                .getPlayerId(currentAccount.owner()));
                        if (!currentAccount.owner().equals(ownNode.getNode().getOwningPlayerProfileId())) {
                            throw new IllegalStateException("Resource ME node owner does not match its account");
                        }
                        // Neighbours must query the capability again to see the new node.
                        port.invalidateCapabilities();
                    }
                    node = ownNode.getNode();
                }
                // Only a machine node is tracked for recovery, matching currentMachineNode, which
                // returns null for other hosts.
                failedNode = currentMachineMode ? node : null;
                failedNodeActive = failedNode != null && failedNode.isActive();
                // Any unmet condition leaves the network; the status is offline when output is
                // wanted but cannot run, and disabled when it is turned off.
                if (!enabled(migration) || node == null || !node.isActive()
                        || !ResourceHiveHost.ready(host)
                        || !currentAccount.canExtract(source)
                        || currentMachineMode
                                && !((IAe2OutputHostBase) host).productivebeesgenesis$isOutputPushEnabled()) {
                    changeNetwork(null);
                    migration.meStatus(enabled(migration)
                            && (!currentMachineMode || ((IAe2OutputHostBase) host).productivebeesgenesis$isOutputPushEnabled())
                            ? "offline" : "disabled");
                    return;
                }
                IGrid grid = node.getGrid();
                MEStorage networkStorage = grid.getStorageService().getInventory();
                changeNetwork(networkStorage);
                migration.meStatus("online");
                // A pass that gets online lets the next failure be logged again.
                reportedFailure = false;
                long keyVersion = ProductiveBeesGenesis.RECIPE_VERSION.get();
                // A new recipe version drops all resolved keys so they are bridged again.
                if (keyRevision != keyVersion) { clearKeys(); keyRevision = keyVersion; }
                Map<ResourceKey, Long> snapshot = currentAccount.available();
                if (snapshot.isEmpty()) return;
                // Machine mode shares the insert cost tracker from the machine's reusable buffers;
                // standalone uses its own.
                Ae2InsertCostTracker cost = currentMachineMode
                        ? Ae2OutputPusher.getReusableBuffers(
                                ((IAe2OutputHostBase) host).productivebeesgenesis$getAe2StateHolder(),
                                (IAe2OutputHostBase) host).insertCostTracker
                        : standaloneCost;
                cost.useNetwork(networkStorage);
                if (cost.isExhausted(tick)) return;
                if (observedBalances != snapshot) {
                    // Start over instead of letting the tracked key set grow without bound
                    long added = snapshot.keySet().stream().filter(key -> !keys.containsKey(key)).count();
                    // Example: 500 tracked keys plus 20 new ones exceed 512, so all key state is
                    // cleared and then rebuilt from the snapshot.
                    if (keys.size() + added > 512L) clearKeys();
                    for (ResourceKey key : snapshot.keySet()) {
                        if (keys.putIfAbsent(key, new KeyState()) == null) order.add(key);
                    }
                    observedBalances = snapshot;
                }
                if (order.isEmpty()) return;
                // Stops if this output cannot get its share of network work or the global budget
                // is spent.
                if (!tryAcquireNetworkWork(tick) || Ae2GlobalInsertBudget.isExhausted(tick)) return;
                // A requested key becomes the scan start if it is tracked, and it is consumed
                // either way.
                if (requestedKey != null) {
                    int requested = order.indexOf(requestedKey);
                    if (requested >= 0) cursor = requested;
                    requestedKey = null;
                }
                int completed = 0;
                int attempts = Math.min(MAX_SCANS, order.size());
                for (int step = 0; step < attempts; step++) {
                    // Example: with 5 keys and cursor 7, floorMod picks index 2, and the 5 steps
                    // visit 2, 3, 4, 0 and 1, so no key is visited twice in a tick.
                    ResourceKey resourceKey = order.get(Math.floorMod(cursor++, order.size()));
                    // Reads the live balance rather than the snapshot, since earlier transfers in
                    // this loop may have changed it.
                    long amount = currentAccount.available().getOrDefault(resourceKey, 0L);
                    if (amount == 0L || !currentAccount.canExtract(source, resourceKey)) continue;
                    // EMC is left alone when ProjectE is loaded and the host has an EMC player
                    // recipient.
                    if (ResourceTypes.EMC.equals(resourceKey) && ModList.get().isLoaded("projecte")
                            && ResourceEmcPlayerOutput.hasRecipient(host)) {
                        continue;
                    }
                    KeyState keyState = keys.get(resourceKey);
                    // A waiting key still reports a status: missing_bridge if unresolved, full
                    // after refusals, otherwise online.
                    if (tick < keyState.retryAt) {
                        migration.meStatus(keyState.key == null ? "missing_bridge"
                                : keyState.failures > 0 ? "full" : "online");
                        continue;
                    }
                    // Resolution is cached on the key state; a key with no bridge is retried after
                    // 40 ticks.
                    if (keyState.key == null) keyState.key = Ae2ResourceKeyBridge.resolve(candidateLevel.registryAccess(), resourceKey);
                    if (keyState.key == null) {
                        migration.meStatus("missing_bridge"); keyState.retryAt = tick + 40L;
                        continue;
                    }
                    ResourceAccount.Reference expectedSource = source;
                    BlockEntity expectedHost = host;
                    // Passed into the insert, this check throws if the host, the setting, the
                    // source, the node, the grid or the storage changed since the pass began,
                    // which sends the tick to the failure path.
                    Runnable check = () -> {
                        if (sourceHost() != expectedHost || !enabled(migration)
                                || (currentMachineMode && !((IAe2OutputHostBase) expectedHost)
                                        .productivebeesgenesis$isOutputPushEnabled())
                                || !expectedSource.equals(migration.reference())
                                || !node.isActive() || node.getGrid() != grid
                                || grid.getStorageService().getInventory() != networkStorage) {
                            throw new IllegalStateException("Resource source or ME network changed during output");
                        }
                    };
                    IActionSource actionSource = IActionSource.ofMachine(() -> node);
                    // Points the measuring storage at this network, tick and cost tracker before
                    // each transfer.
                    measuredStorage.prepare(networkStorage, tick, cost);
                    RuntimeException transferFailure = null;
                    try {
                        long accepted = ResourceHostApi.transfer(host, resourceKey, amount,
                                request -> Ae2ResourceTransfer.insert(grid.getEnergyService(), measuredStorage, keyState.key,
                                        request.amount(), actionSource, check));
                        // Exponential backoff while the network keeps refusing this key
                        keyState.failures = accepted > 0L ? 0 : Math.min(5, keyState.failures + 1);
                        migration.meStatus(accepted > 0L ? "online" : "full");
                        // Example: 50,000,000 ns is one 50 ms tick, so a success delay of 120 ms
                        // waits 2 ticks; refusals wait 1 << failures, which is 2 ticks after the
                        // first and 32 at most.
                        long yieldTicks = Math.max(1L, cost.successDelayNanos() / 50_000_000L);
                        keyState.retryAt = tick + (accepted > 0L ? yieldTicks : 1L << keyState.failures);
                    } catch (RuntimeException exception) {
                        transferFailure = exception;
                        // A key whose transfer throws waits 40 ticks; the exception is dropped
                        // when the account has a transfer ticket, and the key then still counts as
                        // completed.
                        keyState.retryAt = tick + 40L;
                        if (currentAccount.transferTicket() != null) transferFailure = null;
                    }
                    if (transferFailure != null) throw transferFailure;
                    completed++;
                    // The pass ends after 4 transfers, when the source can no longer extract, when
                    // a budget or the cost tracker is spent, or when network work cannot be had
                    // again.
                    if (completed >= MAX_TRANSFERS || !currentAccount.canExtract(source)
                            || Ae2GlobalInsertBudget.isExhausted(tick) || cost.isExhausted(tick)
                            || !tryAcquireNetworkWork(tick)) return;
                }
            } catch (RuntimeException | LinkageError exception) {
                // The whole output waits 40 ticks, and failedSource lets recoveryChanged end that
                // wait early if the reference changes.
                retryAt = tick + 40L;
                ResourceHiveHost migration = ResourceHiveHost.existing(entity);
                failedSource = migration == null ? null : migration.reference();
                if (migration != null) migration.meStatus("unavailable");
                if (!reportedFailure) {
                    reportedFailure = true;
                    LogThrottle.error("ae2_resource_output_failure",
                            "资源 ME 输出暂不可用，位置 {}；保留资产并等待条件恢复",
                            entity.getBlockPos(), exception);
                }
                disconnect();
            }
        }
    }

    /**
     * True when the source reference, the account instance found for it, the machine node or that
     * node's active state differs from what the last attempt recorded.
     */
    private boolean recoveryChanged(BlockEntity host, ServerLevel level) {
        ResourceHiveHost migration = ResourceHiveHost.existing(host);
        ResourceAccount.Reference reference = migration == null ? null : migration.reference();
        if (!Objects.equals(reference, failedSource)) return true;
        ResourceAccount account = reference == null ? null
                : ResourceRuntime.accounts(level.getServer()).accounts().find(reference.sourceId());
        if (account != failedAccount) return true;
        IGridNode node = currentMachineNode(host);
        return node != failedNode || node != null && node.isActive() != failedNodeActive;
    }

    /**
     * Returns the grid node of a machine host, or null for other hosts or when the machine has no
     * managed node.
     */
    private static IGridNode currentMachineNode(BlockEntity host) {
        return host instanceof IAe2OutputHostBase machine
                && machine.productivebeesgenesis$getAe2GridNode() instanceof IManagedGridNode managedNode
                ? managedNode.getNode() : null;
    }

    /**
     * Writes the live node data when the own node exists, else the data the port kept, so a
     * disconnected node's state is still saved.
     */
    public void save(CompoundTag nodeData) {
        if (ownNode != null) ownNode.saveToNBT(nodeData);
        else if (port != null) nodeData.merge(port.meNodeData());
    }

    /**
     * broken stops all later ticks and hides the node from getGridNode.
     */
    public void close() { broken = true; disconnect(); }

    /**
     * Standalone form asks the coordinator with the resolved state and its worker id; machine form
     * asks the machine's state holder with the current storage.
     */
    boolean tryAcquireNetworkWork(long gameTime) {
        return machineState == null
                ? Ae2NetworkWorkCoordinator.tryAcquireResolved(networkState, worker, gameTime)
                : machineState.tryAcquireNetworkWork(network, gameTime);
    }

    /**
     * The same storage is a no-op; otherwise the cached measurements and the standalone cost are
     * reset, the old coordinator slot is released, and every key's backoff is cleared so the new
     * network is tried at once.
     */
    void changeNetwork(MEStorage nextNetwork) {
        if (network == nextNetwork) return;
        measuredStorage.clear();
        standaloneCost.reset();
        if (machineState == null) Ae2NetworkWorkCoordinator.release(network, worker);
        network = nextNetwork;
        networkState = machineState == null ? Ae2NetworkWorkCoordinator.resolve(nextNetwork) : null;
        for (KeyState key : keys.values()) { key.retryAt = 0L; key.failures = 0; }
    }

    /**
     * Saves the own node's data into the port before destroying it, so the next node creation
     * reloads it, then drops all key state.
     */
    private void disconnect() {
        changeNetwork(null);
        if (ownNode != null) {
            CompoundTag nodeData = new CompoundTag();
            ownNode.saveToNBT(nodeData);
            port.rememberMeNode(nodeData);
            ownNode.destroy();
            ownNode = null;
            port.invalidateCapabilities();
        }
        clearKeys();
    }

    /**
     * Also resets the snapshot and the cursor, so the next pass rebuilds the keys from the
     * account.
     */
    private void clearKeys() {
        keys.clear(); order.clear(); observedBalances = null; cursor = 0;
    }
}
