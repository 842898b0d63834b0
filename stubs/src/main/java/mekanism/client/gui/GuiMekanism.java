// Stand-in for Mekanism's mekanism.client.gui.GuiMekanism: a container screen of Mekanism GUI elements plus a stack of windows (the first window is in front).
package mekanism.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.tab.GuiWarningTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.warning.IWarningTracker;
import mekanism.common.inventory.warning.WarningTracker;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

public abstract class GuiMekanism<CONTAINER extends AbstractContainerMenu> extends AbstractContainerScreen<CONTAINER>
        implements IGuiWrapper {
    private final LinkedList<GuiWindow> windows = new LinkedList<>();
    private final WarningTracker warningTracker = new WarningTracker();
    /** Whether the menu's slots may move (the screen lays them out itself). */
    protected boolean dynamicSlots;

    protected GuiMekanism(CONTAINER container, Inventory inventory, Component title) {
        super(container, inventory, title);
    }

    /** Lays out the elements; when any element tracks a warning, a warning tab is added. */
    @Override
    protected void init() {
        super.init();
        warningTracker.clearTrackedWarnings();
        addGuiElements();
        if (warningTracker.tracksAny()) addWarningTab(warningTracker);
    }

    /** Where subclasses add their elements with addRenderableWidget. */
    protected void addGuiElements() {}

    /** Adds the tab listing the warnings whose checks hold. */
    protected void addWarningTab(IWarningTracker warningTracker) {
        addRenderableWidget(new GuiWarningTab(this, warningTracker, true));
    }

    @Override
    public BooleanSupplier trackWarning(WarningTracker.WarningType type, BooleanSupplier warningSupplier) {
        return warningTracker.trackWarning(type, warningSupplier);
    }

    /** Draws the title at its label position (GUI-relative). */
    protected void renderTitleText(GuiGraphics graphics) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
    }

    /** Draws the player inventory's title at its label position (GUI-relative). */
    protected void renderInventoryText(GuiGraphics graphics) {
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Text over the GUI image, in GUI-relative coordinates; drawn after the elements' foregrounds. */
    protected void drawForegroundText(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public int getLeft() {
        return leftPos;
    }

    @Override
    public int getTop() {
        return topPos;
    }

    @Override
    public int getXSize() {
        return imageWidth;
    }

    @Override
    public int getYSize() {
        return imageHeight;
    }

    /** Open windows, front first. */
    public Collection<GuiWindow> getWindows() {
        return windows;
    }

    /** Puts the window in front of the others. */
    @Override
    public void addWindow(GuiWindow window) {
        windows.remove(window);
        windows.addFirst(window);
    }

    @Override
    public void removeWindow(GuiWindow window) {
        windows.remove(window);
    }

    private List<GuiElement> elements() {
        List<GuiElement> elements = new ArrayList<>();
        for (GuiEventListener child : children()) if (child instanceof GuiElement element) elements.add(element);
        return elements;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        for (GuiElement element : elements()) element.tick();
        for (GuiWindow window : List.copyOf(windows)) window.tick();
    }

    /**
     * Elements draw in GUI-relative coordinates: the pose is moved to the GUI's corner, backgrounds
     * are drawn, then foregrounds, the slots' stacks, then the windows from back to front; last the
     * cursor's stack or the hovered stack's tooltip.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<GuiElement> elements = elements();
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0);
        for (GuiElement element : elements) element.render(graphics, mouseX, mouseY, partialTick);
        for (GuiElement element : elements) if (element.visible) element.renderForeground(graphics, mouseX, mouseY);
        drawForegroundText(graphics, mouseX, mouseY);
        renderSlots(graphics);
        for (GuiWindow window : windows.reversed()) {
            window.render(graphics, mouseX, mouseY, partialTick);
            if (window.visible) window.renderForeground(graphics, mouseX, mouseY);
        }
        graphics.pose().popPose();
        renderCarriedAndTooltip(graphics, mouseX, mouseY);
    }

    /** A slot under an open window is neither hovered nor clicked. */
    @Override
    @Nullable
    protected Slot findSlot(double mouseX, double mouseY) {
        for (GuiWindow window : windows) {
            if (window.isMouseOver(mouseX, mouseY)) return null;
        }
        return super.findSlot(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        GuiWindow front = windows.peekFirst();
        for (GuiWindow window : List.copyOf(windows)) {
            if (window.mouseClicked(mouseX, mouseY, button)) {
                // The clicked window comes to the front unless the click closed it or put another window in front
                // (one it opened or brought forward).
                if (windows.contains(window) && windows.peekFirst() == front) addWindow(window);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiWindow window : List.copyOf(windows)) {
            if (window.isMouseOver(mouseX, mouseY)) return window.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (GuiWindow window : List.copyOf(windows)) {
            if (window.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        for (GuiWindow window : List.copyOf(windows)) {
            if (window.charTyped(codePoint, modifiers)) return true;
        }
        return super.charTyped(codePoint, modifiers);
    }
}
