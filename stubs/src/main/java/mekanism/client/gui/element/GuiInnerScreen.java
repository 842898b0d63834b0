// Stand-in for Mekanism's mekanism.client.gui.element.GuiInnerScreen: a dark inset that shows lines of text.
package mekanism.client.gui.element;

import java.util.List;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GuiInnerScreen extends GuiElement {
    private static final int SCREEN_TEXT = 0xFF3CFE9A;
    private final Supplier<List<Component>> renderStrings;

    public GuiInnerScreen(IGuiWrapper gui, int x, int y, int width, int height, Supplier<List<Component>> renderStrings) {
        super(gui, x, y, width, height);
        this.renderStrings = renderStrings;
    }

    /** One line every 10 px, starting 2 px inside the top-left corner. */
    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        int y = relativeY + 2;
        for (Component line : renderStrings.get()) {
            graphics.drawString(font(), line, relativeX + 4, y, SCREEN_TEXT, false);
            y += 10;
        }
    }
}
