// Stand-in for Mekanism's mekanism.api.energy.IEnergyContainer: one store of energy (joules, as long) with Action semantics, only the members this mod calls.
package mekanism.api.energy;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IEnergyContainer extends IContentsListener {

    long getEnergy();

    void setEnergy(long energy);

    long getMaxEnergy();

    /**
     * Offers energy; returns what was not accepted.
     */
    long insert(long amount, Action action, AutomationType automationType);

    /**
     * Takes energy; returns what was taken.
     */
    long extract(long amount, Action action, AutomationType automationType);

    default long getNeeded() {
        return Math.max(0L, getMaxEnergy() - getEnergy());
    }

    default boolean isEmpty() {
        return getEnergy() <= 0L;
    }

    /** Stored energy as a fraction of the maximum, 0 when the maximum is 0. */
    default double getEnergyFraction() {
        long max = getMaxEnergy();
        return max <= 0L ? 0D : getEnergy() / (double) max;
    }

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt);
}
