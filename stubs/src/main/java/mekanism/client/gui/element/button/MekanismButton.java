// Stand-in for Mekanism's mekanism.client.gui.element.button.MekanismButton: a labelled button calling its handlers on left or right click.
package mekanism.client.gui.element.button;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class MekanismButton extends GuiElement {
    @Nullable
    private final IClickable onLeftClick;
    @Nullable
    private final IClickable onRightClick;
    private ButtonBackground buttonBackground = ButtonBackground.DEFAULT;

    public MekanismButton(IGuiWrapper gui, int x, int y, int width, int height, Component text,
            @Nullable IClickable onLeftClick, @Nullable IClickable onRightClick) {
        super(gui, x, y, width, height);
        setMessage(text);
        this.onLeftClick = onLeftClick;
        this.onRightClick = onRightClick;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        IClickable handler = button == 0 ? onLeftClick : button == 1 ? onRightClick : null;
        if (handler != null) handler.onClick(this, (int) mouseX, (int) mouseY);
    }

    /**
     * This stub only stores the background and draws no texture for it, unlike Mekanism, whose
     * buttons draw the chosen background behind the label.
     */
    public void setButtonBackground(ButtonBackground buttonBackground) {
        this.buttonBackground = buttonBackground;
    }

    public ButtonBackground getButtonBackground() {
        return buttonBackground;
    }

    /** Whether the label is drawn with a shadow. */
    protected boolean displayButtonTextShadow() {
        return true;
    }

    protected int getButtonTextColor(int mouseX, int mouseY) {
        return active ? 0xFFFFFFFF : 0xFFA0A0A0;
    }

    /** The label, centred on the button. */
    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        Component text = getMessage();
        String plain = text.getString();
        if (!plain.isEmpty()) {
            graphics.drawString(font(), plain, relativeX + (width - font().width(plain)) / 2,
                    relativeY + (height - 8) / 2, getButtonTextColor(mouseX, mouseY), displayButtonTextShadow());
        }
    }

    /** The texture behind a button. */
    public enum ButtonBackground {
        DEFAULT,
        DIGITAL,
        NONE
    }
}
