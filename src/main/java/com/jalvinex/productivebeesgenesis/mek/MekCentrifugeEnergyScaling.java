package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import mekanism.common.capabilities.energy.MachineEnergyContainer;

/**
 * Energy arithmetic of batched centrifuge work: a batch of several operations over several ticks
 * costs their product, and the buffer must hold at least one tick of all parallel operations.
 */
public final class MekCentrifugeEnergyScaling {
    private MekCentrifugeEnergyScaling() {
    }

    /**
     * Cost of {@code operations} operations running for {@code ticks} ticks at {@code perTick}
     * each. Negative inputs count as zero; a result beyond long saturates at Long.MAX_VALUE.
     */
    public static long batchEnergyCost(long perTick, int operations, int ticks) {
        if (perTick <= 0L || operations <= 0 || ticks <= 0) {
            return 0L;
        }
        return SaturatingMath.saturatingMultiply(SaturatingMath.saturatingMultiply(perTick, operations), ticks);
    }

    /**
     * Raises the energy capacity after an upgrade change when it cannot hold one tick of every
     * parallel operation; otherwise, with many speed upgrades, a tick could never be paid. The
     * capacity is never lowered.
     */
    public static void normalizeCapacity(PbRecipeContext context) {
        MachineEnergyContainer<?> container = context.energyContainer();
        if (container == null) {
            return;
        }
        long required = batchEnergyCost(container.getEnergyPerTick(), context.operationsPerTick(), 1);
        if (container.getMaxEnergy() < required) {
            container.setMaxEnergy(required);
        }
    }
}
