/*
 * Places a copy of a stack into a list of Mekanism inventory slots, first topping up slots with
 * the same item and components, then filling empty ones, and passes every insert through
 * OutputCustody.handoffItem. The caller's stack is never shrunk; the method returns how many items
 * were placed or handed to custody.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.item.ItemStack;

public final class LocalOutputTransfer {
    private LocalOutputTransfer() {
    }

    public static int insert(List<? extends IInventorySlot> slots, ItemStack stack, OutputCustody custody) {
        int remaining = stack.getCount();
        // First pass tops up matching stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2 && remaining > 0 && !custody.blocked(); pass++) {
            for (IInventorySlot slot : slots) {
                if (remaining <= 0 || custody.blocked()) {
                    break;
                }
                final ItemStack slotStack;
                try {
                    slotStack = slot.getStack();
                } catch (RuntimeException ignored) {
                    // An unreadable slot ends the transfer with what earlier slots took.
                    return stack.getCount() - remaining;
                }
                if (pass == 0
                        ? slotStack.isEmpty() || !ItemStack.isSameItemSameComponents(slotStack, stack)
                        : !slotStack.isEmpty()) {
                    continue;
                }
                // Offers only what is still unplaced: 64 offered with 40 taken earlier makes a
                // request of 24.
                ItemStack request = stack.copyWithCount(remaining);
                ItemStack handoff = request.copy();
                int accepted = custody.handoffItem(
                        handoff,
                        "machine-slot",
                        () -> ItemPushHelper.accepted(
                                request,
                                slot.insertItem(handoff.copy(), Action.EXECUTE, AutomationType.INTERNAL))
                );
                // An insert that throws counts its whole request, which custody now holds.
                remaining -= accepted;
            }
        }
        return stack.getCount() - remaining;
    }
}
