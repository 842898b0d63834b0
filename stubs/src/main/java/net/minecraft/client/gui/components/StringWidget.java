// Stand-in for Minecraft's net.minecraft.client.gui.components.StringWidget: a line of text shown as a widget that takes no clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private int color = 0xFFFFFFFF;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    protected final Font getFont() {
        return font;
    }

    protected final int getColor() {
        return color;
    }

    public StringWidget setColor(int color) {
        this.color = color;
        return this;
    }

    /** The text, centred in the widget. */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, getMessage(), getX() + (width - font.width(getMessage())) / 2,
                getY() + (height - 8) / 2, color, true);
    }
}
