package com.jalvinex.productivebeesgenesis.util;

import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Remembers whether an input item can produce into an output slot holding a given item, so slot
 * checks do not repeat recipe lookups. Cleared whenever recipes or the machine's mode change.
 */
public final class InputOutputCompatibilityCache {
    private static final int CAPACITY = 256;

    private final LinkedHashMap<Key, Boolean> entries = new LinkedHashMap<>(16, 0.75F, true);
    private long recipeVersion = Long.MIN_VALUE;

    /** The cached answer for the pair, computing it when absent or when the recipes reloaded. */
    public boolean test(ItemStack input, ItemStack output, long recipeVersion, BooleanSupplier check) {
        if (recipeVersion != this.recipeVersion) {
            entries.clear();
            this.recipeVersion = recipeVersion;
        }
        Key key = new Key(input.getItem(), input.getComponentsPatch(), output.getItem(), output.getComponentsPatch());
        Boolean cached = entries.get(key);
        if (cached != null) {
            return cached;
        }
        boolean result = check.getAsBoolean();
        if (entries.size() >= CAPACITY) {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(key, result);
        return result;
    }

    public void clear() {
        entries.clear();
    }

    private record Key(Item input, DataComponentPatch inputComponents, Item output, DataComponentPatch outputComponents) {
    }
}
