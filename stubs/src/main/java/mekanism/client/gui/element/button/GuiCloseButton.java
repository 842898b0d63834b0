// Stand-in for Mekanism's mekanism.client.gui.element.button.GuiCloseButton: the button in a window's top-left corner that closes the window.
package mekanism.client.gui.element.button;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;

import net.minecraft.network.chat.Component;

public class GuiCloseButton extends MekanismButton {
    public GuiCloseButton(IGuiWrapper gui, int x, int y, GuiWindow window) {
        super(gui, x, y, 8, 8, Component.empty(), (element, mouseX, mouseY) -> {
            window.close();
            return true;
        }, null);
    }
}
