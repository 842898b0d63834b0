// Stand-in for Mekanism Extras' com.jerry.mekextras.common.inventory.slot.ExtraFactoryInputInventorySlot: an Extras factory process's input slot, only the members this mod calls.
package com.jerry.mekextras.common.inventory.slot;

import com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;

import org.jetbrains.annotations.Nullable;

/** Takes only items some recipe of the factory takes and whose output fits the process's outputs. */
public class ExtraFactoryInputInventorySlot extends InputInventorySlot {

    public static ExtraFactoryInputInventorySlot create(TileEntityExtraFactory<?> factory, int process, IInventorySlot outputSlot,
            @Nullable IInventorySlot secondaryOutputSlot, @Nullable IContentsListener listener, int x, int y) {
        return new ExtraFactoryInputInventorySlot(factory, process, outputSlot, secondaryOutputSlot, listener, x, y);
    }

    protected ExtraFactoryInputInventorySlot(TileEntityExtraFactory<?> factory, int process, IInventorySlot outputSlot,
            @Nullable IInventorySlot secondaryOutputSlot, @Nullable IContentsListener listener, int x, int y) {
        super(stack -> factory.inputProducesOutput(process, stack, outputSlot, secondaryOutputSlot, false), factory::isValidInputItem,
                listener, x, y);
    }
}
