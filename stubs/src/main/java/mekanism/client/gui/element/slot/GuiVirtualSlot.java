// Stand-in for Mekanism's mekanism.client.gui.element.slot.GuiVirtualSlot: where a window shows a virtual menu slot; a left click on it
// clicks that menu slot, as a click on any menu slot does. Only the members this mod calls.
package mekanism.client.gui.element.slot;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.ClickType;

public class GuiVirtualSlot extends GuiElement {

    private final VirtualInventoryContainerSlot containerSlot;

    /** The slot's 16 by 16 square at x, y (relative to the GUI). */
    public GuiVirtualSlot(IGuiWrapper gui, int x, int y, VirtualInventoryContainerSlot containerSlot) {
        super(gui, x, y, 16, 16);
        this.containerSlot = containerSlot;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameMode.handleInventoryMouseClick(minecraft.player.containerMenu.containerId, containerSlot.index, button,
                ClickType.PICKUP, minecraft.player);
    }
}
