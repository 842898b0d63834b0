// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiConfigTypeTab: a side-configuration tab for one transmission type.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.common.lib.transmitter.TransmissionType;

public class GuiConfigTypeTab extends GuiElement {
    private final TransmissionType transmission;

    public GuiConfigTypeTab(IGuiWrapper gui, TransmissionType type, int x, int y, GuiSideConfiguration<?> config,
            boolean left) {
        super(gui, x, y, 26, 26);
        this.transmission = type;
    }

    public TransmissionType getTransmissionType() {
        return transmission;
    }
}
