// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiSideConfiguration: the side configuration window of a tile.
package mekanism.client.gui.element.window;

import mekanism.client.gui.IGuiWrapper;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.tile.base.TileEntityMekanism;

public class GuiSideConfiguration<TILE extends TileEntityMekanism> extends GuiWindow {
    public GuiSideConfiguration(IGuiWrapper gui, int x, int y, TILE tile, SelectedWindowData windowData) {
        super(gui, x, y, 156, 135, windowData);
    }
}
