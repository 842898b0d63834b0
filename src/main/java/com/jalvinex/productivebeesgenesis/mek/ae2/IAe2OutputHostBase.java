package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import mekanism.common.capabilities.energy.MachineEnergyContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A machine with an ME grid node that sends its output (and may take its energy) through AE2. The
 * machine supplies its lifecycle handler, state holder, energy buffer and position; the defaults
 * read the switches from the state holder and run the energy injection. Nothing here names an AE2
 * type, so machines implement it whether AE2 is loaded or not.
 */
public interface IAe2OutputHostBase {
    MekAe2LifecycleHandler productivebeesgenesis$getAe2LifecycleHandler();

    /** The machine's AE2 state; callers treat null as "no AE2 state". */
    Ae2OutputStateHolder productivebeesgenesis$getAe2StateHolder();

    MachineEnergyContainer<?> productivebeesgenesis$getAe2EnergySource();

    Level productivebeesgenesis$getAe2Level();

    BlockPos productivebeesgenesis$getAe2BlockPos();

    boolean hasCreativeUpgrade();

    /** The machine's managed grid node ({@code appeng.api.networking.IManagedGridNode}), or null. */
    default Object productivebeesgenesis$getAe2GridNode() {
        Ae2OutputStateHolder state = productivebeesgenesis$getAe2StateHolder();
        return state == null ? null : state.getAe2GridNode();
    }

    /** Produce goes to ME before the local output slots. */
    default boolean productivebeesgenesis$isDirectAeOutputEnabled() {
        Ae2OutputStateHolder state = productivebeesgenesis$getAe2StateHolder();
        return state != null && state.isCentrifugeDirectAeOutputEnabled();
    }

    /** Any ME output (items or fluids) is switched on. */
    default boolean productivebeesgenesis$isOutputPushEnabled() {
        return productivebeesgenesis$isAeItemOutputEnabled() || productivebeesgenesis$isAeFluidOutputEnabled();
    }

    default boolean productivebeesgenesis$isAeItemOutputEnabled() {
        Ae2OutputStateHolder state = productivebeesgenesis$getAe2StateHolder();
        return state != null && state.isAeItemOutputEnabled();
    }

    default boolean productivebeesgenesis$isAeFluidOutputEnabled() {
        Ae2OutputStateHolder state = productivebeesgenesis$getAe2StateHolder();
        return state != null && state.isAeFluidOutputEnabled();
    }

    /** With smelting compatibility on, energy is pulled only for the batch at hand. */
    default boolean productivebeesgenesis$usesSmeltingEnergyBudget() {
        Ae2OutputStateHolder state = productivebeesgenesis$getAe2StateHolder();
        return state != null && state.isSmeltingCompatEnabled();
    }

    /** Energy a batch of {@code batch} ticks uses: the buffer's usage per tick times the batch. */
    default long productivebeesgenesis$getRequiredEnergyForBatch(int batch) {
        MachineEnergyContainer<?> energy = productivebeesgenesis$getAe2EnergySource();
        return energy == null ? 0L : SaturatingMath.saturatingMultiply(energy.getEnergyPerTick(), Math.max(1, batch));
    }

    /** AE2's own grid power may be taken. */
    default boolean productivebeesgenesis$isAeNativeEnergyInputEnabled() {
        return true;
    }

    /** Applied Flux FE is taken before AE2 grid power. */
    default boolean productivebeesgenesis$getPreferAppliedFluxOverAeEnergy() {
        return false;
    }

    /** Before a batch: pulls grid energy into the buffer (only the batch's shortfall under a smelting budget). */
    default void productivebeesgenesis$injectAe2Energy(int batchTimer) {
        Level level = productivebeesgenesis$getAe2Level();
        if (level != null && !level.isClientSide() && Ae2IntegrationLoader.isAe2Loaded()) {
            Ae2EnergyInjector.injectEnergy(this, Math.max(1, batchTimer));
        }
    }

    /** After a batch: fills the buffer up again from the grid. */
    default void productivebeesgenesis$refillAe2EnergyAfterBatch() {
        Level level = productivebeesgenesis$getAe2Level();
        MachineEnergyContainer<?> energy = productivebeesgenesis$getAe2EnergySource();
        if (level != null && !level.isClientSide() && energy != null && energy.getEnergy() < energy.getMaxEnergy()
                && Ae2IntegrationLoader.isAe2Loaded()) {
            Ae2EnergyInjector.injectEnergy(this, 0);
        }
    }

    /** Called after fluid went from the machine's tanks into ME. */
    default void productivebeesgenesis$onAe2FluidPushComplete() {
    }
}
