// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiWindow: a window over a Mekanism screen; it takes the clicks inside it and, when closed, re-enables the tab that opened it.
package mekanism.client.gui.element.window;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.common.inventory.container.SelectedWindowData;

import org.jetbrains.annotations.Nullable;

public class GuiWindow extends GuiElement {
    protected InteractionStrategy interactionStrategy = InteractionStrategy.CONTAINER;
    @Nullable
    private Supplier<? extends GuiElement> tabListener;

    public GuiWindow(IGuiWrapper gui, int x, int y, int width, int height, @Nullable SelectedWindowData windowData) {
        super(gui, x, y, width, height);
    }

    /** The tab (looked up again on close, as the screen may have rebuilt it) to re-enable when this window closes. */
    public void setTabListener(Supplier<? extends GuiElement> tabListener) {
        this.tabListener = tabListener;
    }

    /** Space left before the title for buttons in the top-left corner. */
    protected int getTitlePadStart() {
        return 12;
    }

    /** Clicks inside the window stop here even when no child takes them. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button) || visible && isMouseOver(mouseX, mouseY);
    }

    public void close() {
        onWindowClose();
        gui().removeWindow(this);
        if (tabListener != null) {
            GuiElement tab = tabListener.get();
            if (tab != null) tab.active = true;
        }
    }

    /** What the window lets through to the screen below it. */
    public enum InteractionStrategy {
        NONE,
        CONTAINER,
        ALL
    }
}
