// Stand-in for Mekanism's mekanism.client.gui.element.button.BasicColorButton: a square button filled with a colour (none when the supplier gives null); nothing is drawn in the stand-in.
package mekanism.client.gui.element.button;

import java.util.function.Supplier;

import mekanism.api.text.EnumColor;
import mekanism.client.gui.IGuiWrapper;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class BasicColorButton extends MekanismButton {
    public BasicColorButton(IGuiWrapper gui, int x, int y, int size, Supplier<EnumColor> colorSupplier,
            @Nullable IClickable onLeftClick, @Nullable IClickable onRightClick) {
        super(gui, x, y, size, size, Component.empty(), onLeftClick, onRightClick);
    }
}
