// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiConfigTypeTab: a side-configuration tab for one transmission type.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.common.lib.transmitter.TransmissionType;

public class GuiConfigTypeTab extends GuiElement {
    private final TransmissionType transmission;
    private final GuiSideConfiguration<?> config;

    public GuiConfigTypeTab(IGuiWrapper gui, TransmissionType type, int x, int y, GuiSideConfiguration<?> config,
            boolean left) {
        super(gui, x, y, 26, 26);
        this.transmission = type;
        this.config = config;
    }

    /** Pressing the tab shows its type's sides in the window. */
    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) config.setCurrentType(transmission);
    }

    public TransmissionType getTransmissionType() {
        return transmission;
    }
}
