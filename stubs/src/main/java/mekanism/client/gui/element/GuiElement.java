// Stand-in for Mekanism's mekanism.client.gui.element.GuiElement: a GUI element placed relative to its GUI, with child elements and click handling, only the members this mod calls.
package mekanism.client.gui.element;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class GuiElement extends AbstractWidget {
    private final IGuiWrapper gui;
    private final List<GuiElement> children = new ArrayList<>();
    /** Position relative to the GUI's left and top edge. */
    protected int relativeX;
    protected int relativeY;

    public GuiElement(IGuiWrapper gui, int x, int y, int width, int height) {
        super(gui.getLeft() + x, gui.getTop() + y, width, height, Component.empty());
        this.gui = gui;
        this.relativeX = x;
        this.relativeY = y;
    }

    protected static ResourceLocation getButtonLocation(String name) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/button/" + name + ".png");
    }

    public IGuiWrapper gui() {
        return gui;
    }

    public Font font() {
        return Minecraft.getInstance().font;
    }

    public int getGuiWidth() {
        return gui.getXSize();
    }

    public int getRelativeX() {
        return relativeX;
    }

    public int getRelativeY() {
        return relativeY;
    }

    public int getRelativeBottom() {
        return relativeY + height;
    }

    public List<GuiElement> children() {
        return children;
    }

    protected <ELEMENT extends GuiElement> ELEMENT addChild(ELEMENT element) {
        children.add(element);
        return element;
    }

    /** Moves this element and its children. */
    public void move(int changeX, int changeY) {
        relativeX += changeX;
        relativeY += changeY;
        setX(getX() + changeX);
        setY(getY() + changeY);
        for (GuiElement child : children) child.move(changeX, changeY);
    }

    public void tick() {
        for (GuiElement child : children) child.tick();
    }

    /** Called when the window holding this element closes. */
    public void onWindowClose() {
        for (GuiElement child : children) child.onWindowClose();
    }

    /** Background, drawn in GUI-relative coordinates. */
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}

    /** Drawn over the background, before the children. */
    public void renderBackgroundOverlay(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        drawBackground(graphics, mouseX, mouseY, partialTicks);
        renderBackgroundOverlay(graphics, mouseX, mouseY);
        for (GuiElement child : children) child.render(graphics, mouseX, mouseY, partialTicks);
    }

    /** Text and icons over the background, in GUI-relative coordinates; draws the visible children's. */
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        for (GuiElement child : children) if (child.visible) child.renderForeground(graphics, mouseX, mouseY);
    }

    /** A click on this element with the given mouse button. */
    public void onClick(double mouseX, double mouseY, int button) {}

    /** Children take the click first; otherwise a click inside this element goes to onClick. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        for (GuiElement child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        if (clicked(mouseX, mouseY)) {
            onClick(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        for (GuiElement child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        for (GuiElement child : List.copyOf(children)) {
            if (child.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible) return false;
        for (GuiElement child : List.copyOf(children)) {
            if (child.charTyped(codePoint, modifiers)) return true;
        }
        return false;
    }

    /** A click handler of buttons. */
    @FunctionalInterface
    public interface IClickable {
        boolean onClick(GuiElement element, int mouseX, int mouseY);
    }
}
