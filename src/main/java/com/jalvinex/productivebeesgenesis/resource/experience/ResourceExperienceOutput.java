/*
 * Presents a host's scalar output as a one-tank, extract-only ExperienceLib handler. Every receive
 * method returns zero or false, while extraction and the stored and capacity queries forward to
 * the wrapped ResourceScalarOutput. The setters and NBT methods do nothing, because the state
 * lives in that wrapped access.
 */
package com.jalvinex.productivebeesgenesis.resource.experience;

import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;

import es.degrassi.experiencelib.api.capability.IExperienceHandler;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class ResourceExperienceOutput implements IExperienceHandler {
    private final ResourceScalarOutput access;

    public ResourceExperienceOutput(ResourceScalarOutput access) {
        this.access = Objects.requireNonNull(access);
    }

    @Override
    public int getTanks() {
        return 1;
    }

    public boolean canAcceptExperience(int tank, long amount) {
        return false;
    }

    /**
     * True only for tank 0 with a positive amount the store can cover; stored 50 with a request of
     * 80 gives false.
     */
    public boolean canProvideExperience(int tank, long amount) {
        return tank == 0 && amount > 0L && access.stored() >= amount;
    }

    /**
     * Reports no limit when extraction is allowed; the real amount is bounded by what extract
     * returns.
     */
    public long getMaxExtract(int tank) {
        return tank == 0 && access.canExtract() ? Long.MAX_VALUE : 0L;
    }

    public long getMaxReceive(int tank) {
        return 0L;
    }

    @Override
    public long receiveExperience(int tank, long amount, boolean simulate) {
        return 0L;
    }

    public long receiveExperienceRecipe(int tank, long amount, boolean simulate) {
        return 0L;
    }

    /**
     * Only tank 0 exists, so any other index yields 0.
     */
    public long extractExperience(int tank, long amount, boolean simulate) {
        return tank == 0 ? access.extract(amount, simulate) : 0L;
    }

    /**
     * Recipe extraction uses the same path as normal extraction.
     */
    public long extractExperienceRecipe(int tank, long amount, boolean simulate) {
        return extractExperience(tank, amount, simulate);
    }

    public long getExperience() {
        return access.stored();
    }

    public long getExperienceCapacity() {
        return access.capacity();
    }

    /**
     * Ignored, because the stored amount is owned by the wrapped output.
     */
    public void setExperience(int tank, long amount) {
    }

    public void setCapacity(int tank, long capacity) {
    }

    /**
     * Nothing is saved here; the wrapped output holds the state.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return new CompoundTag();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
    }
}
