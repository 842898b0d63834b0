// Stand-in for Mekanism's mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot: a menu slot with no place of its own on
// the screen, shown (by a GuiVirtualSlot) in the window its window data names; only the members this mod calls.
package mekanism.common.inventory.container.slot;

import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.slot.BasicInventorySlot;

public class VirtualInventoryContainerSlot extends InventoryContainerSlot {

    private final SelectedWindowData windowData;

    public VirtualInventoryContainerSlot(BasicInventorySlot slot, SelectedWindowData windowData) {
        super(slot, slot.getX(), slot.getY(), slot.getSlotType());
        this.windowData = windowData;
    }

    /** The screen neither draws nor clicks it at its own position; its window's GuiVirtualSlot does. */
    @Override
    public boolean isActive() {
        return false;
    }

    /** The window the slot is shown in. */
    public SelectedWindowData getWindowData() {
        return windowData;
    }
}
