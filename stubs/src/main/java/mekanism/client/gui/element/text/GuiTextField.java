// Stand-in for Mekanism's mekanism.client.gui.element.text.GuiTextField: a one-line text input; a click focuses it, typed characters append, backspace deletes, enter runs the enter handler, enter or escape unfocus.
package mekanism.client.gui.element.text;

import java.util.function.Consumer;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

public class GuiTextField extends GuiElement {
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_ESCAPE = 256;

    private final GuiElement parent;
    private String text = "";
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private int offsetX;
    private int offsetY;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Runnable enterHandler;

    public GuiTextField(IGuiWrapper gui, GuiElement parent, int x, int y, int width, int height) {
        super(gui, x, y, width, height);
        this.parent = parent;
    }

    /**
     * The background type is ignored and nothing is drawn behind the text, unlike Mekanism's
     * field, which draws the chosen background.
     */
    public GuiTextField setBackground(BackgroundType background) {
        return this;
    }

    public GuiTextField setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    public GuiTextField setResponder(Consumer<String> responder) {
        this.responder = responder;
        return this;
    }

    /** Runs when enter is pressed in the focused field. */
    public void setEnterHandler(Runnable enterHandler) {
        this.enterHandler = enterHandler;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) change(text.substring(0, maxLength));
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void change(String next) {
        if (next.equals(text)) return;
        text = next;
        if (responder != null) responder.accept(next);
    }

    /** A click inside focuses the field, a click elsewhere unfocuses it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && parent.visible && clicked(mouseX, mouseY);
        setFocused(inside);
        return inside;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active || codePoint < ' ' || codePoint == 127) return false;
        // Characters only ever go at the end, since this stub keeps no cursor or selection, unlike
        // Mekanism's field, which edits at its cursor.
        if (text.length() < maxLength) change(text + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) return false;
        if (keyCode == KEY_BACKSPACE) {
            if (!text.isEmpty()) change(text.substring(0, text.length() - 1));
            return true;
        }
        if (keyCode == KEY_ENTER || keyCode == KEY_ESCAPE) {
            if (keyCode == KEY_ENTER && enterHandler != null) enterHandler.run();
            setFocused(false);
            return true;
        }
        return false;
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        if (!text.isEmpty()) {
            graphics.drawString(font(), text, relativeX + offsetX + 2, relativeY + offsetY + (height - 8) / 2, textColor, false);
        }
    }
}
