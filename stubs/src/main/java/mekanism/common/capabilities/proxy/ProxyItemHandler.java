// Stand-in for Mekanism's mekanism.common.capabilities.proxy.ProxyItemHandler: a machine's item slots on one side (as
// its side configuration exposes them) seen as NeoForge's item handler; a sided access is external automation.
package mekanism.common.capabilities.proxy;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

public class ProxyItemHandler implements IItemHandlerModifiable {
    private final TileEntityMekanism tile;
    @Nullable
    private final Direction side;
    private final AutomationType automation;

    public ProxyItemHandler(TileEntityMekanism tile, @Nullable Direction side) {
        this.tile = tile;
        this.side = side;
        this.automation = side == null ? AutomationType.INTERNAL : AutomationType.EXTERNAL;
    }

    private List<IInventorySlot> slots() {
        return tile.getInventorySlots(side);
    }

    @Nullable
    private IInventorySlot slot(int index) {
        List<IInventorySlot> slots = slots();
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    @Override
    public int getSlots() {
        return slots().size();
    }

    @Override
    public ItemStack getStackInSlot(int index) {
        IInventorySlot slot = slot(index);
        return slot == null ? ItemStack.EMPTY : slot.getStack();
    }

    @Override
    public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
        IInventorySlot slot = slot(index);
        return slot == null ? stack : slot.insertItem(stack, Action.get(!simulate), automation);
    }

    @Override
    public ItemStack extractItem(int index, int amount, boolean simulate) {
        IInventorySlot slot = slot(index);
        return slot == null ? ItemStack.EMPTY : slot.extractItem(amount, Action.get(!simulate), automation);
    }

    @Override
    public int getSlotLimit(int index) {
        IInventorySlot slot = slot(index);
        return slot == null ? 0 : slot.getLimit(ItemStack.EMPTY);
    }

    @Override
    public boolean isItemValid(int index, ItemStack stack) {
        IInventorySlot slot = slot(index);
        return slot != null && slot.isItemValid(stack);
    }

    @Override
    public void setStackInSlot(int index, ItemStack stack) {
        IInventorySlot slot = slot(index);
        if (slot != null) {
            slot.setStack(stack);
        }
    }
}
