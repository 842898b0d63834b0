// Stand-in for Mekanism's mekanism.common.inventory.slot.FactoryOutputInventorySlot: a factory process's output slot, only the members this mod calls.
package mekanism.common.inventory.slot;

import mekanism.api.IContentsListener;

import org.jetbrains.annotations.Nullable;

public class FactoryOutputInventorySlot extends OutputInventorySlot {

    public static FactoryOutputInventorySlot at(@Nullable IContentsListener listener, int x, int y) {
        return new FactoryOutputInventorySlot(listener, x, y);
    }

    protected FactoryOutputInventorySlot(@Nullable IContentsListener listener, int x, int y) {
        super(listener, x, y);
    }
}
