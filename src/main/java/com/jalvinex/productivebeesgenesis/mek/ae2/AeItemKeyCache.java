/*
 * Caches one AE item key per process index and reuses it while the stack still matches, so a new
 * key is built only when the item changes.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class AeItemKeyCache {
    public static final int SLOTS_PER_PROCESS = 3;

    private final AEItemKey[] cachedKeys;

    public AeItemKeyCache(int processes) {
        this.cachedKeys = new AEItemKey[processes];
    }

    /**
     * Out-of-range indices bypass the cache; an empty stack returns null and clears its slot.
     */
    public AEItemKey get(int processIndex, ItemStack stack) {
        if (processIndex < 0 || processIndex >= cachedKeys.length) {
            return stack.isEmpty() ? null : AEItemKey.of(stack);
        }
        if (stack.isEmpty()) {
            cachedKeys[processIndex] = null;
            return null;
        }

        AEItemKey cached = cachedKeys[processIndex];
        if (cached == null || !cached.matches(stack)) {
            cached = AEItemKey.of(stack);
            cachedKeys[processIndex] = cached;
        }
        return cached;
    }

    public void clear() {
        Arrays.fill(cachedKeys, null);
    }
}
