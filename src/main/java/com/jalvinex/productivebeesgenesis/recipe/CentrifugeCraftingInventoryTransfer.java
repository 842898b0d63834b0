package com.jalvinex.productivebeesgenesis.recipe;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.attachments.containers.item.AttachedItems;
import mekanism.common.attachments.containers.item.ComponentBackedItemHandler;

import net.minecraft.world.item.ItemStack;

/**
 * Moves the item contents of centrifuge inputs into the crafted centrifuge.
 * An input's last slot goes into the result's last slot; every other item goes
 * to its own index first, then to any slot of the same kind (every fourth slot
 * starting at zero, or the remaining slots).
 */
final class CentrifugeCraftingInventoryTransfer {
  private static final int LANE_SLOTS = 4;

  private CentrifugeCraftingInventoryTransfer() {
  }

  /**
   * The result's item container is replaced with a fresh one first, so contents copied by the
   * component patch are discarded. Returns false as soon as any item cannot be placed, and the
   * caller then returns EMPTY.
   */
  static boolean transfer(List<ItemStack> inputs, ItemStack result) {
    result.set(ContainerType.ITEM.getComponentType(),
        ContainerType.ITEM.createNewAttachment(result));
    ComponentBackedItemHandler handler = (ComponentBackedItemHandler) ContainerType.ITEM
        .createHandler(result);
    List<IInventorySlot> slots = handler.getInventorySlots(null);
    int size = slots.size();
    // The result's last slot is reserved for each input's last slot.
    int freeSlot = size - 1;

    for (ItemStack input : inputs) {
      AttachedItems items = ContainerType.ITEM.getOrEmpty(input);
      List<ItemStack> stacks = items.containers();
      if (stacks.isEmpty()) {
        continue;
      }
      int lastInputSlot = stacks.size() - 1;
      // Inputs must have 4k+1 slots (1, 5, 9, …) so that their last slot sits outside the lanes.
      // For example, 9 slots means 0–7 are lanes and 8 is the last slot.
      if (lastInputSlot % LANE_SLOTS != 0) {
        return false;
      }
      for (int source = 0; source < stacks.size(); source++) {
        ItemStack remaining = stacks.get(source);
        if (remaining.isEmpty()) {
          continue;
        }
        if (source == lastInputSlot) {
          remaining = mergeIntoSlot(slots.get(freeSlot), remaining);
        } else {
          // An item goes to its own index only below the reserved slot, which stays free for
          // last-slot items.
          if (source < freeSlot) {
            remaining = mergeIntoSlot(slots.get(source), remaining);
          }
          // Then try every other slot of the same kind as the source slot.
          for (int target = 0; target < freeSlot && !remaining.isEmpty(); target++) {
            // Lane-start slots (0, 4, 8, …) only take items from lane-start slots. For example,
            // source 5 may fall back to 1, 2, 3, 6 or 7, but never to 0 or 4.
            boolean compatibleLane = target % LANE_SLOTS == 0 == (source
                % LANE_SLOTS == 0);
            if (target != source && compatibleLane) {
              remaining = mergeIntoSlot(slots.get(target), remaining);
            }
          }
        }
        if (!remaining.isEmpty()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns what did not fit. An empty slot takes a copy of the whole stack in one step. A
   * different item or component set is returned unchanged.
   */
  private static ItemStack mergeIntoSlot(IInventorySlot slot,
      ItemStack stack) {
    ItemStack current = slot.getStack();
    if (current.isEmpty()) {
      slot.setStack(stack.copy());
      return ItemStack.EMPTY;
    }
    if (!ItemStack.isSameItemSameComponents(current, stack)) {
      return stack;
    }
    // For example, a limit of 64 with 60 present and 10 incoming adds 4 and returns 6.
    int space = Math.max(0, slot.getLimit(stack) - current.getCount());
    int amount = Math.min(space, stack.getCount());
    if (amount == 0) {
      return stack;
    }
    slot.setStack(current.copyWithCount(current.getCount() + amount));
    return stack.copyWithCount(stack.getCount() - amount);
  }
}
