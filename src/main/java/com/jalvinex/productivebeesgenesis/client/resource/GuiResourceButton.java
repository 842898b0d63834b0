/*
 * Draws a Mekanism button with this mod's own textures instead of the default background. The
 * sprite variant and the text colour are both picked from whether the button is active, hovered or
 * focused.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.MekanismButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

class GuiResourceButton extends MekanismButton {
    GuiResourceButton(
            IGuiWrapper gui,
            int x,
            int y,
            int w,
            int h,
            Component text,
            GuiElement.IClickable clicked
    ) {
        super(gui, x, y, w, h, text, clicked, null);
    }

    @Override
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The variant is 2 when inactive, 1 when hovered or focused, and 0 otherwise. The disabled
        // look takes priority over hover.
        ResourceGuiTextures.button(graphics, relativeX, relativeY, width, height, !active ? 2 : isMouseOver(mouseX, mouseY) || isFocused() ? 1 : 0);
    }

    protected int getButtonTextColor(int mouseX, int mouseY) {
        // Active and inactive buttons use two fixed ARGB text colours.
        return active ? -657931 : -5526613;
    }
}
