// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: an inventory of slots that items can be inserted into and extracted from, optionally simulated.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts the stack into the slot and returns what is left over (EMPTY when all fit). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items from the slot and returns them. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
