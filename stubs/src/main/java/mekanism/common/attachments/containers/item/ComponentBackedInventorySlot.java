// Stand-in for Mekanism's mekanism.common.attachments.containers.item.ComponentBackedInventorySlot: one item slot stored on a machine item, only the members this mod calls.
package mekanism.common.attachments.containers.item;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.registries.MekanismDataComponents;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ComponentBackedInventorySlot implements IInventorySlot {

    static AttachedItems attached(ItemStack stack) {
        return stack.getOrDefault(MekanismDataComponents.ATTACHED_ITEMS, AttachedItems.EMPTY);
    }

    private final ItemStack attachedTo;
    private final int index;
    @Nullable
    private final IInventorySlot template;

    public ComponentBackedInventorySlot(ItemStack attachedTo, int index, @Nullable IInventorySlot template) {
        this.attachedTo = attachedTo;
        this.index = index;
        this.template = template;
    }

    @Override
    public ItemStack getStack() {
        AttachedItems items = attached(attachedTo);
        return index < items.containers().size() ? items.containers().get(index) : ItemStack.EMPTY;
    }

    @Override
    public void setStack(ItemStack stack) {
        AttachedItems items = attached(attachedTo);
        while (items.containers().size() <= index) {
            java.util.List<ItemStack> grown = new java.util.ArrayList<>(items.containers());
            grown.add(ItemStack.EMPTY);
            items = new AttachedItems(grown);
        }
        attachedTo.set(MekanismDataComponents.ATTACHED_ITEMS, items.with(index, stack == null ? ItemStack.EMPTY : stack));
    }

    @Override
    public ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isItemValid(stack)) {
            return stack;
        }
        ItemStack current = getStack();
        int needed = getLimit(stack) - current.getCount();
        if (needed <= 0 || !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        int toAdd = Math.min(stack.getCount(), needed);
        if (action.execute()) {
            setStack(stack.copyWithCount(current.getCount() + toAdd));
        }
        return stack.copyWithCount(stack.getCount() - toAdd);
    }

    @Override
    public ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        ItemStack current = getStack();
        if (current.isEmpty() || amount < 1) {
            return ItemStack.EMPTY;
        }
        int toTake = Math.min(amount, current.getCount());
        if (action.execute()) {
            setStack(current.copyWithCount(current.getCount() - toTake));
        }
        return current.copyWithCount(toTake);
    }

    @Override
    public int getLimit(ItemStack stack) {
        return template != null ? template.getLimit(stack) : stack.isEmpty() ? 64 : stack.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(ItemStack stack) {
        return template == null || template.isItemValid(stack);
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        if (!isEmpty()) {
            nbt.put("Item", getStack().save(provider));
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        setStack(nbt.contains("Item") ? ItemStack.parseOptional(provider, nbt.getCompound("Item")) : ItemStack.EMPTY);
    }
}
