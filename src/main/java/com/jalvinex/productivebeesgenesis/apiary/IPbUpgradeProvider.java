package com.jalvinex.productivebeesgenesis.apiary;

import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.HolderLookup;

import org.jetbrains.annotations.Nullable;

/**
 * A machine carrying PB upgrades over a Mekanism tier upgrade: it hands its state (PB upgrades and
 * work included) to its replacement and reads it back there.
 */
public interface IPbUpgradeProvider {
    /** The state to hand over, or null while something unresolved forbids the upgrade. */
    @Nullable
    IUpgradeData getUpgradeData(HolderLookup.Provider provider);

    void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData);
}
