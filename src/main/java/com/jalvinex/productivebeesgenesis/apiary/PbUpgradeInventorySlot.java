package com.jalvinex.productivebeesgenesis.apiary;

import java.util.function.Predicate;

import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.inventory.slot.BasicInventorySlot;

import org.jetbrains.annotations.Nullable;

/**
 * A slot of a machine's PB upgrade window: the input slot takes upgrade items to install, the
 * output slot receives removed upgrades and only the machine puts items into it. The machine's menu
 * holds both as virtual slots, shown while the window is open.
 */
public final class PbUpgradeInventorySlot extends BasicInventorySlot {
    /** The PB upgrade window, opened by the PB upgrade tab. */
    public static final SelectedWindowData WINDOW = new SelectedWindowData(SelectedWindowData.WindowType.UPGRADE, (byte) 1);

    private PbUpgradeInventorySlot(boolean input, Predicate<PbUpgradeType> accepts, @Nullable IContentsListener listener, int x, int y) {
        super(alwaysTrueBi, input ? alwaysTrueBi : internalOnly, input ? stack -> {
            PbUpgradeType type = PbUpgradeType.fromStack(stack);
            return type != null && accepts.test(type);
        } : alwaysTrue, listener, x, y);
    }

    /** Takes only items that are a {@link PbUpgradeType}. */
    public static PbUpgradeInventorySlot input(@Nullable IContentsListener listener, int x, int y) {
        return input(type -> true, listener, x, y);
    }

    /** Takes only items that are a {@link PbUpgradeType} the machine accepts. */
    public static PbUpgradeInventorySlot input(Predicate<PbUpgradeType> accepts, @Nullable IContentsListener listener, int x, int y) {
        return new PbUpgradeInventorySlot(true, accepts, listener, x, y);
    }

    @Override
    public VirtualInventoryContainerSlot createContainerSlot() {
        return new VirtualInventoryContainerSlot(this, WINDOW);
    }

    /** Filled by the machine only; anyone may take from it. */
    public static PbUpgradeInventorySlot output(@Nullable IContentsListener listener, int x, int y) {
        return new PbUpgradeInventorySlot(false, type -> true, listener, x, y);
    }
}
