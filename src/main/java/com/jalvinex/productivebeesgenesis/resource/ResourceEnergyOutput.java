/*
 * Presents a resource output as an FE storage that can only be drained. It wraps a
 * ResourceScalarOutput for ResourceTypes.FE and narrows its long amounts to the int API.
 */
package com.jalvinex.productivebeesgenesis.resource;

import net.neoforged.neoforge.energy.IEnergyStorage;

final class ResourceEnergyOutput implements IEnergyStorage {
    private final ResourceScalarOutput access;

    ResourceEnergyOutput(ResourceOutputAccess access) {
        this.access = new ResourceScalarOutput(access, ResourceTypes.FE);
    }

    void invalidate() {
        access.invalidate();
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return (int) access.extract(maxExtract, simulate);
    }

    @Override
    public int getEnergyStored() {
        // Clamps before casting, so 3,000,000,000 stored reports 2,147,483,647 rather than
        // wrapping to a negative value.
        return (int) Math.min(Integer.MAX_VALUE, access.stored());
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, access.capacity());
    }

    @Override
    public boolean canExtract() {
        return access.canExtract();
    }

    @Override
    public boolean canReceive() {
        return false;
    }
}
