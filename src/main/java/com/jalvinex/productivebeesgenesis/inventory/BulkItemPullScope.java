package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;

/**
 * Marks a bulk pull of one item kind on the current thread, so storage hooks running inside the
 * pull can see what is being pulled and treat it as one bulk operation.
 */
public final class BulkItemPullScope {
    private static final ThreadLocal<ItemStack> ACTIVE = new ThreadLocal<>();

    private BulkItemPullScope() {
    }

    /** Runs the extraction with {@code sample} as the active pull; scopes may nest. */
    public static long extract(ItemStack sample, LongSupplier action) {
        ItemStack previous = ACTIVE.get();
        ACTIVE.set(sample);
        try {
            return action.getAsLong();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /** The sample of the pull running on this thread, or null outside a pull. */
    public static ItemStack active() {
        return ACTIVE.get();
    }
}
