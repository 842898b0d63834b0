/*
 * Stages changes to a player's inventory on two copied slot lists, before and after, so inserts
 * and consumes can be tried without touching the live inventory. prepare fails as a whole if any
 * insert cannot fit. commit writes only the slots that differ, and only while the live inventory
 * still matches the snapshot. After a commit the plan rejects further edits. rollback restores the
 * changed slots only if each still holds what commit wrote.
 */
package com.jalvinex.productivebeesgenesis.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Plans inventory mutations against a copy of the inventory and applies them together
 * on commit. Committed plans can be rolled back if the changed slots were not touched since.
 */
public final class PlayerInventoryTransfer {
    private PlayerInventoryTransfer() {}

    @Nullable
    public static Plan prepare(Player player, List<ItemStack> inserts) {
        Plan plan = new Plan(player.getInventory());
        // Returns null when the inserts do not fit entirely, and the partly filled plan is dropped
        // before anything is written.
        return plan.insertAll(inserts) ? plan : null;
    }

    public static final class Plan {
        private final net.minecraft.world.entity.player.Inventory inventory;
        private final List<ItemStack> before;
        private final List<ItemStack> after;
        /**
         * Set by commit, and blocks consume, insertAll and any second commit.
         */
        private boolean used;
        private boolean committed;

        private Plan(net.minecraft.world.entity.player.Inventory inventory) {
            this.inventory = inventory;
            this.before = new ArrayList<>(inventory.getContainerSize());
            this.after = new ArrayList<>(inventory.getContainerSize());
            // Separate copies keep before as a fixed snapshot for matchesCurrent and rollback
            // while after is edited freely.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                before.add(stack.copy());
                after.add(stack.copy());
            }
        }

        public long countItem(Item item) {
            long total = 0L;
            for (ItemStack stack : after) {
                if (stack.is(item)) total += stack.getCount();
            }
            return total;
        }

        public boolean consume(Item item, int count) {
            // Checking the total first makes consumption all-or-nothing. Asking for 5 from two
            // stacks of 3 shrinks them to 0 and 1, while asking for 7 changes nothing and returns
            // false.
            if (used || count < 0 || countItem(item) < count) return false;

            int remaining = count;
            for (int i = 0; i < after.size() && remaining > 0; i++) {
                ItemStack stack = after.get(i);
                if (!stack.is(item)) continue;

                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
            }
            return true;
        }

        public boolean insertAll(List<ItemStack> inserts) {
            if (used) return false;

            for (ItemStack insert : inserts) {
                if (insert.isEmpty()) continue;

                int remaining = insert.getCount();
                // Fill order: merge into the selected hotbar slot, then the offhand, then other
                // matching main slots, and only then use empty main slots.
                int selectedSlot = inventory.selected;
                if (selectedSlot >= 0 && selectedSlot < inventory.items.size()) {
                    remaining = merge(selectedSlot, insert, remaining);
                }

                remaining = merge(net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND, insert, remaining);
                for (int i = 0; i < inventory.items.size() && remaining > 0; i++) {
                    remaining = merge(i, insert, remaining);
                }

                for (int i = 0; i < inventory.items.size() && remaining > 0; i++) {
                    if (!after.get(i).isEmpty()) continue;

                    // Each empty slot takes at most the inventory's limit for the item, so 100
                    // items with a limit of 64 become 64 in one slot and 36 in the next.
                    int placed = Math.min(remaining, inventory.getMaxStackSize(insert));
                    after.set(i, insert.copyWithCount(placed));
                    remaining -= placed;
                }

                // A single leftover fails the call, but slots already filled for earlier inserts
                // stay filled in after.
                if (remaining > 0) return false;
            }
            return true;
        }

        private int merge(int slot, ItemStack insert, int remaining) {
            if (remaining <= 0 || slot < 0 || slot >= after.size()) return remaining;

            ItemStack stack = after.get(slot);
            if (stack.isEmpty() || !stack.isStackable() || !ItemStack.isSameItemSameComponents(stack, insert)) {
                return remaining;
            }

            int space = Math.max(0, inventory.getMaxStackSize(stack) - stack.getCount());
            int transferred = Math.min(remaining, space);
            stack.grow(transferred);
            return remaining - transferred;
        }

        public boolean matchesCurrent() {
            // Any live slot differing from the snapshot means the inventory changed since prepare,
            // so commit refuses.
            if (used || inventory.getContainerSize() != before.size()) return false;
            for (int i = 0; i < before.size(); i++) {
                if (!ItemStack.matches(inventory.getItem(i), before.get(i))) return false;
            }
            return true;
        }

        public boolean commit() {
            if (!matchesCurrent()) return false;
            used = true;
            // Copies are written so the live inventory never shares stacks with after.
            for (int i = 0; i < after.size(); i++) {
                if (!ItemStack.matches(before.get(i), after.get(i))) {
                    inventory.setItem(i, after.get(i).copy());
                }
            }
            inventory.setChanged();
            committed = true;
            return true;
        }

        public boolean rollback() {
            // The first pass checks every changed slot before any slot is restored, so rollback
            // undoes either all changes or none.
            if (!committed || inventory.getContainerSize() != before.size()) return false;
            for (int i = 0; i < after.size(); i++) {
                boolean unchanged = ItemStack.matches(before.get(i), after.get(i));
                boolean stillCommitted = ItemStack.matches(inventory.getItem(i), after.get(i));
                if (!unchanged && !stillCommitted) return false;
            }
            for (int i = 0; i < after.size(); i++) {
                if (!ItemStack.matches(before.get(i), after.get(i))) {
                    inventory.setItem(i, before.get(i).copy());
                }
            }
            inventory.setChanged();
            committed = false;
            return true;
        }
    }
}
