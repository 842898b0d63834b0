// Stand-in for Mekanism Extras' factory tier enum: the tiers above Mekanism's ultimate factory and their process counts, only the members this mod calls.
package com.jerry.mekextras.common.tier;

public enum ExtraFactoryTier {
    ABSOLUTE(11),
    SUPREME(13),
    COSMIC(15),
    INFINITE(17);

    /** Parallel processes (input/output lanes) of a factory of this tier. */
    public final int processes;

    ExtraFactoryTier(int processes) {
        this.processes = processes;
    }
}
