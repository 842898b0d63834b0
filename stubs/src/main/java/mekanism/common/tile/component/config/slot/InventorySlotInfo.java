// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.InventorySlotInfo: the item slots one configured data type exposes, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

public class InventorySlotInfo extends BaseSlotInfo {

    private final List<IInventorySlot> contents;

    public InventorySlotInfo(boolean canInput, boolean canOutput, IInventorySlot... contents) {
        this(canInput, canOutput, List.of(contents));
    }

    public InventorySlotInfo(boolean canInput, boolean canOutput, List<? extends IInventorySlot> contents) {
        super(canInput, canOutput);
        this.contents = List.copyOf(contents);
    }

    public List<IInventorySlot> getSlots() {
        return contents;
    }
}
