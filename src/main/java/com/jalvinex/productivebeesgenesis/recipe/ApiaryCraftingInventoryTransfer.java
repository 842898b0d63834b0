package com.jalvinex.productivebeesgenesis.recipe;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.attachments.containers.item.AttachedItems;
import mekanism.common.attachments.containers.item.ComponentBackedItemHandler;

import net.minecraft.world.item.ItemStack;

/**
 * Moves the item contents of apiary inputs into the crafted apiary. Apiary slots have different
 * kinds (cage, gene treat, energy, outputs), so an item only goes to its own slot index or to a
 * slot already holding the same item; it never lands in an empty slot of another index.
 */
final class ApiaryCraftingInventoryTransfer {
    private ApiaryCraftingInventoryTransfer() {
    }

    /**
     * The result's item container is replaced with a fresh one first. Returns false as soon as an
     * item cannot be placed, and the caller then refuses the craft.
     */
    static boolean transfer(List<ItemStack> inputs, ItemStack result) {
        result.set(ContainerType.ITEM.getComponentType(), ContainerType.ITEM.createNewAttachment(result));
        ComponentBackedItemHandler handler = (ComponentBackedItemHandler) ContainerType.ITEM.createHandler(result);
        List<IInventorySlot> slots = handler.getInventorySlots(null);
        for (ItemStack input : inputs) {
            AttachedItems items = ContainerType.ITEM.getOrEmpty(input);
            List<ItemStack> stacks = items.containers();
            for (int source = 0; source < stacks.size(); source++) {
                ItemStack remaining = stacks.get(source);
                if (remaining.isEmpty()) {
                    continue;
                }
                if (source < slots.size()) {
                    remaining = merge(slots.get(source), remaining, true);
                }
                for (int target = 0; target < slots.size() && !remaining.isEmpty(); target++) {
                    if (target != source) {
                        remaining = merge(slots.get(target), remaining, false);
                    }
                }
                if (!remaining.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Returns what did not fit; an empty slot only takes the stack when {@code ownSlot}. */
    private static ItemStack merge(IInventorySlot slot, ItemStack stack, boolean ownSlot) {
        ItemStack current = slot.getStack();
        if (current.isEmpty()) {
            if (!ownSlot) {
                return stack;
            }
            int amount = Math.min(stack.getCount(), slot.getLimit(stack));
            slot.setStack(stack.copyWithCount(amount));
            return stack.copyWithCount(stack.getCount() - amount);
        }
        if (!ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        int amount = Math.min(Math.max(0, slot.getLimit(stack) - current.getCount()), stack.getCount());
        if (amount == 0) {
            return stack;
        }
        slot.setStack(current.copyWithCount(current.getCount() + amount));
        return stack.copyWithCount(stack.getCount() - amount);
    }
}
