// Stand-in for Mekanism's mekanism.common.capabilities.holder.slot.IInventorySlotHolder: a machine's item slots per side, only the members this mod calls.
package mekanism.common.capabilities.holder.slot;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInventorySlotHolder {

    /** All slots for a null side. */
    List<IInventorySlot> getInventorySlots(@Nullable Direction side);
}
