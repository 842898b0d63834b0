package com.jalvinex.productivebeesgenesis.apiary;

import java.util.function.BooleanSupplier;

import mekanism.api.IContentsListener;
import mekanism.common.inventory.slot.BasicInventorySlot;

import org.jetbrains.annotations.Nullable;

/**
 * A feeder slot of the apiary: it holds a flower (a block item, an item or a filled container)
 * for the bees' flower checks. Only active slots count; the machine unlocks them with its bee
 * slots.
 */
public final class FeederInventorySlot extends BasicInventorySlot {
    private final BooleanSupplier active;

    private FeederInventorySlot(BooleanSupplier active, @Nullable IContentsListener listener, int x, int y) {
        super(alwaysTrueBi, alwaysTrueBi, alwaysTrue, listener, x, y);
        this.active = active;
    }

    static FeederInventorySlot at(BooleanSupplier active, @Nullable IContentsListener listener, int x, int y) {
        return new FeederInventorySlot(active, listener, x, y);
    }

    public boolean isActive() {
        return active.getAsBoolean();
    }
}
