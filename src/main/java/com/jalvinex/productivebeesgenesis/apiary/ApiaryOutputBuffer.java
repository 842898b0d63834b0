package com.jalvinex.productivebeesgenesis.apiary;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Produce that has left the paid-production ledger but has not reached an output yet: at most
 * {@link #LIMIT} groups, one per item, each holding up to Integer.MAX_VALUE items. It lets the
 * ledger settle while the outputs are full; once it is full, frozen output waits in the ledger.
 *
 * <p>Saved with the ledger under {@link #nbtKey()} as {@code stacks}: [{item, count}]. A list
 * that does not read back is kept verbatim, blocks the buffer and is saved again until retried.
 */
final class ApiaryOutputBuffer {
    static final int LIMIT = 64;

    private final List<ItemStack> stacks = new ArrayList<>();
    @Nullable
    private Tag invalid;

    /** The tile NBT key of the output buffer compound {version, production, stacks}. */
    static String nbtKey() {
        return "productivebeesgenesis_output_buffer";
    }

    int groups() {
        return stacks.size();
    }

    boolean isEmpty() {
        return stacks.isEmpty() && invalid == null;
    }

    boolean invalid() {
        return invalid != null;
    }

    /** The live groups; emptied stacks are dropped by {@link #removeEmpty()}. */
    List<ItemStack> stacks() {
        return invalid == null ? stacks : List.of();
    }

    void removeEmpty() {
        stacks.removeIf(ItemStack::isEmpty);
    }

    /** Takes as much of the stack as room allows and returns that amount; the stack is not changed. */
    int accept(ItemStack stack) {
        if (invalid != null || stack.isEmpty()) {
            return 0;
        }
        for (ItemStack group : stacks) {
            if (ItemStack.isSameItemSameComponents(group, stack)) {
                int moved = (int) Math.min(stack.getCount(), (long) Integer.MAX_VALUE - group.getCount());
                group.grow(moved);
                return moved;
            }
        }
        if (stacks.size() >= LIMIT) {
            return 0;
        }
        stacks.add(stack.copy());
        return stack.getCount();
    }

    void clear() {
        stacks.clear();
        invalid = null;
    }

    Tag save(HolderLookup.Provider provider) {
        if (invalid != null) {
            return invalid.copy();
        }
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.put("item", stack.copyWithCount(1).save(provider));
            entry.putInt("count", stack.getCount());
            list.add(entry);
        }
        return list;
    }

    /** Reads saved groups; null means none were saved. Bad data is kept as invalid. */
    void load(@Nullable Tag saved, HolderLookup.Provider provider) {
        clear();
        if (saved == null) {
            return;
        }
        try {
            if (!(saved instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND
                    || list.size() > LIMIT) {
                throw new IllegalArgumentException("Invalid output buffer list");
            }
            for (Tag value : list) {
                CompoundTag entry = (CompoundTag) value;
                if (!Set.of("item", "count").equals(entry.getAllKeys()) || !entry.contains("item", Tag.TAG_COMPOUND)
                        || !entry.contains("count", Tag.TAG_INT) || entry.getInt("count") <= 0) {
                    throw new IllegalArgumentException("Invalid output buffer entry");
                }
                ItemStack stack = ItemStack.parse(provider, entry.getCompound("item")).orElseThrow();
                if (stacks.stream().anyMatch(group -> ItemStack.isSameItemSameComponents(group, stack))) {
                    throw new IllegalArgumentException("Duplicate output buffer group");
                }
                stacks.add(stack.copyWithCount(entry.getInt("count")));
            }
        } catch (RuntimeException error) {
            stacks.clear();
            invalid = saved.copy();
        }
    }

    /** Reads invalid data again; returns whether it now reads. */
    boolean retry(HolderLookup.Provider provider) {
        if (invalid == null) {
            return false;
        }
        load(invalid, provider);
        return invalid == null;
    }
}
