// Stand-in for Mekanism's mekanism.client.gui.element.scroll.GuiScrollBar: a vertical scroll bar over rows of which a number are visible; the wheel moves it a row at a time.
package mekanism.client.gui.element.scroll;

import java.util.function.IntSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

public class GuiScrollBar extends GuiElement {
    private final IntSupplier maxElements;
    private final IntSupplier focusedElements;
    /** 0 at the top, 1 at the bottom. */
    protected double scroll;
    protected int barX;
    protected int barY;
    protected final int barWidth = 12;
    protected final int barHeight = 15;

    public GuiScrollBar(IGuiWrapper gui, int x, int y, int height, IntSupplier maxElements, IntSupplier focusedElements) {
        super(gui, x, y, 14, height);
        this.maxElements = maxElements;
        this.focusedElements = focusedElements;
        this.barX = x + 2;
        this.barY = y;
    }

    public boolean needsScrollBars() {
        return maxElements.getAsInt() > focusedElements.getAsInt();
    }

    /** How far the bar sits below its top, in pixels. */
    public int getScroll() {
        return (int) ((height - barHeight) * scroll);
    }

    /** The first visible row. */
    public int getCurrentSelection() {
        if (!needsScrollBars()) return 0;
        return (int) Math.round((maxElements.getAsInt() - focusedElements.getAsInt()) * scroll);
    }

    /** Moves one row per wheel step (up for positive delta); true when the position changed. */
    public boolean adjustScroll(double delta) {
        if (delta == 0 || !needsScrollBars()) return false;
        int hidden = maxElements.getAsInt() - focusedElements.getAsInt();
        int current = getCurrentSelection();
        int next = Math.max(0, Math.min(hidden, current - (int) Math.signum(delta)));
        scroll = next / (double) hidden;
        return next != current;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return adjustScroll(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void move(int changeX, int changeY) {
        super.move(changeX, changeY);
        barX += changeX;
        barY += changeY;
    }
}
