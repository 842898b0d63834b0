// Stand-in for Sophisticated Core's net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler: a storage's slots
// (no upgrades); its whole-inventory insert tops up the stacks of the same item first, then fills empty slots.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public class InventoryHandler extends ItemStackHandler implements IItemHandlerSimpleInserter {
    private final Runnable changed;

    public InventoryHandler(int slots, Runnable changed) {
        super(slots);
        this.changed = changed;
    }

    @Override
    public ItemStack insertItem(ItemStack stack, boolean simulate) {
        return ItemHandlerHelper.insertItemStacked(this, stack, simulate);
    }

    @Override
    protected void onContentsChanged(int slot) {
        changed.run();
    }
}
