package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;

/**
 * A Mekanism centrifuge that takes PB upgrades (productivity, stability and the like) through its
 * upgrade tab.
 */
public interface IMekCentrifugePbUpgradeHost extends IMekCentrifugeTile, IPbUpgradeHost {
    /** Moves one installed upgrade of the type to the output slot; false when none could move. */
    boolean extractPbUpgradeByType(PbUpgradeType type);

    /** Installs up to {@code count} upgrades of the type; returns how many were installed. */
    int installPbUpgradeBulk(PbUpgradeType type, int count);

    /** True when nothing unresolved stops a tier upgrade of the machine. */
    boolean productivebeesgenesis$canUpgradeProduction();

    /** Called when the machine's smelting-compat switch or the server config changed. */
    void productivebeesgenesis$onSmeltingCompatChanged();
}
