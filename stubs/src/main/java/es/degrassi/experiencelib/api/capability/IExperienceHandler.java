// Stand-in for ExperienceLib's es.degrassi.experiencelib.api.capability.IExperienceHandler: a block's experience tanks, only the members this mod calls.
package es.degrassi.experiencelib.api.capability;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IExperienceHandler {
    int getTanks();

    /** Adds up to amount experience to the tank (only pretends to when simulate) and returns what was or would be added. */
    long receiveExperience(int tank, long amount, boolean simulate);

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt);
}
