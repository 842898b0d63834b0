// Stand-in for Mekanism Extras' com.jerry.mekextras.common.inventory.slot.ExtraFactoryOutputInventorySlot: an Extras factory process's output slot, only the members this mod calls.
package com.jerry.mekextras.common.inventory.slot;

import com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory;

import mekanism.api.IContentsListener;
import mekanism.common.inventory.slot.OutputInventorySlot;

import org.jetbrains.annotations.Nullable;

public class ExtraFactoryOutputInventorySlot extends OutputInventorySlot {

    public static ExtraFactoryOutputInventorySlot at(TileEntityExtraFactory<?> factory, @Nullable IContentsListener listener, int x, int y) {
        return new ExtraFactoryOutputInventorySlot(listener, x, y);
    }

    protected ExtraFactoryOutputInventorySlot(@Nullable IContentsListener listener, int x, int y) {
        super(listener, x, y);
    }
}
