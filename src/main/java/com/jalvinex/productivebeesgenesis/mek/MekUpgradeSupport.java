package com.jalvinex.productivebeesgenesis.mek;

import mekanism.api.Upgrade;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentUpgrade;

/**
 * Upgrade checks shared by the centrifuge machines. The creative upgrade is added by Mekanism
 * addons (it is not one of Mekanism's own upgrades), so it is recognised by its name.
 */
public final class MekUpgradeSupport {
    private static final String CREATIVE = "creative";

    private MekUpgradeSupport() {
    }

    public static boolean hasCreativeUpgrade(TileEntityMekanism tile) {
        TileComponentUpgrade upgrades = tile.getComponent();
        if (upgrades == null) {
            return false;
        }
        for (Upgrade upgrade : upgrades.getInstalledTypes()) {
            if (CREATIVE.equals(upgrade.getRawName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * After an upgrade change: a machine with a creative upgrade uses no energy, otherwise the
     * energy per tick follows the installed speed and energy upgrades again.
     */
    public static void refreshEmpoweredEnergy(TileEntityMekanism tile, Upgrade changed) {
        boolean creative = hasCreativeUpgrade(tile);
        if (!creative && changed != Upgrade.SPEED && changed != Upgrade.ENERGY && !CREATIVE.equals(changed.getRawName())) {
            return;
        }
        for (var container : tile.getEnergyContainers(null)) {
            if (container instanceof MachineEnergyContainer<?> machine) {
                if (creative) {
                    machine.setEnergyPerTick(0L);
                } else {
                    machine.updateEnergyPerTick();
                }
            }
        }
    }
}
