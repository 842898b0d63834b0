// Stand-in for Mekanism's mekanism.client.gui.element.button.MekanismImageButton: a square button showing an image (nothing is drawn in the stand-in).
package mekanism.client.gui.element.button;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MekanismImageButton extends MekanismButton {
    public MekanismImageButton(IGuiWrapper gui, int x, int y, int size, ResourceLocation resource, IClickable onPress) {
        super(gui, x, y, size, size, Component.empty(), onPress, null);
    }
}
