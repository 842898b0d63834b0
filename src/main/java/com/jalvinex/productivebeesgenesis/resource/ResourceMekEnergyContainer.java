/*
 * Exposes the host's output energy as a Mekanism energy container that can only be drained. Each
 * call finds the output access again, and a missing access reads as empty with zero capacity.
 * Reads and extraction go to container 0 of the strict handler. Setting energy, change callbacks
 * and NBT do nothing here, because the energy is kept by the output handler.
 */
package com.jalvinex.productivebeesgenesis.resource;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

// Extract-only view of the host's output energy; inserts are rejected.
final class ResourceMekEnergyContainer implements IEnergyContainer {

    private final BlockEntity host;

    ResourceMekEnergyContainer(BlockEntity host) {
        this.host = host;
    }

    private IStrictEnergyHandler output() {
        ResourceOutputAccess outputAccess = ResourceOutputAccess.find(host);
        return outputAccess == null ? null : outputAccess.strictEnergy();
    }

    @Override
    public long getEnergy() {
        IStrictEnergyHandler output = output();
        return output == null ? 0L : output.getEnergy(0);
    }

    @Override
    public long getMaxEnergy() {
        IStrictEnergyHandler output = output();
        return output == null ? 0L : output.getMaxEnergy(0);
    }

    @Override
    public long getNeeded() {
        // Reports no room, in line with insert accepting nothing.
        return 0L;
    }

    @Override
    public long insert(long amount, Action action, AutomationType automationType) {
        // Returns the whole amount as the remainder, so nothing is ever inserted.
        return amount;
    }

    @Override
    public long extract(long amount, Action action, AutomationType automationType) {
        IStrictEnergyHandler output = output();
        // The action is passed through, so a simulated extraction leaves the buffer untouched.
        return output == null ? 0L : output.extractEnergy(0, amount, action);
    }

    @Override
    public void setEnergy(long energy) {
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        // Nothing is saved, since this view holds no state of its own.
        return new CompoundTag();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag compoundTag) {
    }
}
