// Stand-in for Mekanism's mekanism.common.inventory.slot.FactoryInputInventorySlot: a factory process's input slot (takes only inputs whose output fits the process's outputs), only the members this mod calls.
package mekanism.common.inventory.slot;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.factory.TileEntityFactory;

import org.jetbrains.annotations.Nullable;

public class FactoryInputInventorySlot extends InputInventorySlot {

    public static FactoryInputInventorySlot create(TileEntityFactory<?> factory, int process, IInventorySlot outputSlot,
            @Nullable IInventorySlot secondaryOutputSlot, @Nullable IContentsListener listener, int x, int y) {
        return new FactoryInputInventorySlot(factory, process, outputSlot, secondaryOutputSlot, listener, x, y);
    }

    protected FactoryInputInventorySlot(TileEntityFactory<?> factory, int process, IInventorySlot outputSlot,
            @Nullable IInventorySlot secondaryOutputSlot, @Nullable IContentsListener listener, int x, int y) {
        super(stack -> factory.inputProducesOutput(process, stack, outputSlot, secondaryOutputSlot, false), factory::isValidInputItem,
                listener, x, y);
    }
}
