// Stand-in for Sophisticated Core's net.p3pp3rf1y.sophisticatedcore.inventory.IItemHandlerSimpleInserter: an item
// handler that also takes a stack into the inventory as a whole, wherever it fits.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IItemHandlerSimpleInserter extends IItemHandlerModifiable {
    /** Inserts the stack into any slots that take it and returns what is left over. */
    ItemStack insertItem(ItemStack stack, boolean simulate);
}
