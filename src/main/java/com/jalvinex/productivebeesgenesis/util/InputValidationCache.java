package com.jalvinex.productivebeesgenesis.util;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Remembers, per item and component patch, whether a machine accepts it as input. Answers expire
 * after a number of game ticks and the least recently used entries leave first.
 */
public final class InputValidationCache {
    private final long lifetimeTicks;
    private final int capacity;
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * @param lifetimeTicks game ticks an answer stays valid
     * @param capacity      most answers kept
     */
    public InputValidationCache(int lifetimeTicks, int capacity) {
        this.lifetimeTicks = Math.max(1, lifetimeTicks);
        this.capacity = Math.max(1, capacity);
    }

    /** The cached answer for the stack, computing and storing it when absent or expired. */
    public boolean test(ItemStack stack, long gameTime, Predicate<ItemStack> check) {
        if (stack.isEmpty()) {
            return false;
        }
        Key key = new Key(stack.getItem(), stack.getComponentsPatch());
        Entry entry = entries.get(key);
        if (entry != null && gameTime >= entry.time && gameTime - entry.time < lifetimeTicks) {
            return entry.valid;
        }
        boolean valid = check.test(stack);
        if (entry == null && entries.size() >= capacity) {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(key, new Entry(valid, gameTime));
        return valid;
    }

    /** Drops every answer, e.g. after the machine's accepted inputs changed. */
    public void clear() {
        entries.clear();
    }

    private record Key(Item item, DataComponentPatch components) {
    }

    private record Entry(boolean valid, long time) {
    }
}
