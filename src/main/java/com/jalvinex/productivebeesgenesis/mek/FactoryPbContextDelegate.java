package com.jalvinex.productivebeesgenesis.mek;

import mekanism.api.IContentsListener;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;

/**
 * The listeners a centrifuge factory hands its output slots. PB work can change a lane's three
 * output slots many times in one tick; every change is saved, but the factory's contents listener
 * (which also asks for input sorting) and the lane's recipe monitor are told only once per lane
 * until the next {@link #resetSortingMark()}, which the factory calls at the start of each full
 * tick.
 */
public final class FactoryPbContextDelegate {
    private final PbRecipeContext tile;
    private final IContentsListener propListener;
    private final FactoryRecipeCacheLookupMonitor<?>[] monitors;
    /** Lanes whose output change was already reported since the last reset. */
    private final boolean[] marked;

    private FactoryPbContextDelegate(PbRecipeContext tile, IContentsListener propListener,
                                     FactoryRecipeCacheLookupMonitor<?>[] monitors) {
        this.tile = tile;
        this.propListener = propListener;
        this.monitors = monitors;
        this.marked = new boolean[monitors.length];
    }

    /**
     * @param propListener the factory's listener that also asks for sorting
     * @param monitors     the recipe monitors, one per lane
     */
    public static FactoryPbContextDelegate create(PbRecipeContext tile, IContentsListener propListener,
                                                  FactoryRecipeCacheLookupMonitor<?>[] monitors) {
        return new FactoryPbContextDelegate(tile, propListener, monitors);
    }

    /** The listener shared by the three output slots of one lane. */
    public IContentsListener createOutputSlotListener(int process) {
        return () -> {
            tile.productivebeesgenesis$markForSave();
            if (process < 0 || process >= marked.length || marked[process]) {
                return;
            }
            marked[process] = true;
            propListener.onContentsChanged();
            // Freed output space may let the lane's recipe run again.
            monitors[process].onChange();
        };
    }

    /** Lets every lane report its next output change again. */
    public void resetSortingMark() {
        java.util.Arrays.fill(marked, false);
    }
}
