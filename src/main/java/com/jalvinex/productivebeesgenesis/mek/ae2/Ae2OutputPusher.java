/*
 * Runs one machine's ME work each server tick, starting at pushAndPull. It ticks the resource
 * output, then, once a storage is cached, delivers owed ledger items before pushing item slots and
 * fluid tanks, lets input hosts pull, and marks the block entity changed when anything moved.
 * Every insert made here goes through buffers.measuredStorage prepared with the insert cost
 * tracker, so its time counts against the machine. Each step first checks the global insert budget
 * and the network work scope through state.tryAcquireNetworkWork. Item pushes pass through the
 * output ledger, so items taken from a slot stay accounted for when the insert fails.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The per-tick ME work of a machine: its resource output, pushing what its output slots and tanks
 * hold into its network, delivering ledger items still owed to the network, and (for input hosts)
 * pulling input. Also prepares machines for shared direct item inserts and inserts produce for
 * hosts that send it straight to ME. Only reached after AE2 was found loaded.
 */
final class Ae2OutputPusher {
    /** Ledger entries delivered per tick at most. */
    private static final int MAX_LEDGER_ENTRIES_PER_TICK = 8;

    private Ae2OutputPusher() {
    }

    /**
     * Returns the buffers kept on the state holder, creating and storing them when the holder has
     * none. Later calls, in this tick and later ones, then share the same key caches, trackers and
     * backoffs.
     */
    static Ae2PushBuffers getReusableBuffers(Ae2OutputStateHolder state, IAe2OutputHostBase host) {
        if (state.getReusableBuffers() instanceof Ae2PushBuffers buffers) {
            return buffers;
        }
        Ae2PushBuffers buffers = new Ae2PushBuffers();
        state.setReusableBuffers(buffers);
        return buffers;
    }

    /**
     * A session for this tick's shared direct item inserts, or null while the machine's direct item
     * output is off, its node is not usable or its budgets are spent.
     */
    static Ae2DirectItemPushSession prepareDirectItemPush(IAe2OutputHostBase host) {
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        Level level = host.productivebeesgenesis$getAe2Level();
        if (state == null || level == null
                || !host.productivebeesgenesis$isDirectAeOutputEnabled()
                || !host.productivebeesgenesis$isOutputPushEnabled()
                || !host.productivebeesgenesis$isAeItemOutputEnabled()
                || state.getPushState().getCachedNodeState(host) != Ae2GridNodeManager.NODE_ACTIVE) {
            return null;
        }
        MEStorage storage = Ae2GridNodeManager.getCachedMeStorage(host);
        if (storage == null) {
            return null;
        }
        long tick = level.getGameTime();
        Ae2PushBuffers buffers = getReusableBuffers(state, host);
        // Called before the budget check so that slow-operation measurements from a different
        // network are not carried over to this one.
        buffers.insertCostTracker.useNetwork(storage);
        // Both the server-wide budget and this machine's own spending in this tick are checked. If
        // either is spent, the machine gets no session and takes no part in this tick's shared
        // insert.
        if (Ae2GlobalInsertBudget.isExhausted(tick) || buffers.insertCostTracker.isExhausted(tick)) {
            return null;
        }
        return new Ae2DirectItemPushSession(buffers, storage, Ae2PushLimits.ActionSourceHolder.INSTANCE, tick);
    }

    /** True when the host's node is usable now. */
    static boolean canInsertGenerated(IAe2OutputHostBase host) {
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        return state != null && host.productivebeesgenesis$getAe2Level() instanceof ServerLevel
                && state.getPushState().getCachedNodeState(host) == Ae2GridNodeManager.NODE_ACTIVE;
    }

    static long insertGeneratedItem(IAe2OutputHostBase host, ItemStack template, long amount) {
        return template == null || template.isEmpty() ? 0L : insertGenerated(host, AEItemKey.of(template), amount);
    }

    static long insertGeneratedFluid(IAe2OutputHostBase host, FluidStack template, long amount) {
        return template == null || template.isEmpty() ? 0L : insertGenerated(host, AEFluidKey.of(template), amount);
    }

