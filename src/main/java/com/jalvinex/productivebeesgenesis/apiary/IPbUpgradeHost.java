package com.jalvinex.productivebeesgenesis.apiary;

/**
 * What the PB upgrade window of a machine shows: which upgrades the machine takes, how many are
 * installed against the limits, and the install or removal progress.
 */
public interface IPbUpgradeHost {
    int getPbUpgradeInstalledCount(PbUpgradeType type);

    int getPbUpgradeLimit(PbUpgradeType type);

    boolean isPbUpgradeSupported(PbUpgradeType type);

    float getClientInstallingProgress();

    float getClientUninstallingProgress();
}
