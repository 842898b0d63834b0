// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.common.block.entity.IUpgradeableBlockEntity: a block entity with upgrade slots, only the members this mod calls.
package cy.jdkdigital.productivelib.common.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IUpgradeableBlockEntity {
    /** The slots holding installed upgrades. */
    IItemHandlerModifiable getUpgradeHandler();

    /** The non-empty upgrade stacks of the given item, in slot order. */
    default List<ItemStack> getInstalledUpgrades(Item upgrade) {
        IItemHandlerModifiable handler = getUpgradeHandler();
        List<ItemStack> upgrades = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty() && stack.getItem() == upgrade) upgrades.add(stack);
        }
        return upgrades;
    }

    /** How many of the given upgrade are installed (items summed over all upgrade slots). */
    default int getUpgradeCount(Item upgrade) {
        int count = 0;
        for (ItemStack stack : getInstalledUpgrades(upgrade)) count += stack.getCount();
        return count;
    }
}
