// Stand-in for Mekanism's mekanism.api.inventory.IInventorySlot: one item slot with Action/AutomationType semantics, only the members this mod calls.
package mekanism.api.inventory;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface IInventorySlot extends IContentsListener {

    /** The stack held; callers must not change it (copy first). */
    ItemStack getStack();

    /** Replaces the contents and notifies the listener. */
    void setStack(ItemStack stack);

    /**
     * Offers a stack; returns what was not accepted.
     */
    ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType);

    /**
     * Takes up to {@code amount}; returns what was taken.
     */
    ItemStack extractItem(int amount, Action action, AutomationType automationType);

    /** Most items of this kind the slot may hold. */
    int getLimit(ItemStack stack);

    boolean isItemValid(ItemStack stack);

    /**
     * Sets the count, clamped to 0..limit; returns the new count.
     */
    default int setStackSize(int amount, Action action) {
        ItemStack stack = getStack();
        if (stack.isEmpty()) {
            return 0;
        } else if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
            }
            return 0;
        }
        int maxStackSize = getLimit(stack);
        if (amount > maxStackSize) {
            amount = maxStackSize;
        }
        if (stack.getCount() == amount || action.simulate()) {
            return amount;
        }
        setStack(stack.copyWithCount(amount));
        return amount;
    }

    /** Grows the count; returns how many were added. */
    default int growStack(int amount, Action action) {
        int current = getCount();
        if (current == 0) {
            return 0;
        }
        int newSize = setStackSize(current + amount, action);
        return newSize - current;
    }

    /** Shrinks the count; returns how many were removed. */
    default int shrinkStack(int amount, Action action) {
        return -growStack(-amount, action);
    }

    default boolean isEmpty() {
        return getStack().isEmpty();
    }

    default void setEmpty() {
        setStack(ItemStack.EMPTY);
    }

    default int getCount() {
        return getStack().getCount();
    }

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt);
}