    /**
     * Inserts freshly made produce into the host's network and returns what it took; 0 when the node
     * is not usable or the budgets are spent. A failing network throws, leaving the caller to keep
     * the produce.
     */
    private static long insertGenerated(IAe2OutputHostBase host, AEKey key, long amount) {
        if (key == null || amount <= 0L || !canInsertGenerated(host)) {
            return 0L;
        }
        // canInsertGenerated already required a state and a ServerLevel, so the level and state
        // read below are not null.
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        MEStorage storage = Ae2GridNodeManager.getCachedMeStorage(host);
        long tick = host.productivebeesgenesis$getAe2Level().getGameTime();
        // A refused network work slot returns 0 like a spent budget, so the caller keeps all of
        // its produce.
        if (storage == null || Ae2GlobalInsertBudget.isExhausted(tick) || !state.tryAcquireNetworkWork(storage, tick)) {
            return 0L;
        }
        Ae2PushBuffers buffers = getReusableBuffers(state, host);
        // prepare wraps the storage so this insert's time is charged to the machine's insert cost
        // tracker for this tick.
        long accepted = buffers.measuredStorage.prepare(storage, tick, buffers.insertCostTracker)
                .insert(key, amount, Actionable.MODULATE, Ae2GridNodeManager.actionSource(host));
        // An insert result outside 0..amount is treated as a network failure and thrown to the
        // caller.
        if (accepted < 0L || accepted > amount) {
            throw new IllegalStateException("Invalid ME insert result: " + accepted + "/" + amount);
        }
        return accepted;
    }

    /** One server tick of the machine's ME work; the batch scales how much input may be pulled. */
    static void pushAndPull(IAe2OutputHostBase host, int batch) {
        Level level = host.productivebeesgenesis$getAe2Level();
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        if (!(level instanceof ServerLevel) || state == null) {
            return;
        }
        long tick = level.getGameTime();
        Ae2PushBuffers buffers = getReusableBuffers(state, host);
        // The resource output is ticked even when no storage is cached; only the item, fluid and
        // ledger steps below need one.
        Ae2ResourceOutput.tickMachine(host);
        MEStorage storage = Ae2GridNodeManager.getCachedMeStorage(host);
        IActionSource source = Ae2GridNodeManager.actionSource(host);
        boolean changed = false;
        if (storage != null) {
            buffers.insertCostTracker.useNetwork(storage);
            // The ledger is served first, so items already owed use the tick's budgets before
            // fresh output does.
            changed = deliverLedger(host, state, buffers, storage, source, tick, level.registryAccess());
            if (host.productivebeesgenesis$isOutputPushEnabled()) {
                // Item push needs both the machine's own item switch and the server config to be
                // on. The fluid push below has the same pair of checks.
                if (host.productivebeesgenesis$isAeItemOutputEnabled() && ModConfig.SERVER.mekCentrifugeAeOutputEnabled.get()) {
                    changed |= pushItems(host, state, buffers, storage, source, tick, level.registryAccess());
                }
                if (host.productivebeesgenesis$isAeFluidOutputEnabled() && ModConfig.SERVER.mekCentrifugeAeFluidOutputEnabled.get()) {
                    changed |= pushFluids(host, state, buffers, storage, source, tick);
                }
            }
        }
        if (host instanceof IAe2InputHost input && ModConfig.SERVER.mekCentrifugeAeInputEnabled.get()) {
            // Input hosts pull even when storage is null; the puller receives the possibly null
            // storage.
            changed |= Ae2InputPuller.pull(input, state, buffers, storage, source, tick, batch);
        }
        // Marks the block entity dirty so that changed slots, tanks and ledger entries get saved.
        if (changed && host instanceof BlockEntity blockEntity) {
            blockEntity.setChanged();
        }
    }

    /** Hands ledger items back to the network; undecodable entries stay for a later retry. */
    private static boolean deliverLedger(IAe2OutputHostBase host, Ae2OutputStateHolder state, Ae2PushBuffers buffers,
            MEStorage storage, IActionSource source, long tick, RegistryAccess registries) {
        Ae2OutputLedger ledger = state.getOutputLedger();
        // While the saved ledger is unreadable, nothing is delivered until retryDecode succeeds.
        if (ledger.isEmpty() || ledger.hasInvalidData()) {
            return false;
        }
        boolean changed = false;
        int handled = 0;
        // entries() returns a copy, oldest first, so settling inside the loop does not disturb the
        // iteration.
        for (Map.Entry<String, Long> owed : ledger.entries()) {
            // handled counts every entry looked at, undecodable ones included. With 10 entries,
            // the first 8 are tried and the other 2 wait for a later tick. A refused network work
            // slot also ends the loop.
            if (handled++ >= MAX_LEDGER_ENTRIES_PER_TICK || !state.tryAcquireNetworkWork(storage, tick)) {
                break;
            }
            AEItemKey key = Ae2FingerprintCache.decode(owed.getKey(), registries);
            // An undecodable entry is skipped but kept in the ledger, and it still uses one of the
            // tick's entry slots.
            if (key == null) {
                LogThrottle.warn("ae2_output_ledger_decode", "AE2 输出账本物品无法解析，保留等待恢复: {}", owed.getKey());
                continue;
            }
            try {
                long accepted = buffers.measuredStorage.prepare(storage, tick, buffers.insertCostTracker)
                        .insert(key, owed.getValue(), Actionable.MODULATE, source);
                if (accepted < 0L || accepted > owed.getValue()) {
                    throw new IllegalStateException("Invalid ME insert result: " + accepted + "/" + owed.getValue());
                }
                // A partial acceptance settles only what was taken; the rest stays owed for later
                // ticks.
                if (accepted > 0L) {
                    ledger.settle(owed.getKey(), accepted);
                    changed = true;
                }
            } catch (RuntimeException | LinkageError failure) {
                LogThrottle.error("ae2_output_ledger_delivery", "AE2 输出账本交付失败，保留余量 pos={}: {}",
                        host.productivebeesgenesis$getAe2BlockPos(), failure.toString());
                // Nothing was settled for the failing entry, so its amount stays owed. Delivery
                // stops for this tick rather than hitting the failing network again.
                break;
            }
        }
        return changed;
    }

