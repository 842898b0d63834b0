/*
 * Draws a narrow vertical scrollbar whose range spans every page of a paged catalog. Rendering
 * combines the current page with the supplier's in-page offset. Clicks and drags turn the mouse
 * height into a page index and fractional offset for the callback. While a drag is held, the
 * dragged fraction overrides the supplied position so the knob follows the pointer.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.function.BiConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class DesignerLibraryScrollbar extends AbstractWidget {
    private final int page;
    private final int pages;
    private final DoubleSupplier localPosition;
    private final BiConsumer<Integer, Double> selected;
    /**
     * Negative means no drag is active; otherwise holds the last selected fraction from 0 to 1.
     */
    private double draggingPosition = -1D;

    DesignerLibraryScrollbar(int x, int y, int height, int currentPage, int pageCount,
                             DoubleSupplier localPosition, BiConsumer<Integer, Double> selected) {
        super(x, y, 10, height, Component.translatable("designer.catalog_scroll"));
        page = currentPage;
        pages = pageCount;
        this.localPosition = localPosition;
        this.selected = selected;
        setTooltip(Tooltip.create(Component.translatable("designer.catalog_scroll_help")));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The knob gets one page's share of the track, clamped to 18..height: height 100 gives 25
        // for 4 pages and 18 for 10 pages.
        int knobHeight = Math.min(height, Math.max(18, height / pages));
        double position = draggingPosition >= 0D
                ? draggingPosition : (page + localPosition.getAsDouble()) / pages;
        double travel = position;
        int knobY = getY() + (int) Math.round((height - knobHeight) * travel);
        DesignerTheme.scrollbar(graphics, getX() + 2, getY(), 7, height, knobY,
                knobHeight, isHoveredOrFocused());
    }

    private void select(double mouseY) {
        int knobHeight = Math.min(height, Math.max(18, height / pages));
        double travel = Math.max(0D, Math.min(1D,
                (mouseY - getY() - knobHeight / 2D) / Math.max(1, height - knobHeight)));
        draggingPosition = travel;
        // Capping just below pages keeps the index within 0..pages-1: with 4 pages, travel 0.6
        // gives page 2 at offset 0.4, and travel 1 gives page 3 at nearly 1.
        double value = Math.min(pages - 1e-6D, travel * pages);
        int index = (int) value;
        selected.accept(index, value - index);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        select(mouseY);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        select(mouseY);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        draggingPosition = -1D;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
