/*
 * Shows a scrollable 16×4 grid of resource stacks with a scroll bar on its right. It re-reads the
 * contents supplier on every draw, click and scroll, so it always reflects the current list. Each
 * of the 64 child cells maps its fixed slot to a list index through the scroll bar's current row.
 * Clicks report the chosen key through the select consumer. The selected supplier decides which
 * cell is highlighted. When the list is empty, a centred message panel is drawn over the grid.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceStack;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.scroll.GuiScrollBar;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class GuiResourceGrid extends GuiElement {
    private static final int COLUMNS = 16;
    private static final int ROWS = 4;
    /**
     * This is the pixel size of one cell, both for layout and for sprite offsets in the texture.
     */
    private static final int CELL = 18;

    private final Supplier<List<ResourceStack>> contents;
    private final Supplier<ResourceKey> selected;
    private final Consumer<ResourceKey> select;
    private final Supplier<Component> emptyMessage;
    private final Function<ResourceStack, String> amountText;
    private final Function<ResourceStack, Component> amountTooltip;
    private final ResourceScrollBar scroll;

    /**
     * Bumped by refreshTooltips. Each cell compares it against its own copy to decide whether its
     * cached tooltip is stale.
     */
    private long tooltipRevision;

    GuiResourceGrid(
            IGuiWrapper gui,
            int x,
            int y,
            Supplier<List<ResourceStack>> contents,
            Supplier<ResourceKey> selected,
            Consumer<ResourceKey> select,
            Supplier<Component> emptyMessage
    ) {
        // The default formatting shows a compact amount in the cell and a full quantity in the
        // tooltip.
        this(gui, x, y, contents, selected, select, emptyMessage, stack -> ResourceVisuals.compactAmount(stack.key(), stack.exactAmount()),
                stack -> ResourceVisuals.quantity(stack.key(), stack.exactAmount(), 1));
    }

    GuiResourceGrid(
            IGuiWrapper gui,
            int x,
            int y,
            Supplier<List<ResourceStack>> contents,
            Supplier<ResourceKey> selected,
            Consumer<ResourceKey> select,
            Supplier<Component> emptyMessage,
            Function<ResourceStack, String> amountText,
            Function<ResourceStack, Component> amountTooltip
    ) {
        // The width is 16 cells of 18 px (288) plus 14 px for the scroll bar, giving 302 px. The
        // height is 4 rows, giving 72 px.
        super(gui, x, y, 14 + COLUMNS * CELL, ROWS * CELL);
        this.contents = contents;
        this.selected = selected;
        this.select = select;
        this.emptyMessage = emptyMessage;
        this.amountText = amountText;
        this.amountTooltip = amountTooltip;
        // The scroll bar is created before the cells because every cell's row() call reads
        // scroll.getCurrentSelection().
        scroll = addChild(new ResourceScrollBar(gui, x + COLUMNS * CELL, y, contents));
        for (int slot = 0; slot < ROWS * COLUMNS; slot++) {
            // This copies the loop counter into an effectively final local so each anonymous cell
            // captures its own slot number.
            int cell = slot;
            // Cells fill row by row. For example, slot 21 sits at column 5, row 1, so it is drawn
            // at (x + 90, y + 18).
            addChild(new GuiElement(gui, x + cell % COLUMNS * CELL, y + cell / COLUMNS * CELL, CELL, CELL) {
                // These fields cache the stack and revision the tooltip was last built for, so the
                // Tooltip is not recreated every frame.
                private ResourceStack tooltipValue;
                private long tooltipAt = -1;

                @Override
                public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
                    ResourceStack value = row(cell);
                    boolean selectedCell = value != null && value.key().equals(GuiResourceGrid.this.selected.get());
                    boolean hovered = isMouseOver(mouseX, mouseY);
                    // The variant picks the sprite column at variant × 18. An empty slot uses 3
                    // and overrides the rest, and selection wins over hover.
                    int variant = value == null ? 3 : selectedCell ? 2 : hovered ? 1 : 0;
                    ResourceGuiTextures.sprite(graphics, relativeX, relativeY, variant * CELL, 0, CELL, CELL);
                }

                public void onClick(double mouseX, double mouseY, int button) {
                    ResourceStack value = row(cell);
                    // Only the left mouse button on a filled slot changes the selection. Clicks on
                    // empty slots are ignored.
                    if (button == 0 && value != null) {
                        GuiResourceGrid.this.select.accept(value.key());
                    }
                }

                @Override
                public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
                    super.renderForeground(graphics, mouseX, mouseY);
                    ResourceStack value = row(cell);
                    // An empty slot clears both its cache and its tooltip, so a stale tooltip does
                    // not linger after scrolling past the end of the list.
                    if (value == null) {
                        tooltipValue = null;
                        setTooltip((Tooltip) null);
                        return;
                    }
                    // The tooltip is rebuilt when the stack in this slot changed, for example
                    // after scrolling, or when refreshTooltips advanced the revision even though
                    // the stack is equal.
                    if (!value.equals(tooltipValue) || tooltipAt != tooltipRevision) {
                        tooltipValue = value;
                        tooltipAt = tooltipRevision;
                        setTooltip(Tooltip.create(ResourceVisuals.name(value.key()).copy()
                                .append("\n").append(GuiResourceGrid.this.amountTooltip.apply(value))
                                .append("\n").append(ResourceVisuals.id(value.key()).toString())));
                    }
                    graphics.pose().pushPose();
                    // The 1 px inset centres a 16 px icon inside the 18 px cell.
                    graphics.pose().translate(relativeX + 1, relativeY + 1, 0);
                    ResourceVisuals.draw(graphics, value.key());
                    graphics.pose().popPose();
                    String amount = GuiResourceGrid.this.amountText.apply(value);
                    graphics.pose().pushPose();
                    // The anchor is the cell's bottom-right corner, where the text is
                    // right-aligned. A z of 200 lifts the amount above the icon drawn just before.
                    graphics.pose().translate(relativeX + CELL - 1, relativeY + 11, 200);
                    // Long amounts shrink further. For example, a 25 px string gives 15 at 0.6,
                    // which is under 16, so 0.6 is kept. A 30 px string gives 18, so it drops to
                    // 0.5.
                    float scale = font().width(amount) * 0.6F < 16.0F ? 0.6F : 0.5F;
                    graphics.pose().scale(scale, scale, 1.0F);
                    // The negative x makes the string end at the anchor, giving right alignment
                    // after scaling.
                    graphics.drawString(font(), amount, -font().width(amount), 0, 0xFFFFFF, true);
                    graphics.pose().popPose();
                }
            });
        }
    }

    private ResourceStack row(int cell) {
        List<ResourceStack> values = contents.get();
        // The index is scroll row × 16 + slot. With the scroll at row 2, slot 5 reads index 37.
        // Indices past the end yield null, which the cells treat as empty.
        int index = scroll.getCurrentSelection() * COLUMNS + cell;
        return index < values.size() ? values.get(index) : null;
    }

    void resetScroll() {
        scroll.reset();
    }

    void refreshTooltips() {
        tooltipRevision++;
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        if (contents.get().isEmpty()) {
            // The panel spans 278 px, starting 5 px in, which sits inside the 288 px cell area.
            // Text is wrapped to 264 px and centred across those 288 px.
            ResourceGuiTextures.button(graphics, relativeX + 5, relativeY + 18, 278, 36, 2);
            List<FormattedCharSequence> lines = font().split(emptyMessage.get(), 264);
            // Lines are 10 px apart and start 5 px per line above y + 36, so the block is
            // vertically centred. For example, two lines are drawn at y + 26 and y + 36.
            int line = relativeY + 36 - lines.size() * 5;
            for (FormattedCharSequence text : lines) {
                graphics.drawString(font(), text, relativeX + (288 - font().width(text)) / 2, line, 0xFFFFFF, false);
                line += 10;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double rawDelta) {
        // The scroll bar gets the wheel first, and the event goes to children only if it did not
        // consume it.
        return scroll.adjustScroll(rawDelta) || super.mouseScrolled(mouseX, mouseY, delta, rawDelta);
    }

    private static final class ResourceScrollBar extends GuiScrollBar {
        ResourceScrollBar(IGuiWrapper gui, int x, int y, Supplier<List<ResourceStack>> contents) {
            // The total is the number of rows, rounded up, with 4 rows visible. For example, 33
            // stacks give (33 + 15) / 16 = 3 rows, which is one row more than fits.
            super(gui, x, y, 72, () -> (contents.get().size() + COLUMNS - 1) / COLUMNS, () -> ROWS);
        }

        void reset() {
            // Setting the raw scroll position to 0 returns the view to the first row.
            scroll = 0.0;
        }

        @Override
        public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            ResourceGuiTextures.button(graphics, relativeX + 2, relativeY, 12, height, 2);
            // The thumb is drawn only when there are more rows than the 4 visible. The track is
            // always drawn.
            if (needsScrollBars()) {
                ResourceGuiTextures.button(graphics, barX, barY + getScroll(), barWidth, barHeight, isMouseOver(mouseX, mouseY) ? 1 : 0);
            }
        }
    }
}
