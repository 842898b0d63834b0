// Stand-in for Mekanism's mekanism.api.energy.IStrictEnergyHandler: the energy capability with indexed containers, only the members this mod calls.
package mekanism.api.energy;

import mekanism.api.Action;

public interface IStrictEnergyHandler {

    int getEnergyContainerCount();

    long getEnergy(int container);

    void setEnergy(int container, long energy);

    long getMaxEnergy(int container);

    long getNeededEnergy(int container);

    /** Returns what was not accepted. */
    long insertEnergy(int container, long amount, Action action);

    /** Returns what was taken. */
    long extractEnergy(int container, long amount, Action action);

    /** Offers the amount to each container in turn; returns what no container accepted. */
    default long insertEnergy(long amount, Action action) {
        long remaining = amount;
        for (int container = 0; container < getEnergyContainerCount() && remaining > 0L; container++) {
            remaining = insertEnergy(container, remaining, action);
        }
        return remaining;
    }

    /** Takes from each container in turn; returns the total taken. */
    default long extractEnergy(long amount, Action action) {
        long extracted = 0L;
        for (int container = 0; container < getEnergyContainerCount() && extracted < amount; container++) {
            extracted += extractEnergy(container, amount - extracted, action);
        }
        return extracted;
    }
}
