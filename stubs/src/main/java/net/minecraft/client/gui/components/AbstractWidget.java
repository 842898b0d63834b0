// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a widget with position, size, message, tooltip (shown by the
// open screen once the pointer has rested on the widget for the tooltip's delay) and plain mouse handling (left button clicks, drags and releases).
package net.minecraft.client.gui.components;

import java.time.Duration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private boolean hovered;
    @Nullable
    private Tooltip tooltip;
    private Duration tooltipDelay = Duration.ZERO;
    /** When the pointer came onto the widget (System.nanoTime). */
    private long hoverStart;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Notes whether the pointer is over the widget, then draws it (nothing when invisible) and hands its tooltip to the screen. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        boolean over = within(mouseX, mouseY);
        if (over && !hovered) hoverStart = System.nanoTime();
        hovered = over;
        renderWidget(graphics, mouseX, mouseY, partialTick);
        Screen screen = Minecraft.getInstance().screen;
        if (hovered && tooltip != null && screen != null && System.nanoTime() - hoverStart >= tooltipDelay.toNanos()) {
            screen.setTooltipForNextRenderPass(tooltip.toCharSequence(Minecraft.getInstance()));
        }
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Nullable
    public Tooltip getTooltip() {
        return tooltip;
    }

    /** How long the pointer must rest on the widget before its tooltip shows. */
    public void setTooltipDelay(Duration delay) {
        this.tooltipDelay = delay;
    }

    /** Whether the pointer was over the widget when it was last drawn. */
    public boolean isHovered() {
        return hovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered() || isFocused();
    }

    public void onClick(double mouseX, double mouseY) {}

    public void onRelease(double mouseX, double mouseY) {}

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && clicked(mouseX, mouseY)) {
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        onRelease(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }

    protected boolean clicked(double mouseX, double mouseY) {
        return active && visible && within(mouseX, mouseY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && within(mouseX, mouseY);
    }

    private boolean within(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    /** What the narrator says about the widget; the headless client has no narrator. */
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
