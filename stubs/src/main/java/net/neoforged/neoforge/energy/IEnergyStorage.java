// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: a store of Forge Energy (FE) that can be filled and drained, optionally simulated.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to toReceive FE; returns how much was (or, when simulated, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to toExtract FE; returns how much was (or, when simulated, would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
