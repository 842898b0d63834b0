/*
 * Moves energy from an AE2 grid into a machine's Mekanism energy container and records each
 * transfer in the host's transfer state. Energy the state already holds is credited first, and the
 * grid is only drawn from when nothing stays pending. A request is sized from the container's free
 * capacity, or from the batch shortfall for hosts with a smelting budget. It is drawn through AE
 * native energy or Applied Flux FE, trying the other source if the first leaves no known joules. A
 * backoff gate limits repeated failed attempts, and the host is marked changed around each state
 * transition.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.math.BigDecimal;

import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Injects AE2 grid energy into the machine's internal Mekanism energy container.
 *
 * <p>Pipeline:
 * {@code AE2 grid -> internal buffered energy -> bee processing energy requirement}.
 *
 * <p>Extraction is bounded by available internal capacity and the current batch request;
 * it is never drained into an otherwise full buffer.
 */
public final class Ae2EnergyInjector {

    private Ae2EnergyInjector() {}

    public static long injectEnergy(IAe2OutputHostBase base) {
        // Sizes the request for a single bee's worth of processing.
        return injectEnergy(base, 1);
    }

    public static long injectEnergy(IAe2OutputHostBase base, int oneBeeEnergyTimes) {
        // The batch requirement applies only with a positive count on a host using the smelting
        // budget; otherwise 0 leaves the request bounded by free capacity alone.
        long requiredEnergy = oneBeeEnergyTimes > 0
                && base != null
                && base.productivebeesgenesis$usesSmeltingEnergyBudget()
                ? base.productivebeesgenesis$getRequiredEnergyForBatch(oneBeeEnergyTimes)
                : 0L;
        return injectEnergy(base, oneBeeEnergyTimes, requiredEnergy);
    }

    public static long injectEnergy(IAe2OutputHostBase base, int oneBeeEnergyTimes, long oneBeeEnergyRequired) {
        if (!Ae2IntegrationLoader.isAe2Loaded() || base == null) {
            return 0L;
        }
        MachineEnergyContainer<?> energyContainer = base.productivebeesgenesis$getAe2EnergySource();
        Ae2OutputStateHolder state = base.productivebeesgenesis$getAe2StateHolder();
        if (energyContainer == null || state == null) {
            return 0L;
        }
        Ae2EnergyTransfer energyState = state.getEnergyTransfer();
        // While reconciliation is pending, nothing is credited and the grid is not touched.
        if (energyState.requiresReconciliation()) return 0L;

        long injected = 0L;
        try {
            if (energyState.isPresent()) {
                injected += creditKnownEnergy(base, energyContainer, energyState);
                // Joules still pending after crediting could not fit, so pulling more from the
                // grid is pointless.
                if (energyState.knownJoules() > 0L) return injected;
            }

            // A creative-upgraded host with an unbounded buffer needs no grid energy.
            if (energyContainer.getMaxEnergy() == Long.MAX_VALUE && base.hasCreativeUpgrade()) return injected;

            boolean canReadAe = base.productivebeesgenesis$isAeNativeEnergyInputEnabled();
            // At least one extraction path must be usable: AE native input enabled, or Applied
            // Flux present.
            if (!canReadAe && !AppliedFluxIntegrationLoader.isAppliedFluxLoaded()) return injected;

            // Mekanism's Forge Energy conversion factor, used both to size requests and to record
            // extractions.
            double rate = UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.getConversion();
            long oneBeeFe = requestedFe(base, energyContainer, energyState, oneBeeEnergyTimes, oneBeeEnergyRequired, rate);
            if (oneBeeFe <= 0L) return injected;

            Ae2PushBackoff backoff = state.getPushState().getEnergyBackoff();
            // After recent failures the backoff skips this tick's grid access entirely.
            if (backoff.shouldSkip(System.nanoTime())) return injected;

            IGrid grid = Ae2GridNodeManager.getCachedGrid(base);
            if (grid == null) return injected;

            // Snapshot of retained energy, so that a pass which grows it without crediting still
            // counts as progress.
            BigDecimal beforeRetained = energyState.retainedEnergy();
            // Applied Flux goes first when preferred or when native input is off; native is tried
            // afterwards only if enabled and the first pass left no known joules.
            if (base.productivebeesgenesis$getPreferAppliedFluxOverAeEnergy() || !canReadAe) {
                injected += extractAndCredit(base, energyContainer, energyState, grid, true, oneBeeFe, rate);
                if (canReadAe && energyState.knownJoules() == 0L) {
                    // Recomputed because the first pass may have changed the container's energy
                    // and the retained remainder.
                    oneBeeFe = requestedFe(base, energyContainer, energyState, oneBeeEnergyTimes, oneBeeEnergyRequired, rate);
                    injected += extractAndCredit(base, energyContainer, energyState, grid, false, oneBeeFe, rate);
                }
            } else {
                injected += extractAndCredit(base, energyContainer, energyState, grid, false, oneBeeFe, rate);
                if (energyState.knownJoules() == 0L) {
                    oneBeeFe = requestedFe(base, energyContainer, energyState, oneBeeEnergyTimes, oneBeeEnergyRequired, rate);
                    injected += extractAndCredit(base, energyContainer, energyState, grid, true, oneBeeFe, rate);
                }
            }
            // A failure is recorded only if nothing was credited and retained energy did not grow.
            if (injected <= 0L && energyState.retainedEnergy().compareTo(beforeRetained) <= 0) {
                backoff.recordFailure(System.nanoTime());
            } else {
                backoff.recordSuccess();
            }
            return injected;
        } catch (RuntimeException | LinkageError error) {
            // Marks the host changed so the transfer state reached before the error is saved with
            // it; energy already credited is still reported.
            markChanged(base);
            ProductiveBeesGenesis.LOGGER.error(
                    "AE2 energy suspended: request={}, source={}, phase={}, requested_fe={}, retained_joules={}",
                    energyState.request(), energyState.source(), energyState.phase(),
                    energyState.requestedFe(), energyState.retainedJoules(), error);
            return injected;
        }
    }

