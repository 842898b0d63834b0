// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractScrollWidget: a widget whose content is taller than itself and scrolls, only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget {
    private static final int INNER_PADDING = 4;
    private double scrollAmount;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Height of the content, without padding. */
    protected abstract int getInnerHeight();

    protected double scrollAmount() {
        return scrollAmount;
    }

    /** Scrolls to the amount, kept between 0 and the most the content can scroll. */
    protected void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.max(0, Math.min(scrollAmount, getMaxScrollAmount()));
    }

    protected int getMaxScrollAmount() {
        return Math.max(0, getInnerHeight() + totalInnerPadding() - height);
    }

    protected int innerPadding() {
        return INNER_PADDING;
    }

    protected int totalInnerPadding() {
        return innerPadding() * 2;
    }

    protected boolean scrollbarVisible() {
        return getInnerHeight() + totalInnerPadding() > height;
    }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
    }
}
