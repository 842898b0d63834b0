// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiSideConfiguration: the side configuration window of a tile, with one tab
// (down the left edge) per transmission type the tile configures; the tab of the type shown is hidden. The face buttons are not rebuilt.
package mekanism.client.gui.element.window;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.GuiConfigTypeTab;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.client.gui.GuiGraphics;

public class GuiSideConfiguration<TILE extends TileEntityMekanism> extends GuiWindow {
    private final List<GuiConfigTypeTab> configTabs = new ArrayList<>();
    private TransmissionType currentType = TransmissionType.ITEM;

    public GuiSideConfiguration(IGuiWrapper gui, int x, int y, TILE tile, SelectedWindowData windowData) {
        super(gui, x, y, 156, 135, windowData);
        List<TransmissionType> types = tile instanceof ISideConfiguration configurable ? configurable.getConfig().getTransmissions() : List.of();
        int tabY = relativeY + 2;
        for (TransmissionType type : types) {
            configTabs.add(addChild(new GuiConfigTypeTab(gui, type, relativeX - 26, tabY, this, true)));
            tabY += 28;
        }
        if (!types.isEmpty()) currentType = types.getFirst();
        updateTabs();
    }

    /** Shows the type's sides (a config type tab was pressed). */
    public void setCurrentType(TransmissionType type) {
        currentType = type;
        updateTabs();
    }

    private void updateTabs() {
        for (GuiConfigTypeTab tab : configTabs) tab.visible = tab.getTransmissionType() != currentType;
    }

    /** The window's heading and its children's text; the host draws only the children's. */
    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
    }
}
