/*
 * Decides whether a mechanical apiary bee slot can produce catalog resources and, when it can,
 * carries out one production step against the hive's resource account. prepare checks the spec,
 * the bee's entity type, the host and the account lane, then builds or reuses a Prepared plan and
 * reports the slot's state to the host's production monitor. advance checks that plan again and
 * caps cycles by free account capacity and by room for mixed output. It then plans tick progress,
 * simulates and then debits energy, and commits local output and the account ticket together,
 * suspending the lane when a failure comes after a ticket exists. Both paths share the slot's
 * state, ticks and bee data and the host's production monitor.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mixin.accessor.BasicEnergyContainerAccessor;
import com.jalvinex.productivebeesgenesis.resource.PbResourceCatalog;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceExactAmounts;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionSnapshot;
import com.jalvinex.productivebeesgenesis.resource.ResourceRollPlan;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.init.ModEntities;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

final class ApiaryResourceProduction {
    private ApiaryResourceProduction() {}

    /**
     * Convenience overload that captures a fresh upgrade snapshot and the current flower cache
     * version, so any cached plan is checked against live state.
     */
    static Prepared prepare(
            TileEntityMekApiary tile,
            PbResourceCatalog.Spec spec,
            ApiaryUpgradeHandler upgrades,
            BeeSlot slot,
            int slotIndex,
            ResourceLocation beeId,
            Prepared previous) {
        return prepare(
                tile,
                spec,
                upgrades,
                slot,
                slotIndex,
                beeId,
                previous,
                ApiaryBatchUpgradeSnapshot.capture(tile, upgrades),
                tile.getFeederSlotManager().getFlowerCacheVersion());
    }

    static Prepared prepare(
            TileEntityMekApiary tile,
            PbResourceCatalog.Spec spec,
            ApiaryUpgradeHandler upgrades,
            BeeSlot slot,
            int slotIndex,
            ResourceLocation beeId,
            Prepared previous,
            ApiaryBatchUpgradeSnapshot batchUpgrades,
            int batchFlowerCacheVersion) {
        // A null return always means no production this pass, and the slot state set just before
        // it tells callers why.
        if (!spec.validForMechanical() || slot.getBeeData() == null) {
            slot.setState(BeeState.WAITING_RESOURCE);
            return null;
        }
        // The previous plan is reused only when the slot still holds the very same bee tag
        // instance and the recipe version, flower version and upgrade snapshot all still match.
        boolean cachedValid = previous != null && previous.valid(
                batchUpgrades, batchFlowerCacheVersion, slot);
        // A valid cached plan skips the entity-type check; without one, a non-dynamic spec is
        // accepted only for the configurable bee type.
        if (!cachedValid && !spec.dynamic()
                && BeeNbtHelper.resolveEntityType(slot.getBeeData())
                != ModEntities.CONFIGURABLE_BEE.get()) {
            slot.setState(BeeState.WAITING_RESOURCE);
            return null;
        }
        // Declared outside the try so the catch can still report to the host's monitor once a host
        // was obtained.
        ResourceHiveHost host = null;
        try {
            host = ResourceHiveHost.ensureMechanical(tile);
            if (host == null) {
                slot.setState(BeeState.WAITING_RESOURCE);
                return null;
            }
            // Reported as waiting first; the exits below that return without observing again leave
            // this state in the monitor.
            host.productionMonitor().observe(
                    slotIndex,
                    spec.outputs(),
                    ResourceProductionSnapshot.State.WAITING_RESOURCE,
                    tile.getLevel().getGameTime());
            ResourceAccount account = host.account(tile);
            // Suspension is tracked per lane, keyed by the slot index, so one failed slot does not
            // block the others.
            if (!account.canExtract(host.reference())
                    || account.laneSuspended(slotIndex)) {
                slot.setState(BeeState.WAITING_RESOURCE);
                return null;
            }
            Prepared prepared = previous;
            if (!cachedValid) {
                ResourceRollPlan plan = new ResourceRollPlan(
                        spec.outputs(),
                        upgrades.getProductivityMultiplier(),
                        slot.getProductivityLevel(),
                        0L);
                // The mixed helper is left null for a plain spec (not mixed, no conversions, not
                // dynamic, no gene samplers) or when the level is not a server level; otherwise it
                // handles output routed outside the account.
                ApiaryMixedProduction mixed = !spec.mixed() && !spec.conversions()
                        && !spec.dynamic()
                        && upgrades.getGeneSamplerCount() <= 0
                        || !(tile.getLevel() instanceof ServerLevel serverLevel)
                        ? null
                        : new ApiaryMixedProduction(tile, serverLevel, beeId, spec,
                                upgrades, slot);
                prepared = new Prepared(
                        plan,
                        mixed,
                        slot.getBeeData(),
                        batchUpgrades,
                        batchFlowerCacheVersion,
                        ProductiveBeesGenesis.RECIPE_VERSION.get());
            }
            // Largest exact amounts one pass of stackCount cycles can yield; an empty map means
            // there are no account outputs to fit-check.
            Map<ResourceKey, BigInteger> oneStack = prepared.plan()
                    .maximumExact(upgrades.getStackProductionCount());
            ApiaryMixedProduction mixed = prepared.mixed();
            // For mixed output without conversions, zero cycles of room means output is blocked,
            // so this reports WAITING_OUTPUT rather than a resource wait.
            if (mixed != null && !spec.conversions()
                    && mixed.maximumCycles(upgrades.getStackProductionCount()) == 0L) {
                slot.setState(BeeState.WAITING_OUTPUT);
                host.productionMonitor().observe(
                        slotIndex,
                        spec.outputs(),
                        ResourceProductionSnapshot.State.WAITING_OUTPUT,
                        tile.getLevel().getGameTime());
                return null;
            }
            // The account must be able to take the worst-case stack before the slot is treated as
            // ready.
            if (!oneStack.isEmpty() && !host.fitsExact(account, oneStack)) {
                slot.setState(BeeState.WAITING_RESOURCE);
                return null;
            }
            // WAITING_WORK marks the slot as ready; the actual work happens in advance.
            host.productionMonitor().observe(
                    slotIndex,
                    spec.outputs(),
                    ResourceProductionSnapshot.State.WAITING_WORK,
                    tile.getLevel().getGameTime());
            return prepared;
        } catch (RuntimeException | LinkageError e) {
            preparationFailure(tile, host, slot, slotIndex, beeId, spec, e);
            return null;
        }
    }

    /**
     * Runs a full preparation with no cached plan, so it also updates the slot state and the
     * monitor as a side effect.
     */
    static boolean eligible(
            TileEntityMekApiary tile,
            PbResourceCatalog.Spec spec,
            ApiaryUpgradeHandler upgrades,
            BeeSlot slot,
            int slotIndex,
            ResourceLocation beeId) {
        return prepare(tile, spec, upgrades, slot, slotIndex, beeId, null) != null;
    }

    /**
     * Returns the slot's next state; prepared should come from prepare with the same
     * batchUpgrades, or the validity check below sends the slot back to waiting.
     */
    static BeeState advance(
            TileEntityMekApiary tile,
            ServerLevel level,
            BeeSlot slot,
            int slotIndex,
            ResourceLocation beeId,
            PbResourceCatalog catalog,
            PbResourceCatalog.Spec spec,
            int advanceTicks,
            float multiplier,
            boolean quickMode,
            int maxMinimum,
            ApiaryUpgradeHandler upgrades,
            IEnergyContainer energy,
            long energyPerTick,
            long reservedEnergy,
            Prepared prepared,
            ApiaryConversionProcessor conversion,
            long cropGameTime,
            ApiaryBatchUpgradeSnapshot batchUpgrades) {
        // Unlike prepare, this only looks up an existing host and never creates one.
        ResourceHiveHost host = ResourceHiveHost.existing(tile);
        if (host == null) return BeeState.WAITING_RESOURCE;
        host.productionMonitor().observe(
                slotIndex, spec.outputs(),
                ResourceProductionSnapshot.State.WAITING_RESOURCE,
                level.getGameTime());
        ResourceAccount account = null;
        ResourceAccount.Ticket ticket = null;
        try {
            account = host.account(tile);
            if (!account.canExtract(host.reference())
                    || account.laneSuspended(slotIndex))
                return BeeState.WAITING_RESOURCE;
            // Invalid produce data stops production outright, while frozen output only waits for
            // the earlier batch to clear.
            if (tile.getProduceProcessor().production.hasInvalidData()) {
                return BeeState.PRODUCTION_SUSPENDED;
            }
            if (tile.getProduceProcessor().production.hasFrozen()) {
                return BeeState.WAITING_FROZEN_OUTPUT;
            }
            int stackCount = upgrades.getStackProductionCount();
            // A stack count below one would break the per-stack division further down; this throw
            // reaches the catch with no ticket and becomes a preparation failure.
            if (stackCount < 1) throw new IllegalArgumentException("Invalid STACK multiplier");
            // Checked against the live flower cache version, so a flower change since prepare
            // forces a new plan.
            if (prepared == null
                    || !prepared.valid(batchUpgrades,
                    tile.getFeederSlotManager().getFlowerCacheVersion(), slot))
                return BeeState.WAITING_RESOURCE;
            ResourceRollPlan plan = prepared.plan();
            long rollSeed = level.getRandom().nextLong();
            Map<ResourceKey, BigInteger> oneStack = plan.maximumExact(stackCount);
            // Starts unbounded and, for each output key, takes the number of whole stacks that fit
            // in the free capacity: e.g. capacity 1000, reserved 400, 150 per stack gives 600 /
            // 150 = 4. With no keys it stays Long.MAX_VALUE.
            long committed = Long.MAX_VALUE;
            Map<ResourceKey, BigInteger> reserved = account.reservedCapacity();
            for (Map.Entry<ResourceKey, BigInteger> entry : oneStack.entrySet()) {
                // EMC is bounded by the largest exact amount instead of the host capacity.
                BigInteger capacity = ResourceTypes.EMC.equals(entry.getKey())
                        ? ResourceExactAmounts.MAX_VALUE
                        : BigInteger.valueOf(host.capacity());
                // Free space is floored at zero so over-reserved keys give zero stacks instead of
                // a negative count.
                BigInteger free = capacity.subtract(reserved.getOrDefault(
                        entry.getKey(), BigInteger.ZERO)).max(BigInteger.ZERO);
                committed = Math.min(committed, free.divide(entry.getValue())
                        .min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact());
            }
            // Zero free stacks, or a worst-case stack the account cannot take, both mean waiting
            // on resources.
            if (committed == 0L || !oneStack.isEmpty() && !host.fitsExact(account, oneStack))
                return BeeState.WAITING_RESOURCE;

            int required = ApiaryProgressAdvancer.requiredTicks(
                    slot, maxMinimum, multiplier, quickMode);
            int previousTicks = Math.max(0, slot.getTicksInHive());
            ApiaryMixedProduction mixedProduction = prepared.mixed();
            ApiaryConversionProcessor.ConversionPlan conversionPlan = spec.conversions()
                    ? conversion.prepareResource(beeId, level, slotIndex, cropGameTime) : null;
            if (mixedProduction != null) {
                // Cycles the tick budget could finish, at least one: previous 30 plus advance 50
                // with required 40 gives 80 / 40 = 2. Multiplied by stackCount, then capped by
                // mixed room and divided back; e.g. stackCount 4 with room for 7 cycles allows 1
                // stack.
                long ticks = Math.max(1L, ((long) previousTicks + Math.max(0, advanceTicks)) / required);
                long routedCycles = Math.multiplyExact(ticks, stackCount);
                committed = Math.min(committed,
                        mixedProduction.maximumCycles(routedCycles, conversionPlan) / stackCount);
                if (committed == 0L) {
                    host.productionMonitor().observe(
                            slotIndex, spec.outputs(),
                            ResourceProductionSnapshot.State.WAITING_OUTPUT,
                            level.getGameTime());
                    return BeeState.WAITING_OUTPUT;
                }
            }
            host.productionMonitor().observe(
                    slotIndex,
                    spec.outputs(),
                    ResourceProductionSnapshot.State.WAITING_WORK,
                    level.getGameTime());
            // Splits the tick budget into advanced ticks, completed cycles and leftover ticks,
            // with completed cycles capped by committed.
            ResourceProgressPlan progress = ResourceProgressPlan.plan(
                    previousTicks, required, Math.max(0, advanceTicks), committed);
            // Nothing to advance or complete is reported as waiting on energy.
            if (progress.advancedTicks() == 0 && progress.completedCycles() == 0L)
                return BeeState.WAITING_ENERGY;
            // multiplyExact throws on overflow, which ends in a preparation failure since no
            // ticket exists yet. The debit must fit under stored energy minus the reserve (floored
            // at zero): stored 1000, reserve 300 and cost 800 leaves 700, so the slot waits.
            long energyConsumed = Math.multiplyExact(energyPerTick, progress.advancedTicks());
            if (energyConsumed < 0L || energyConsumed > Math.max(0L, energy.getEnergy() - reservedEnergy)
                    || energy.extract(energyConsumed, Action.SIMULATE, AutomationType.INTERNAL) != energyConsumed)
                return BeeState.WAITING_ENERGY;

            // Each completed cycle runs stackCount times; a conversion that takes up a cycle
            // removes one from the resource cycles.
            long stackedCycles = Math.multiplyExact(progress.completedCycles(), stackCount);
            // With no completed cycle, no conversion may be committed.
            if (stackedCycles == 0L) {
                conversionPlan = null;
            } else if (conversionPlan != null) {
                conversionPlan.sample(level);
                if (conversionPlan.occupiesCycle()) stackedCycles--;
            }
            // When no cycle completes, the one-stack maximum is still reserved so the ticket holds
            // room for the tick-only advance.
            Map<ResourceKey, BigInteger> reservation = stackedCycles == 0L
                    ? oneStack : plan.maximumExact(stackedCycles);
            // The same rolls drive both the account amounts and the mixed output, so the two sides
            // stay in step.
            ResourceRollPlan.Sample sample = plan.sampleWithRolls(stackedCycles, rollSeed);
            Map<ResourceKey, BigInteger> exact = sample.exactAmounts();
            ApiaryRoutedOutput routed = mixedProduction == null ? null
                    : mixedProduction.sample(
                    stackedCycles, sample.rolls(), level.getRandom().nextLong(),
                    conversionPlan == null ? List.of() : conversionPlan.output());
            // Kept as a reference so the identity checks after energy and after local output can
            // detect a replaced bee tag.
            CompoundTag beforeBee = slot.getBeeData();
            long beforeEnergy = 0L;
            boolean hasLocalTransition = routed != null && (
                    !routed.generated().items().isEmpty()
                            || routed.generated().fluidAmount() > 0L);
            // A tick-only advance with no energy cost, no reservation and no conversion skips the
            // ticket entirely.
            boolean needsTransaction = !reservation.isEmpty() || hasLocalTransition
                    || energyConsumed > 0L || conversionPlan != null;
            if (needsTransaction) {
                beforeEnergy = energy.getEnergy();
                // The context records the full before and after state of the step with the ticket,
                // including a copy of the bee tag.
                CompoundTag context = new CompoundTag();
                context.putString("host", "mek_apiary");
                context.putString("bee", beeId.toString());
                context.put("bee_data", beforeBee.copy());
                context.putInt("slot", slotIndex);
                context.putInt("previous_ticks", previousTicks);
                context.putInt("next_ticks", progress.remainingTicks());
                context.putLong("cycles", stackedCycles);
                context.putLong("energy_before", beforeEnergy);
                context.putLong("energy_cost", energyConsumed);
                if (routed != null)
                    context.put("mixed_local", routed.context(level.registryAccess()));
                if (conversionPlan != null)
                    context.put("flower", conversionPlan.context(level.registryAccess()));
                // Reserve, start, then freeze the sampled amounts; once reserve returns, any later
                // failure takes the suspension path instead of a preparation failure.
                ticket = account.reserve(host.reference(), catalog.revision(), context, reservation);
                account.start(ticket);
                account.freeze(ticket, exact);
            }
            Throwable energyUncertainty = null;
            if (energyConsumed > 0L) {
                try {
                    if (energy.extract(energyConsumed, Action.EXECUTE, AutomationType.INTERNAL)
                            != energyConsumed)
                        throw new IllegalStateException("Mechanical resource energy debit was incomplete");
                } catch (RuntimeException | LinkageError e) {
                    // Tolerate the failure only when the stored energy shows the full debit was taken.
                    if (!(energy instanceof BasicEnergyContainerAccessor accessor)
                            || beforeEnergy - accessor.productivebeesgenesis$getStored()
                            != energyConsumed) throw e;
                    energyUncertainty = e;
                }
            }
            // Any change of the account instance, the bee tag instance or the tick count since the
            // step began aborts before local output; with a ticket held, the lane is suspended
            // instead of committed.
            if (host.account(tile) != account
                    || slot.getBeeData() != beforeBee
                    || slot.getTicksInHive() != previousTicks)
                throw new IllegalStateException("Mechanical resource source changed during commit");
            // Conversion output commits before routed output, and the same identity checks are
            // repeated after both.
            if (conversionPlan != null) conversionPlan.commit();
            if (hasLocalTransition) routed.commit();
            if (host.account(tile) != account
                    || slot.getBeeData() != beforeBee
                    || slot.getTicksInHive() != previousTicks)
                throw new IllegalStateException("Mechanical resource source changed during local output");
            // Slot progress is written only after every local commit succeeded; progress is
            // remaining / required, capped at 1.
            slot.setTicksInHive(progress.remainingTicks());
            slot.setMinOccupationTicks(required);
            slot.setProgress(Math.min(1.0F, (float) progress.remainingTicks() / required));
            tile.setChanged();
            host.account(tile);
            // Clearing the ticket after commit means a later failure is reported as a preparation
            // failure instead of suspending a ticket that was already settled.
            if (ticket != null) {
                account.commit(ticket);
                ticket = null;
            }
            host.productionMonitor().record(exact);
            host.productionMonitor().observe(
                    slotIndex,
                    spec.outputs(),
                    ResourceProductionSnapshot.State.PRODUCING,
                    level.getGameTime());
            host.status("ready");
            // Logged only when the debit threw but the stored-energy difference showed the full
            // amount was taken; throttled under its own key.
            if (energyUncertainty != null) {
                LogThrottle.infoWithCooldown(
                        "apiary_resource_energy_recovered",
                        60_000L,
                        "机械蜂箱费用通知异常已按实际扣量自动结清，位置 {}，槽位 {}，蜂种 {}，费用 {}",
                        tile.getBlockPos(),
                        slotIndex,
                        beeId,
                        energyConsumed,
                        energyUncertainty);
            }
            return BeeState.WORKING;
        } catch (RuntimeException | LinkageError e) {
            // Without a ticket nothing was reserved, so this is an ordinary preparation failure.
            if (ticket == null) {
                preparationFailure(tile, host, slot, slotIndex, beeId, spec, e);
                return BeeState.RESOURCE_PREPARATION_FAILED;
            }
            // With a ticket the outcome is unknown, so the lane is suspended; a failure to suspend
            // is attached to the original error instead of replacing it.
            try {
                account.suspendProduction(ticket,
                        "Mechanical resource outcome uncertain: " + e.getClass().getSimpleName());
            } catch (RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            LogThrottle.error(
                    "apiary_resource_uncertain",
                    "机械蜂箱资源结算结果未知，账户 {} 请求 {}，位置 {}，槽位 {}，蜂种 {}",
                    ticket.source().sourceId(),
                    ticket.sequence(),
                    tile.getBlockPos(),
                    slotIndex,
                    beeId,
                    e);
            host.productionMonitor().observe(
                    slotIndex,
                    spec.outputs(),
                    ResourceProductionSnapshot.State.WAITING_RESOURCE,
                    level.getGameTime());
            host.status("production_uncertain");
            return BeeState.WAITING_RESOURCE;
        }
    }

    /**
     * Logs only on the transition into RESOURCE_PREPARATION_FAILED, so a slot that keeps failing
     * logs once until its state changes; the monitor is updated only when a host was obtained.
     */
    private static void preparationFailure(
            TileEntityMekApiary tile,
            ResourceHiveHost host,
            BeeSlot slot,
            int slotIndex,
            ResourceLocation beeId,
            PbResourceCatalog.Spec spec,
            Throwable e) {
        boolean firstFailure = slot.getState() != BeeState.RESOURCE_PREPARATION_FAILED;
        slot.setState(BeeState.RESOURCE_PREPARATION_FAILED);
        if (host != null)
            host.productionMonitor().observe(slotIndex, spec.outputs(),
                    ResourceProductionSnapshot.State.PREPARATION_FAILED,
                    tile.getLevel().getGameTime());
        if (firstFailure)
            LogThrottle.warn(
                    "apiary_resource_preparation",
                    "扩展资源准备失败，位置 {}，槽位 {}，蜂种 {}",
                    tile.getBlockPos(),
                    slotIndex,
                    beeId,
                    e);
    }

    /**
     * Cached preparation for one slot: the roll plan, the optional mixed helper, and the bee tag,
     * upgrade snapshot, flower version and recipe version it was built against.
     */
    record Prepared(ResourceRollPlan plan, ApiaryMixedProduction mixed,
                    CompoundTag bee, ApiaryBatchUpgradeSnapshot upgrades,
                    int flowerVersion, long recipeVersion) {
        /**
         * The bee tag is compared by identity, so replacing the slot's tag with equal contents
         * still invalidates the plan; the upgrade snapshot is compared with equals.
         */
        boolean valid(ApiaryBatchUpgradeSnapshot batchUpgrades,
                      int batchFlowerCacheVersion, BeeSlot slot) {
            return slot.getBeeData() == bee
                    && recipeVersion == ProductiveBeesGenesis.RECIPE_VERSION.get()
                    && flowerVersion == batchFlowerCacheVersion
                    && upgrades.equals(batchUpgrades);
        }
    }
}
