package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * What a machine's input lanes hold at the start of one ME pull: item, stack, count and limit per
 * lane, and what a lane requires while it works on resource centrifuging. With at most 64 lanes the
 * snapshot is indexed: candidate lanes of a key come as a bit mask and capacities can be planned
 * from it. {@link #refresh} keeps it current as the pull fills lanes.
 */
final class Ae2InputLaneSnapshot {
    private final BlockEntity owner;
    private final List<IInventorySlot> slots;
    private final int laneCount;
    private final boolean indexed;
    private final ItemStack[] stacks;
    private final Item[] items;
    private final long[] limits;
    private final int[] patchSizes;
    private final ResourceLocation[] beeTypes;
    /** Per lane: null any input, empty none, otherwise only this item with these components. */
    private final ItemStack[] required;
    private long emptyMask;

    Ae2InputLaneSnapshot(BlockEntity owner, List<IInventorySlot> slots) {
        this.owner = owner;
        this.slots = slots;
        this.laneCount = slots.size();
        this.indexed = laneCount <= Long.SIZE;
        this.stacks = new ItemStack[laneCount];
        this.items = new Item[laneCount];
        this.limits = new long[laneCount];
        this.patchSizes = new int[laneCount];
        this.beeTypes = new ResourceLocation[laneCount];
        this.required = new ItemStack[laneCount];
        for (int lane = 0; lane < laneCount; lane++) {
            required[lane] = owner == null ? null : ResourceCentrifugeProcessor.requiredLaneInput(owner, lane);
            read(lane);
        }
    }

    private void read(int lane) {
        IInventorySlot slot = slots.get(lane);
        ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getStack();
        stacks[lane] = stack;
        boolean empty = stack.isEmpty();
        items[lane] = empty ? null : stack.getItem();
        limits[lane] = empty || slot == null ? 0L : safeLimit(slot, stack);
        patchSizes[lane] = empty ? 0 : stack.getComponentsPatch().size();
        beeTypes[lane] = empty ? null : singleBeeType(stack, items[lane], patchSizes[lane]);
        if (indexed) {
            long bit = 1L << lane;
            emptyMask = empty && slot != null ? emptyMask | bit : emptyMask & ~bit;
        }
    }

    /** Reads a lane again after it was filled with {@code key}. */
    void refresh(int lane, AEItemKey key) {
        if (lane >= 0 && lane < laneCount) {
            read(lane);
        }
    }

    boolean isIndexed() {
        return indexed;
    }

    /** Capacities from an indexed snapshot are exact, so a lane scan may stop once a request is covered. */
    boolean canBoundCapacityPlanning() {
        return indexed;
    }

    /**
     * Lanes (bit per lane) that could take the key: lanes holding exactly this item with room left,
     * and empty lanes, each only if its required input allows the key. 0 for a snapshot that is not
     * indexed.
     */
    long candidateLanes(AEItemKey key) {
        if (!indexed || key == null) {
            return 0L;
        }
        ItemStack sample = key.getReadOnlyStack();
        long lanes = 0L;
        for (int lane = 0; lane < laneCount; lane++) {
            if (slots.get(lane) == null || !acceptsRequiredInput(lane, sample)) {
                continue;
            }
            if (items[lane] == null || holds(lane, key) && stacks[lane].getCount() < limits[lane]) {
                lanes |= 1L << lane;
            }
        }
        return lanes;
    }

    /** Lanes already holding the key come first (the lowest of them); otherwise the rotating start. */
    int preferredStart(AEItemKey key, int laneStart) {
        for (int lane = 0; lane < laneCount; lane++) {
            if (holds(lane, key)) {
                return lane;
            }
        }
        return laneStart;
    }

    int occupiedLaneCount(AEItemKey key) {
        int occupied = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            if (holds(lane, key)) {
                occupied++;
            }
        }
        return occupied;
    }

    long emptyLanes() {
        return emptyMask;
    }

    boolean hasEmptyLane() {
        if (indexed) {
            return emptyMask != 0L;
        }
        for (int lane = 0; lane < laneCount; lane++) {
            if (items[lane] == null && slots.get(lane) != null) {
                return true;
            }
        }
        return false;
    }

    /** True when some lane could still take any more input. */
    boolean hasRoom() {
        for (int lane = 0; lane < laneCount; lane++) {
            if (slots.get(lane) != null && (items[lane] == null || stacks[lane].getCount() < limits[lane])) {
                return true;
            }
        }
        return false;
    }

    /** The lane's item, or null when it is empty. */
    Item item(int lane) {
        return items[lane];
    }

    IInventorySlot slot(int lane) {
        return slots.get(lane);
    }

    boolean acceptsRequiredInput(int lane, ItemStack stack) {
        ItemStack requirement = required[lane];
        return requirement == null || !requirement.isEmpty() && ItemStack.isSameItemSameComponents(requirement, stack);
    }

    long limit(int lane) {
        return limits[lane];
    }

    int count(int lane) {
        return stacks[lane].getCount();
    }

    ItemStack stack(int lane) {
        return stacks[lane];
    }

    int patchSize(int lane) {
        return patchSizes[lane];
    }

    ResourceLocation beeType(int lane) {
        return beeTypes[lane];
    }

    private boolean holds(int lane, AEItemKey key) {
        return items[lane] != null && items[lane] == key.getItem() && key.matches(stacks[lane]);
    }

    /** The slot's limit for the stack; 0 when the slot throws. */
    static long safeLimit(IInventorySlot slot, ItemStack stack) {
        try {
            return Math.max(0, slot.getLimit(stack));
        } catch (RuntimeException failure) {
            LogThrottle.warn("ae2_input_slot_limit", "AE2 输入槽容量查询异常，视为不可插入: {}", failure.toString());
            return 0L;
        }
    }

    /** The bee type of a stack whose only component is its bee type; null otherwise. */
    static ResourceLocation singleBeeType(ItemStack stack, Item item, int patchSize) {
        return patchSize == 1 && item != null ? stack.get(PbDataComponents.beeType()) : null;
    }
}
