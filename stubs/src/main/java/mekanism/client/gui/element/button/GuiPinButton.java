// Stand-in for Mekanism's mekanism.client.gui.element.button.GuiPinButton: the small button that pins a window so it reopens with its screen; the stand-in restores no windows, so pressing it changes nothing.
package mekanism.client.gui.element.button;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;

import net.minecraft.network.chat.Component;

public class GuiPinButton extends MekanismButton {
    public GuiPinButton(IGuiWrapper gui, int x, int y, GuiWindow window) {
        super(gui, x, y, 8, 8, Component.empty(), (element, mouseX, mouseY) -> true, null);
    }
}
