// Stand-in for JDTE's com.jdte.common.upgrades.BioFactoryUpgradeItemStackHandler: the upgrade slots of JDTE's bio
// factory, only the members this mod calls.
package com.jdte.common.upgrades;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BioFactoryUpgradeItemStackHandler extends ItemStackHandler {
    public BioFactoryUpgradeItemStackHandler(int size) {
        super(size);
    }

    /** How many productivity upgrades of the tier (1 to 4, item jdte:productivity_upgrade_&lt;tier&gt;) are installed. */
    public int countProductivityTier(int tier) {
        return count("productivity_upgrade_" + tier);
    }

    /** How many upgrades with the given JDTE item name are installed. */
    public int count(String name) {
        int count = 0;
        for (int slot = 0; slot < getSlots(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (!stack.isEmpty() && id != null && id.getNamespace().equals("jdte") && id.getPath().equals(name)) count += stack.getCount();
        }
        return count;
    }
}
