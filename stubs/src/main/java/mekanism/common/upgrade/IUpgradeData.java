// Stand-in for Mekanism's mekanism.common.upgrade.IUpgradeData: what a machine hands to its replacement when it is upgraded to a higher tier, only the members this mod calls.
package mekanism.common.upgrade;

public interface IUpgradeData {
}
