// Stand-in for Mekanism's mekanism.common.block.attribute.AttributeUpgradeSupport: which upgrades a machine block takes, only the members this mod calls.
package mekanism.common.block.attribute;

import java.util.Set;

import mekanism.api.Upgrade;

public record AttributeUpgradeSupport(Set<Upgrade> supportedUpgrades) implements Attribute {
}
