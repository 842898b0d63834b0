/*
 * Plans and applies one combined output of items and fluid into a fixed list of inventory slots
 * and one fluid tank. prepare snapshots the current contents, simulates every insertion, and
 * returns null if anything would not fit; otherwise the plan holds before and after snapshots.
 * verify checks that the live slots and tank still equal the before snapshot, and commit verifies,
 * writes only what changed, then checks that the live contents equal the after snapshot. Any
 * mismatch throws IllegalStateException. fitsAlternatives and context read the snapshots to check
 * room for further output and to describe the change as NBT.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import java.util.Arrays;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class ApiaryLocalOutputPlan {
    private final List<? extends IInventorySlot> slots;
    private final IExtendedFluidTank tank;
    /**
     * before and after are parallel to slots: index i is the snapshot of slots.get(i).
     */
    private final ItemStack[] before;
    private final ItemStack[] after;
    private final FluidStack fluidBefore;
    private final FluidStack fluidAfter;
    /**
     * Set by commit, after which any verify or commit throws.
     */
    private boolean used;

    private ApiaryLocalOutputPlan(List<? extends IInventorySlot> slots, IExtendedFluidTank tank,
                                  ItemStack[] before, ItemStack[] after,
                                  FluidStack fluidBefore, FluidStack fluidAfter) {
        // Copied so the slot indices stored in the snapshots stay aligned even if the caller's
        // list changes later.
        this.slots = List.copyOf(slots);
        this.tank = tank;
        this.before = before;
        this.after = after;
        this.fluidBefore = fluidBefore;
        this.fluidAfter = fluidAfter;
    }

    static ApiaryLocalOutputPlan prepare(List<? extends IInventorySlot> slots, IExtendedFluidTank tank,
                                         List<ItemStack> itemsToInsert, FluidStack fluidToInsert) {
        ItemStack[] before = new ItemStack[slots.size()];
        ItemStack[] after = new ItemStack[slots.size()];
        for (int index = 0; index < slots.size(); index++) {
            // Copies detach the snapshots from the live stacks, so later slot changes are visible
            // to verify instead of silently altering the plan.
            before[index] = slots.get(index).getStack().copy();
            after[index] = before[index].copy();
        }
        for (ItemStack insert : itemsToInsert) {
            // Empty inserts are skipped and need no room.
            int remaining = insert.getCount();
            if (insert.isEmpty()) {
                continue;
            }
            // First pass tops up matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int index = 0; index < after.length && remaining > 0; index++) {
                    ItemStack current = after[index];
                    // Pass 0 skips empty slots and pass 1 skips occupied ones, so matching stacks
                    // are filled before any new slot is taken.
                    if ((pass == 0) == current.isEmpty()) {
                        continue;
                    }
                    if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, insert)) {
                        continue;
                    }
                    if (!slots.get(index).isItemValid(insert)) {
                        continue;
                    }
                    // Room is the slot limit minus the current count, clamped at zero and capped
                    // by what is left; for example, limit 64, count 60 and 10 remaining adds 4,
                    // and the other 6 go to empty slots in pass 1.
                    int capacity = Math.min(
                            Math.max(0, slots.get(index).getLimit(insert) - current.getCount()),
                            remaining);
                    if (capacity > 0) {
                        after[index] = insert.copyWithCount(current.getCount() + capacity);
                    }
                    remaining -= capacity;
                }
            }
            // Leftover makes the whole plan fail; only the local after array was touched, so no
            // slot changed.
            if (remaining != 0) {
                return null;
            }
        }

        FluidStack fluidBefore = tank.getFluid().copy();
        FluidStack fluidAfter = fluidBefore.copy();
        // Fluid is rejected if the simulated insert leaves a remainder or the tank already holds a
        // different fluid; && binds tighter than ||.
        if (!fluidToInsert.isEmpty() && (!tank.insert(fluidToInsert, Action.SIMULATE, AutomationType.INTERNAL)
                .isEmpty() || !fluidBefore.isEmpty()
                && !FluidStack.isSameFluidSameComponents(fluidBefore, fluidToInsert))) {
            return null;
        } else if (!fluidToInsert.isEmpty()) {
            // Summed as long so that two large int amounts cannot overflow before the capacity and
            // int-range checks.
            long amount = (long) fluidBefore.getAmount() + fluidToInsert.getAmount();
            if (amount > tank.getCapacity() || amount > Integer.MAX_VALUE) {
                return null;
            }
            fluidAfter = fluidToInsert.copyWithAmount((int) amount);
        }
        return new ApiaryLocalOutputPlan(slots, tank, before, after, fluidBefore, fluidAfter);
    }

    void verify() {
        if (used) {
            throw new IllegalStateException("Mixed local plan already used");
        }
        for (int index = 0; index < before.length; index++) {
            if (!ItemStack.matches(before[index], slots.get(index).getStack())) {
                throw new IllegalStateException("Mixed item output changed");
            }
        }
        if (!FluidStack.matches(fluidBefore, tank.getFluid())) {
            throw new IllegalStateException("Mixed fluid output changed");
        }
    }

    /**
     * Tells whether, after this plan, the slots can still take cycles more units when each unit
     * may be any one of the alternatives.
     */
    boolean fitsAlternatives(List<ItemStack> alternatives, long cycles) {
        if (cycles <= 0 || alternatives.isEmpty()) {
            return true;
        }
        long[] additional = new long[alternatives.size()];
        int emptySlots = 0;
        int shared = Integer.MAX_VALUE;
        for (int index = 0; index < after.length; index++) {
            if (after[index].isEmpty()) {
                // An empty slot counts only if every alternative is valid in it, and its usable
                // size is the smallest limit among them; shared keeps the minimum over such slots.
                int capacity = Integer.MAX_VALUE;
                for (ItemStack alternative : alternatives) {
                    if (slots.get(index).isItemValid(alternative)) {
                        capacity = Math.min(capacity, slots.get(index).getLimit(alternative));
                    } else {
                        capacity = Math.min(capacity, 0);
                    }
                }
                if (capacity > 0) {
                    emptySlots++;
                    shared = Math.min(shared, capacity);
                }
                continue;
            }
            for (int alternativeIndex = 0; alternativeIndex < alternatives.size(); alternativeIndex++) {
                ItemStack alternative = alternatives.get(alternativeIndex);
                if (ItemStack.isSameItemSameComponents(after[index], alternative)
                        && slots.get(index).isItemValid(alternative)) {
                    // Room left in occupied slots is summed for each alternative they already
                    // hold.
                    additional[alternativeIndex] += Math.max(0,
                            slots.get(index).getLimit(alternative) - after[index].getCount());
                }
            }
        }
        return maximumExtraSlots(cycles, additional, shared) <= emptySlots;
    }

    // Worst case number of empty slots needed when the cycles may be spread over any of the alternatives.
    static long maximumExtraSlots(long cycles, long[] alternativeCapacity, int sharedEmptyCapacity) {
        if (cycles < 0 || sharedEmptyCapacity <= 0) {
            throw new IllegalArgumentException("Invalid alternative capacity");
        }
        long[] capacity = alternativeCapacity.clone();
        Arrays.sort(capacity);
        long existing = 0;
        long extraSlots = 0;
        for (int slots = 1; slots <= capacity.length; slots++) {
            if (capacity[slots - 1] < 0) {
                throw new IllegalArgumentException("Negative existing room");
            } else if (capacity[slots - 1] >= cycles - existing) {
                break;
            }
            existing += capacity[slots - 1] + 1;
            extraSlots = Math.max(extraSlots,
                    slots + (cycles - existing) / sharedEmptyCapacity);
        }
        return extraSlots;
    }

    void commit() {
        verify();
        // Marked used before any write, so the plan cannot be reapplied even if a later check
        // throws.
        used = true;
        for (int index = 0; index < after.length; index++) {
            // Unchanged slots are skipped so their live stacks are not replaced.
            if (ItemStack.matches(before[index], after[index])) {
                continue;
            } else if (!ItemStack.matches(before[index], slots.get(index).getStack())
                    || after[index].getCount() > slots.get(index).getLimit(after[index])) {
                throw new IllegalStateException("Mixed item target changed during commit");
            }
            slots.get(index).setStack(after[index].copy());
        }
        if (!FluidStack.matches(fluidBefore, fluidAfter)) {
            if (!FluidStack.matches(fluidBefore, tank.getFluid()) || fluidAfter.getAmount() > tank.getCapacity()) {
                throw new IllegalStateException("Mixed fluid target changed during commit");
            }
            tank.setStack(fluidAfter.copy());
        }
        // Runs after all writes and throws if any slot or the tank now holds something other than
        // the planned result.
        for (int index = 0; index < after.length; index++) {
            if (!ItemStack.matches(after[index], slots.get(index).getStack())) {
                throw new IllegalStateException("Mixed item outcome uncertain");
            }
        }
        if (!FluidStack.matches(fluidAfter, tank.getFluid())) {
            throw new IllegalStateException("Mixed fluid outcome uncertain");
        }
    }

    /**
     * Records only the changed slots, each with its index and before and after stacks; the fluid
     * keys appear only when the fluid changed.
     */
    CompoundTag context(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (int index = 0; index < after.length; index++) {
            if (ItemStack.matches(before[index], after[index])) {
                continue;
            }
            CompoundTag item = new CompoundTag();
            item.putInt("slot", index);
            item.put("before", saveItem(before[index], provider));
            item.put("after", saveItem(after[index], provider));
            items.add(item);
        }
        tag.put("items", items);
        if (!FluidStack.matches(fluidBefore, fluidAfter)) {
            tag.put("fluid_before", fluidBefore.saveOptional(provider));
            tag.put("fluid_after", fluidAfter.saveOptional(provider));
        }
        return tag;
    }

    /**
     * An empty stack gives an empty tag; otherwise the stack is saved as a one-item template with
     * its count stored separately under amount.
     */
    private static CompoundTag saveItem(ItemStack stack, HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.put("template", stack.copyWithCount(1).save(provider));
            tag.putInt("amount", stack.getCount());
        }
        return tag;
    }
}
