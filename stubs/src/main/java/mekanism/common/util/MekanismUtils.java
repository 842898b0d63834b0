// Stand-in for Mekanism's mekanism.common.util.MekanismUtils: upgrade math for machines, only the members this mod calls.
package mekanism.common.util;

import mekanism.api.Upgrade;
import mekanism.common.config.MekanismConfig;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.interfaces.IUpgradeTile;

/**
 * A full set of speed upgrades divides the ticks by the configured multiplier (default 10) and a
 * full set of energy upgrades multiplies the capacity by it; in between the factor grows
 * geometrically with the upgrade count.
 */
public final class MekanismUtils {

    private MekanismUtils() {
    }

    private static double fraction(IUpgradeTile tile, Upgrade upgrade) {
        TileComponentUpgrade component = tile.supportsUpgrades() ? tile.getComponent() : null;
        return component == null || !component.supports(upgrade) ? 0D : component.getUpgrades(upgrade) / (double) upgrade.getMax();
    }

    private static double multiplier() {
        return Math.max(1, MekanismConfig.general.maxUpgradeMultiplier.get());
    }

    /** Ticks one operation takes with the tile's speed upgrades (at least 1). */
    public static int getTicks(IUpgradeTile tile, int def) {
        return Math.max(1, (int) Math.round(def * Math.pow(multiplier(), -fraction(tile, Upgrade.SPEED))));
    }

    /** Energy per tick with the tile's upgrades: speed raises it (squared), energy upgrades lower it. */
    public static long getEnergyPerTick(IUpgradeTile tile, long def) {
        double exponent = 2 * fraction(tile, Upgrade.SPEED) - fraction(tile, Upgrade.ENERGY);
        return saturate(def * Math.pow(multiplier(), exponent));
    }

    /** Capacity with the tile's energy upgrades. */
    public static long getMaxEnergy(IUpgradeTile tile, long def) {
        return saturate(def * Math.pow(multiplier(), fraction(tile, Upgrade.ENERGY)));
    }

    private static long saturate(double value) {
        if (value >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, Math.round(value));
    }
}
