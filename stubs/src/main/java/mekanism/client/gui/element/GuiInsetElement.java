// Stand-in for Mekanism's mekanism.client.gui.element.GuiInsetElement: a tab on the GUI's edge with a square button inside.
package mekanism.client.gui.element;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public abstract class GuiInsetElement<DATA_SOURCE> extends GuiElement {
    protected final DATA_SOURCE dataSource;
    protected final int innerSize;

    public GuiInsetElement(ResourceLocation overlay, IGuiWrapper gui, DATA_SOURCE dataSource, int x, int y, int height,
            int innerSize, boolean left) {
        super(gui, x, y, height, height);
        this.dataSource = dataSource;
        this.innerSize = innerSize;
    }

    public int getButtonX() {
        return relativeX + (width - innerSize) / 2;
    }

    public int getButtonY() {
        return relativeY + (height - innerSize) / 2;
    }

    public int getButtonWidth() {
        return innerSize;
    }

    public int getButtonHeight() {
        return innerSize;
    }

    /** Tints the tab before it is drawn. */
    protected void colorTab(GuiGraphics graphics) {}

    /** Draws the icon over the tab's button. */
    protected void drawBackgroundOverlay(GuiGraphics graphics) {}

    @Override
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        colorTab(graphics);
        drawBackgroundOverlay(graphics);
    }
}