    private static long extractAndCredit(
            IAe2OutputHostBase base,
            MachineEnergyContainer<?> energyContainer,
            Ae2EnergyTransfer energyState,
            IGrid grid,
            boolean useAppliedFlux,
            long oneBeeFe,
            double rate
    ) {
        if (useAppliedFlux && !AppliedFluxIntegrationLoader.isAppliedFluxLoaded()) return 0L;
        if (oneBeeFe <= 0L) return 0L;
        // The source tag, amount and rate are recorded before the MODULATE extraction runs.
        energyState.beginExtract(useAppliedFlux ? "applied_flux_fe" : "ae_native", oneBeeFe, rate);
        markChanged(base);
        if (useAppliedFlux) {
            energyState.extracted(Ae2EnergyBridge.extractAppliedFluxFe(grid, oneBeeFe, Actionable.MODULATE, null));
        } else {
            energyState.extracted(Ae2EnergyBridge.extractAeEnergyAsFe(grid, oneBeeFe, Actionable.MODULATE));
        }
        markChanged(base);
        return creditKnownEnergy(base, energyContainer, energyState);
    }

    private static long requestedFe(
            IAe2OutputHostBase base,
            MachineEnergyContainer<?> energyContainer,
            Ae2EnergyTransfer energyState,
            int oneBeeEnergyTimes,
            long oneBeeEnergyRequired,
            double rate
    ) {
        long currentEnergy = energyContainer.getEnergy();
        long remainingCapacity = Ae2EnergyMath.remainingCapacity(currentEnergy, energyContainer.getMaxEnergy());
        // A negative requirement is clamped to zero, which falls back to the capacity bound below.
        long required = Math.max(0L, oneBeeEnergyRequired);
        // With a budgeted batch, only the shortfall toward the requirement is requested, never
        // more than free capacity allows.
        long missingBound = oneBeeEnergyTimes > 0
                && base.productivebeesgenesis$usesSmeltingEnergyBudget()
                && required > 0L
                ? Ae2EnergyMath.requiredShortfall(currentEnergy, required, remainingCapacity)
                : remainingCapacity;
        if (missingBound <= 0L) return 0L;
        // Converts the joule bound into an FE request, accounting for energy already retained in
        // the transfer state.
        return Ae2EnergyMath.requestedFe(missingBound, energyState.retainedEnergy(), rate);
    }

    private static long creditKnownEnergy(
            IAe2OutputHostBase base,
            MachineEnergyContainer<?> energyContainer,
            Ae2EnergyTransfer energyState
    ) {
        long before = energyContainer.getEnergy();
        long maxEnergy = energyContainer.getMaxEnergy();
        // The transfer state decides how much of its known energy fits between the current level
        // and the maximum.
        long credit = energyState.beginCredit(before, maxEnergy);
        if (credit <= 0L) return 0L;

        markChanged(base);
        energyContainer.setEnergy(before + credit);
        // Re-read after setting, since the container may store less than asked; the caller
        // receives the actual gain.
        long after = energyContainer.getEnergy();
        energyState.credited(after);
        markChanged(base);
        return after - before;
    }

    private static void markChanged(IAe2OutputHostBase base) {
        // Hosts that are not block entities have nothing to mark, so this is a no-op for them.
        if (base instanceof BlockEntity blockEntity) {
            blockEntity.setChanged();
        }
    }
}
