package com.jalvinex.productivebeesgenesis.mek;

/**
 * Energy rules shared with the Mekanism Extras machines: a creative upgrade makes a machine run
 * without energy.
 */
final class MekExtrasUpgradeSemantics {
    private MekExtrasUpgradeSemantics() {
    }

    /** Energy one tick of work costs; zero with a creative upgrade, never negative. */
    static long energyPerTick(boolean creative, long energyPerTick) {
        return creative ? 0L : Math.max(0L, energyPerTick);
    }
}
