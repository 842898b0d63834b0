// Stand-in for AE2 Lightning Tech's com.moakiee.ae2lt.api.lightning.LightningTier: the voltage tiers of lightning energy, only the members this mod calls.
package com.moakiee.ae2lt.api.lightning;

public enum LightningTier {
    HIGH_VOLTAGE,
    EXTREME_HIGH_VOLTAGE
}
