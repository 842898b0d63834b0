// Stand-in for AE2 Lightning Tech's com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler: a block's lightning energy store per tier, only the members this mod calls.
package com.moakiee.ae2lt.api.lightning;

public interface ILightningEnergyHandler {
    /** Adds up to amount of the tier (only pretends to when simulate) and returns what was or would be added. */
    long insert(LightningTier tier, long amount, boolean simulate);

    boolean canInsert(LightningTier tier);
}
