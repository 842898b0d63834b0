// Stand-in for Mekanism's mekanism.common.tier.FactoryTier: the factory tiers and their process counts, only the members this mod calls.
package mekanism.common.tier;

import mekanism.api.tier.BaseTier;
import mekanism.api.tier.ITier;

public enum FactoryTier implements ITier {
    BASIC(BaseTier.BASIC, 3),
    ADVANCED(BaseTier.ADVANCED, 5),
    ELITE(BaseTier.ELITE, 7),
    ULTIMATE(BaseTier.ULTIMATE, 9);

    /** Parallel processes (input/output lanes) of a factory of this tier. */
    public final int processes;
    private final BaseTier baseTier;

    FactoryTier(BaseTier baseTier, int processes) {
        this.baseTier = baseTier;
        this.processes = processes;
    }

    @Override
    public BaseTier getBaseTier() {
        return baseTier;
    }
}
