/*
 * Moves an item stack into an item handler, using a storage's whole-inventory insert when its
 * method returns something other than UNAVAILABLE and the standard stacked insert otherwise. The
 * custody-aware insert sends each real transfer through OutputCustody.handoffItem, so an insert
 * that throws leaves its items held in custody, and it checks each slot's receipt with accepted.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class ItemPushHelper {
    private ItemPushHelper() {
    }

    /**
     * Returns how many items the handler would take without moving any; for 64 offered with 16
     * left over in simulation, the result is 48.
     */
    public static int simulateInsert(IItemHandler handler, ItemStack stack) {
        if (handler == null || stack.isEmpty()) {
            return 0;
        }
        int whole = handler instanceof WholeInventoryItemSimulation simulation
                ? simulation.productivebeesgenesis$simulateWholeItemInsert(stack) : WholeInventoryItemSimulation.UNAVAILABLE;
        if (whole != WholeInventoryItemSimulation.UNAVAILABLE) {
            return whole;
        }
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, stack, true);
        int rejected = remainder.isEmpty() ? 0 : remainder.getCount();
        return Math.max(0, stack.getCount() - rejected);
    }

    /**
     * Returns what was not inserted; the whole-inventory path gets a copy, so the count it reports
     * is subtracted from the caller's untouched stack.
     */
    public static ItemStack insert(IItemHandler handler, ItemStack stack) {
        if (handler == null || stack.isEmpty()) {
            return stack;
        }
        int whole = handler instanceof WholeInventoryItemSimulation simulation
                ? simulation.productivebeesgenesis$executeWholeItemInsert(stack.copy()) : WholeInventoryItemSimulation.UNAVAILABLE;
        if (whole != WholeInventoryItemSimulation.UNAVAILABLE) {
            return stack.copyWithCount(stack.getCount() - whole);
        }
        return ItemHandlerHelper.insertItemStacked(handler, stack, false);
    }

    public static ItemStack insert(IItemHandler handler, ItemStack stack, OutputCustody custody, String destination) {
        // A storage with a whole-inventory insert (a Sophisticated storage) takes the stack as a whole: offered slot by
        // slot, its cache of failed inserts would turn the stack away from its free slots after the first full one.
        if (handler instanceof WholeInventoryItemSimulation whole
                && whole.productivebeesgenesis$simulateWholeItemInsert(stack) != WholeInventoryItemSimulation.UNAVAILABLE) {
            ItemStack handoff = stack.copy();
            // UNAVAILABLE here means the storage moved nothing.
            int accepted = custody.handoffItem(handoff, destination,
                    () -> Math.max(0, whole.productivebeesgenesis$executeWholeItemInsert(handoff.copy())));
            return stack.copyWithCount(stack.getCount() - accepted);
        }
        ItemStack remainder = stack.copy();
        final int slots;
        try {
            // A handler that cannot report its slots has taken nothing, so the whole stack comes
            // back.
            slots = handler.getSlots();
        } catch (RuntimeException ignored) {
            return remainder;
        }
        // First pass tops up matching stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2 && !remainder.isEmpty() && !custody.blocked(); pass++) {
            for (int slot = 0; slot < slots && !remainder.isEmpty() && !custody.blocked(); slot++) {
                final ItemStack existing;
                try {
                    existing = handler.getStackInSlot(slot);
                } catch (RuntimeException ignored) {
                    // Stops at the first unreadable slot; what earlier slots took stays taken.
                    return remainder;
                }
                if (pass == 0
                        ? existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remainder)
                        : !existing.isEmpty()) {
                    continue;
                }
                final int slotIndex = slot;
                // The handler gets a second copy, so handoff keeps the requested count for
                // accepted to compare against.
                final ItemStack handoff = remainder.copy();
                int accepted = custody.handoffItem(
                        handoff,
                        destination + "/" + slotIndex,
                        () -> accepted(handoff, handler.insertItem(slotIndex, handoff.copy(), false))
                );
                // When the insert throws, custody reports the whole handoff as taken and holds it,
                // so the remainder empties and blocked() ends both loops.
                remainder.shrink(accepted);
            }
        }
        return remainder;
    }

    /**
     * Checks a handler's receipt: the leftover must be empty, or the same item no larger than the
     * request, or this throws. For 64 requested and 10 left, 54 were taken.
     */
    public static int accepted(ItemStack requested, ItemStack remainder) {
        if (remainder == null
                || !remainder.isEmpty()
                && (!ItemStack.isSameItemSameComponents(requested, remainder)
                || remainder.getCount() > requested.getCount())) {
            throw new IllegalStateException("Invalid item receipt");
        }
        return requested.getCount() - (remainder.isEmpty() ? 0 : remainder.getCount());
    }
}
