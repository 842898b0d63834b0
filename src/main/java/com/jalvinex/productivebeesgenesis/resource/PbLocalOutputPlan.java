/*
 * Plans where a batch of output stacks would land in a fixed set of inventory output slots,
 * working only on copies, and can later write that plan back exactly once. prepare snapshots each
 * slot's current stack as "before", places every candidate stack into a matching "after" array,
 * and returns null when anything does not fit. An optional conversion plan first merges the
 * existing slot contents with the incoming stacks and replans all slots from empty. commit runs
 * the opener callback before each check. It throws if the slot layout or any slot has drifted from
 * the snapshot. context reports the changed slots as NBT.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;

import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class PbLocalOutputPlan {
    private final ItemStackHandler inventory;
    /**
     * Re-queried during commit so that any change to the slot layout after planning is detected
     * against the cloned snapshot in slots.
     */
    private final Supplier<int[]> layout;
    private final int[] slots;
    /**
     * Copies of each slot's contents at prepare time, index-aligned with slots. The planned
     * contents in after share that alignment.
     */
    private final ItemStack[] before;
    private final ItemStack[] after;
    /**
     * Set only after commit's first full check passes. A commit that fails that check leaves this
     * false.
     */
    private boolean used;

    private PbLocalOutputPlan(
            ItemStackHandler inventory,
            Supplier<int[]> layout,
            int[] slots,
            ItemStack[] before,
            ItemStack[] after
    ) {
        this.inventory = inventory;
        this.layout = layout;
        this.slots = slots;
        this.before = before;
        this.after = after;
    }

    static PbLocalOutputPlan prepare(
            InventoryHandlerHelper.BlockEntityItemStackHandler source,
            List<ItemStack> outputs
    ) {
        // Uses the handler's own output slots as the layout supplier.
        return prepare(source, source::getOutputSlots, outputs);
    }

    static PbLocalOutputPlan prepare(
            InventoryHandlerHelper.BlockEntityItemStackHandler source,
            List<ItemStack> bees,
            EssenceConversionUpgradeHelper.BatchPlan conversion,
            boolean maximum
    ) {
        return prepare(source, source::getOutputSlots, bees, conversion, maximum);
    }

    public static PbLocalOutputPlan prepare(
            ItemStackHandler inventory,
            Supplier<int[]> layout,
            List<ItemStack> bees
    ) {
        return prepare(inventory, layout, bees, null, false);
    }

    public static PbLocalOutputPlan prepare(
            ItemStackHandler inventory,
            Supplier<int[]> layout,
            List<ItemStack> bees,
            EssenceConversionUpgradeHelper.BatchPlan conversion,
            boolean maximum
    ) {
        // Cloned so later edits to the supplier's array cannot alter the snapshot. Duplicates are
        // rejected because two indices would plan the same slot independently and overwrite each
        // other.
        int[] slots = layout.get().clone();
        if (Arrays.stream(slots).distinct().count() != slots.length) {
            throw new IllegalArgumentException("Duplicate PB output slots");
        }

        ItemStack[] before = new ItemStack[slots.length];
        ItemStack[] after = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] < 0 || slots[index] >= inventory.getSlots()) {
                throw new IllegalArgumentException("Invalid PB output slot");
            }
            // Copied so that later inventory changes cannot alter the snapshot. after starts as an
            // identical copy, so a plan with no candidates changes nothing.
            before[index] = inventory.getStackInSlot(slots[index]).copy();
            after[index] = before[index].copy();
        }

        List<ItemStack> candidates = bees;
        // With a conversion, the stacks already in the slots are fed in alongside the incoming
        // bees. after is then cleared, so the converted result is placed from empty slots, as if
        // the old contents were consumed. maximum chooses conversion.maximum over convert.
        if (conversion != null) {
            List<ItemStack> source = new ArrayList<>(bees);
            for (ItemStack current : before) {
                if (!current.isEmpty()) {
                    source.add(current);
                }
            }
            candidates = maximum ? conversion.maximum(source) : conversion.convert(source);
            Arrays.fill(after, ItemStack.EMPTY);
        }

        for (ItemStack incoming : candidates) {
            if (incoming.isEmpty()) {
                continue;
            }
            int remaining = incoming.getCount();
            // Pass 0 only tops up non-empty matching slots, and pass 1 only fills empty ones.
            // Example with a 64 limit and 40 incoming: slots [50 X, empty, 10 X] get 14 then 26 in
            // pass 0, and the empty slot stays untouched.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int index = 0; index < slots.length && remaining > 0; index++) {
                    ItemStack current = after[index];
                    if ((pass == 0) == current.isEmpty()) {
                        continue;
                    }
                    if (!current.isEmpty()
                            && !ItemStack.isSameItemSameComponents(current, incoming)) {
                        continue;
                    }
                    // The per-slot ceiling is the smaller of the slot limit and the item's max
                    // stack size, minus what is already planned there. It is clamped at 0 so an
                    // overfull slot takes nothing.
                    int capacity = Math.max(0, Math.min(
                            inventory.getSlotLimit(slots[index]),
                            incoming.getMaxStackSize()) - current.getCount());
                    int amount = Math.min(remaining, capacity);
                    if (amount > 0) {
                        // Built from incoming, so the planned stack carries the incoming item and
                        // components even when the slot was empty.
                        after[index] = incoming.copyWithCount(current.getCount() + amount);
                    }
                    remaining -= amount;
                }
            }
            // Any candidate that cannot be placed in full rejects the whole plan. Nothing has been
            // written to the inventory at this point.
            if (remaining != 0) {
                return null;
            }
        }

        return new PbLocalOutputPlan(inventory, layout, slots, before, after);
    }

    /** Applies the planned slot contents once, running the callback and re-checking the inventory before each step. */
    public void commit(Runnable opener) {
        if (used) {
            throw new IllegalStateException("PB mixed output already committed");
        }
        // The whole inventory must still match the snapshot before anything is written.
        opener.run();
        verify(before);
        used = true;
        for (int index = 0; index < slots.length; index++) {
            // Slots whose planned contents equal their snapshot are neither checked again nor
            // written.
            if (ItemStack.matches(before[index], after[index])) {
                continue;
            }
            // Before each write, the callback runs again and the layout is rechecked. The slot
            // must still hold its snapshot, and the planned count must fit the current limit.
            // Slots written earlier in this loop stay as set if this throws.
            opener.run();
            verifyLayout();
            if (!ItemStack.matches(before[index],
                            inventory.getStackInSlot(slots[index]))
                    || after[index].getCount() > Math.min(
                            inventory.getSlotLimit(slots[index]),
                            after[index].getMaxStackSize())) {
                throw new IllegalStateException("PB mixed output changed during commit");
            }
            // A copy is written so the plan's own after stack is never shared with the inventory
            // and context still reports it.
            inventory.setStackInSlot(slots[index], after[index].copy());
        }
        // Final check that every slot now holds exactly its planned stack.
        opener.run();
        verify(after);
    }

    private void verify(ItemStack[] expected) {
        verifyLayout();
        for (int index = 0; index < slots.length; index++) {
            if (!ItemStack.matches(expected[index], inventory.getStackInSlot(slots[index]))) {
                throw new IllegalStateException("PB mixed inventory outcome changed");
            }
        }
    }

    private void verifyLayout() {
        if (!Arrays.equals(this.slots, layout.get())) {
            throw new IllegalStateException("PB output layout changed");
        }
    }

    /**
     * Produces a compound with an "items" list holding one entry per changed slot: its slot index
     * and the before and after stacks.
     */
    public CompoundTag context(HolderLookup.Provider lookup) {
        CompoundTag result = new CompoundTag();
        ListTag items = new ListTag();
        for (int index = 0; index < slots.length; index++) {
            if (ItemStack.matches(before[index], after[index])) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slots[index]);
            entry.put("before", save(before[index], lookup));
            entry.put("after", save(after[index], lookup));
            items.add(entry);
        }
        result.put("items", items);
        return result;
    }

    /**
     * An empty stack becomes an empty compound. Otherwise the item is saved with count 1, and the
     * real count goes in a separate "amount" field.
     */
    private static CompoundTag save(ItemStack source, HolderLookup.Provider lookup) {
        CompoundTag result = new CompoundTag();
        if (!source.isEmpty()) {
            result.put("template", source.copyWithCount(1).save(lookup));
            result.putInt("amount", source.getCount());
        }
        return result;
    }
}