    /**
     * Moves the output slots' items into the network, at most {@link Ae2PushLimits#MAX_ITEM_KEYS_PER_TICK}
     * slots, within {@link Ae2PushLimits#INSERT_TIME_BUDGET_NANOS} and until
     * {@link Ae2PushLimits#CONSECUTIVE_ZERO_ACCEPT_LIMIT} refusals in a row.
     */
    private static boolean pushItems(IAe2OutputHostBase host, Ae2OutputStateHolder state, Ae2PushBuffers buffers,
            MEStorage storage, IActionSource source, long tick, RegistryAccess registries) {
        Ae2PushBackoff backoff = state.getPushState().getItemPushBackoff();
        long started = System.nanoTime();
        // Slots are reached through PbRecipeContext lanes. Unreadable ledger data blocks new
        // pushes, because every push must first be entered in the ledger.
        if (!(host instanceof PbRecipeContext context) || state.getOutputLedger().hasInvalidData()
                || backoff.shouldSkip(started)) {
            return false;
        }
        int pushed = 0;
        int zeroAccepts = 0;
        boolean moved = false;
        boolean refused = false;
        // The key cache is indexed per lane and output. For example, the secondary output of lane
        // 2 uses index 2 * SLOTS_PER_PROCESS + 1.
        AeItemKeyCache keys = buffers.outputKeys(context.processes());
        lanes:
        for (int lane = 0; lane < context.processes(); lane++) {
            IInventorySlot[] outputs = {context.primaryOutputSlot(lane), context.secondaryOutputSlot(lane),
                    context.tertiaryOutputSlot(lane)};
            for (int output = 0; output < outputs.length; output++) {
                IInventorySlot slot = outputs[output];
                AEItemKey key = slot == null ? null
                        : keys.get(lane * AeItemKeyCache.SLOTS_PER_PROCESS + output, slot.getStack());
                // A missing slot or null key is skipped without using any of the tick's limits.
                if (key == null) {
                    continue;
                }
                // Limits are checked only when a pushable key is found, so empty slots never end
                // the loop. break lanes leaves both loops at once.
                if (pushed >= Ae2PushLimits.MAX_ITEM_KEYS_PER_TICK
                        || zeroAccepts >= Ae2PushLimits.CONSECUTIVE_ZERO_ACCEPT_LIMIT
                        || System.nanoTime() - started > Ae2PushLimits.INSERT_TIME_BUDGET_NANOS
                        || Ae2GlobalInsertBudget.isExhausted(tick)
                        || !state.tryAcquireNetworkWork(storage, tick)) {
                    break lanes;
                }
                long now = System.nanoTime();
                // A key still in its own backoff is skipped without counting toward pushed.
                if (buffers.outputKeyBackoff.shouldSkip(key, now)) {
                    continue;
                }
                pushed++;
                try {
                    long accepted = pushSlot(state, buffers, storage, source, tick, registries, slot, key);
                    if (accepted > 0L) {
                        moved = true;
                        zeroAccepts = 0;
                        // A success can still pause the key when the slowest recent operation was
                        // slow enough for successDelayNanos to ask for it.
                        buffers.outputKeyBackoff.recordSuccess(key, now, buffers.insertCostTracker.successDelayNanos());
                    } else {
                        refused = true;
                        zeroAccepts++;
                        buffers.outputKeyBackoff.recordFailure(key, now);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    LogThrottle.error("ae2_output_item_push", "AE2 物品输出失败，未交付部分保留在输出账本 pos={} key={}: {}",
                            host.productivebeesgenesis$getAe2BlockPos(), key, failure.toString());
                    // Items pushSlot already took stay owed in the ledger. Returning true makes
                    // pushAndPull mark the block entity changed, so that ledger state is saved.
                    backoff.recordFailure(System.nanoTime());
                    return true;
                }
            }
        }
        // A tick with any move clears the machine-wide backoff. Only refusals without a move
        // record a failure, and a tick that tried no key changes nothing.
        if (moved) {
            backoff.recordSuccess();
        } else if (refused) {
            backoff.recordFailure(System.nanoTime());
        }
        return moved;
    }

    /**
     * Offers one slot's stack: asks the network what it would take, takes that from the slot into
     * the ledger, inserts it and settles the ledger. What the network then refuses goes back into
     * the slot; anything left after that stays owed in the ledger.
     */
    private static long pushSlot(Ae2OutputStateHolder state, Ae2PushBuffers buffers, MEStorage storage,
            IActionSource source, long tick, RegistryAccess registries, IInventorySlot slot, AEItemKey key) {
        // One wrapper serves both the simulation and the real insert, so both are measured against
        // this tick.
        Ae2MeasuredStorage measured = buffers.measuredStorage.prepare(storage, tick, buffers.insertCostTracker);
        int count = slot.getCount();
        long simulated = measured.insert(key, count, Actionable.SIMULATE, source);
        if (simulated < 0L || simulated > count) {
            throw new IllegalStateException("Invalid ME insert simulation: " + simulated + "/" + count);
        }
        String fingerprint = buffers.fingerprintCache.get(key, registries);
        Ae2OutputLedger ledger = state.getOutputLedger();
        // The ledger is checked with the simulated amount before anything leaves the slot. A zero
        // simulation or a full ledger leaves the slot untouched.
        if (simulated == 0L || !ledger.canRecord(fingerprint, simulated)) {
            return 0L;
        }
        // The cast cannot overflow because simulated lies in 0..count, and count is an int.
        ItemStack taken = slot.extractItem((int) simulated, Action.EXECUTE, AutomationType.INTERNAL);
        if (taken.isEmpty()) {
            return 0L;
        }
        // Nothing is in the ledger yet, so a foreign item only has to go back to the slot before
        // the failure is thrown.
        if (!key.matches(taken)) {
            slot.insertItem(taken, Action.EXECUTE, AutomationType.INTERNAL);
            throw new IllegalStateException("Output slot handed out another item: " + taken);
        }
        // Entered before the real insert, so an insert that throws leaves the taken items owed for
        // deliverLedger. Example: the simulation takes 40 of 64, the ledger gets 40, the network
        // accepts 30 and 30 are settled. The 10 left are reinserted; if the slot takes only 6,
        // then 4 stay owed.
        ledger.record(fingerprint, taken.getCount());
        long accepted = measured.insert(key, taken.getCount(), Actionable.MODULATE, source);
        if (accepted < 0L || accepted > taken.getCount()) {
            throw new IllegalStateException("Invalid ME insert result: " + accepted + "/" + taken.getCount());
        }
        ledger.settle(fingerprint, accepted);
        // accepted is at most the taken count, so the int cast keeps its value.
        int left = taken.getCount() - (int) accepted;
        if (left > 0) {
            ItemStack remainder = slot.insertItem(key.toStack(left), Action.EXECUTE, AutomationType.INTERNAL);
            ledger.settle(fingerprint, left - remainder.getCount());
        }
        return accepted;
    }

    /**
     * Empties output tanks into the network when {@link Ae2FluidFlushPolicy} says so. What the
     * network takes leaves the tank; what it refuses goes back into the same tank.
     */
    private static boolean pushFluids(IAe2OutputHostBase host, Ae2OutputStateHolder state, Ae2PushBuffers buffers,
            MEStorage storage, IActionSource source, long tick) {
        Ae2PushStateHolder pushState = state.getPushState();
        Ae2PushBackoff backoff = pushState.getFluidPushBackoff();
        if (backoff.shouldSkip(System.nanoTime())) {
            return false;
        }
        boolean attempted = false;
        boolean moved = false;
        List<IExtendedFluidTank> tanks = fluidTanks(host);
        for (int index = 0; index < tanks.size(); index++) {
            IExtendedFluidTank tank = tanks.get(index);
            // A tank is saturated when it is full, or when no fluid came in for a while: the machine
            // is idle or cannot place its next output in the room left, so waiting gains nothing.
            boolean arrivalStopped = tank != null && pushState.fluidArrivalStopped(index, tank.getFluidAmount(), tick);
            // Null or empty tanks are skipped. The flush policy weighs whether the last attempt
            // was accepted, whether the tank is saturated, and its fill against its capacity.
            if (tank == null || tank.isEmpty() || !Ae2FluidFlushPolicy.shouldFlush(pushState.isFluidStoreAccepted(),
                    tank.getNeeded() <= 0 || arrivalStopped, tank.getFluidAmount(), tank.getCapacity())) {
                continue;
            }
            // A spent budget or refused network work slot leaves this tank and any later ones for
            // a later tick.
            if (Ae2GlobalInsertBudget.isExhausted(tick) || !state.tryAcquireNetworkWork(storage, tick)) {
                break;
            }
            attempted = true;
            FluidStack fluid = tank.getFluid();
            AEFluidKey key = AEFluidKey.of(fluid);
            try {
                Ae2MeasuredStorage measured = buffers.measuredStorage.prepare(storage, tick, buffers.insertCostTracker);
                long simulated = measured.insert(key, fluid.getAmount(), Actionable.SIMULATE, source);
                // A refusing simulation moves on without a failure entry. attempted is already
                // set, though, so a tick where every tank refuses ends in a failure backoff.
                if (simulated <= 0L || simulated > fluid.getAmount()) {
                    continue;
                }
                // simulated is at most the fluid's int amount, so the cast keeps its value.
                FluidStack taken = tank.extract((int) simulated, Action.EXECUTE, AutomationType.INTERNAL);
                long accepted;
                try {
                    accepted = taken.isEmpty() ? 0L : measured.insert(key, taken.getAmount(), Actionable.MODULATE, source);
                    if (accepted < 0L || accepted > taken.getAmount()) {
                        throw new IllegalStateException("Invalid ME insert result: " + accepted + "/" + taken.getAmount());
                    }
                } catch (RuntimeException | LinkageError insertFailure) {
                    // Whatever was taken goes back to the tank before the failure reaches the
                    // outer handler, which logs it and records a backoff.
                    if (!taken.isEmpty()) returnToTank(host, tank, taken, key);
                    throw insertFailure;
                }
                if (accepted < taken.getAmount()) {
                    // Only the refused part is returned. For example, with 1000 taken and 600
                    // accepted, 400 go back.
                    returnToTank(host, tank, taken.copyWithAmount(taken.getAmount() - (int) accepted), key);
                }
                moved |= accepted > 0L;
            } catch (RuntimeException | LinkageError failure) {
                LogThrottle.error("ae2_output_fluid_push", "AE2 流体输出失败 pos={} fluid={}: {}",
                        host.productivebeesgenesis$getAe2BlockPos(), key, failure.toString());
                backoff.recordFailure(System.nanoTime());
                // Returns moved so that earlier tanks' transfers still mark the block entity
                // changed.
                return moved;
            }
        }
        if (attempted) {
            // Remembered for the flush policy, so its next decision knows whether the network took
            // anything this time.
            pushState.setFluidStoreAccepted(moved);
            if (moved) {
                backoff.recordSuccess();
                host.productivebeesgenesis$onAe2FluidPushComplete();
            } else {
                backoff.recordFailure(System.nanoTime());
            }
        }
        return moved;
    }

    /** Puts fluid the network did not take back into its tank, logging what even the tank refuses. */
    private static void returnToTank(IAe2OutputHostBase host, IExtendedFluidTank tank, FluidStack fluid, AEFluidKey key) {
        // insert returns what the tank could not hold; that amount is only logged.
        FluidStack lost = tank.insert(fluid, Action.EXECUTE, AutomationType.INTERNAL);
        if (!lost.isEmpty()) {
            LogThrottle.error("ae2_output_fluid_return", "AE2 流体输出退回储罐失败 pos={} fluid={} amount={}",
                    host.productivebeesgenesis$getAe2BlockPos(), key, lost.getAmount());
        }
    }

    /**
     * Hosts with several tanks list their own tanks, and Mekanism tiles list theirs. Any other
     * host yields an empty list, so pushFluids moves nothing for it.
     */
    private static List<IExtendedFluidTank> fluidTanks(IAe2OutputHostBase host) {
        if (host instanceof IMultiFluidTankHost multi) {
            return multi.getFluidTanks();
        }
        return host instanceof TileEntityMekanism tile ? tile.getFluidTanks(null) : List.of();
    }
}
