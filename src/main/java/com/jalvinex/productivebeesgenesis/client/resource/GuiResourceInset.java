/*
 * Creates a Mekanism GUI element that takes up a rectangle but paints no background of its own.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;

final class GuiResourceInset extends GuiElement {
    GuiResourceInset(IGuiWrapper gui, int x, int y, int w, int h) {
        super(gui, x, y, w, h);
    }

    @Override
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
