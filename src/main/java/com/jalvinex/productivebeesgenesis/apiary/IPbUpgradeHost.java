package com.jalvinex.productivebeesgenesis.apiary;

/**
 * What the PB upgrade window of a machine shows: which upgrades the machine takes, how many are
 * installed against the limits, the install or removal progress, and its input and output slots.
 */
public interface IPbUpgradeHost {
    int getPbUpgradeInstalledCount(PbUpgradeType type);

    int getPbUpgradeLimit(PbUpgradeType type);

    boolean isPbUpgradeSupported(PbUpgradeType type);

    float getClientInstallingProgress();

    float getClientUninstallingProgress();

    PbUpgradeInventorySlot getPbUpgradeInputSlot();

    PbUpgradeInventorySlot getPbUpgradeOutputSlot();
}
