// Stand-in for Mekanism's mekanism.common.tile.interfaces.IUpgradeTile: a machine that takes upgrades, only the members this mod calls.
package mekanism.common.tile.interfaces;

import mekanism.api.Upgrade;
import mekanism.common.tile.component.TileComponentUpgrade;

public interface IUpgradeTile {

    default boolean supportsUpgrades() {
        return getComponent() != null;
    }

    TileComponentUpgrade getComponent();

    default boolean supportsUpgrade(Upgrade upgrade) {
        return getComponent() != null && getComponent().supports(upgrade);
    }

    /** Called whenever the count of the upgrade changed. */
    void recalculateUpgrades(Upgrade upgrade);
}
