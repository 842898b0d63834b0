/*
 * Lets the user pick one ingredient (item, block, fluid or chemical) from a catalog source through
 * a searchable, scrolling grid, then hands a copy to the callback and returns to the parent
 * screen. Typing in the search box sets a 150 ms deadline, and tick() then runs filter(), which
 * fills matches and resizes the scroll extent and page number. tick() also advances the source
 * while it indexes and re-filters as it grows. Rendering draws only the visible rows. A click,
 * Enter or a ghost drop all end in chooseCopy.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class BeeDesignerItemPicker extends DesignerFormScreen {
    private final Screen parent;
    /**
     * Receives the copied ingredient. The item-only constructors wrap their callback so each value
     * is cast to ItemStack.
     */
    private final Consumer<Object> selected;
    private final String[] kinds;
    private final boolean nestsFirst;
    private final DesignerScroll gridScroll = new DesignerScroll();
    /**
     * Catalog source for the current kind and nest ordering; tick() rebuilds the screen when the
     * catalog hands back a different instance.
     */
    private DesignerIngredientCatalog.Source source;
    private List<DesignerIngredientCatalog.Entry> matches = List.of();
    private String kind;
    private String query = "";
    private int itemPage;
    private int columns;
    private int cellWidth;
    private int perPage;
    private int gridTop;
    /**
     * Index into matches moved by the arrow keys, where -1 means none; it is reset whenever the
     * query or kind changes.
     */
    private int highlighted = -1;
    /**
     * Wall-clock deadline in milliseconds for the pending re-filter, where 0 means none is
     * pending.
     */
    private long searchAt;
    private long filterNanos;
    private long lastFrame;
    private EditBox pageInput;
    /**
     * Source size seen at the last filter; tick() re-filters when it changes while indexing adds
     * entries.
     */
    private int indexedSize;
    private Button previous;
    private Button next;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor at grab time, so dragging does not make the
     * thumb jump under the cursor.
     */
    private double scrollbarGrab;

    BeeDesignerItemPicker(Screen parent, Consumer<ItemStack> selected) {
        this(parent, selected, false);
    }

    BeeDesignerItemPicker(Screen parent, Consumer<ItemStack> selected, boolean nestFirst) {
        // Adapts the item callback to the generic one by casting each chosen value to ItemStack.
        this(parent, new String[] {"item"}, value -> selected.accept((ItemStack) value), nestFirst);
    }

    BeeDesignerItemPicker(Screen parent, String[] kinds, Consumer<Object> selected) {
        this(parent, kinds, selected, false);
    }

    private BeeDesignerItemPicker(Screen parent, String[] kinds, Consumer<Object> selected, boolean nestFirst) {
        super(tr("materials"));
        this.parent = parent;
        editorParent = parent;
        // Cloned so later changes to the caller's array do not alter the tabs. An empty array
        // fails on the next line with an index exception.
        this.kinds = kinds.clone();
        kind = kinds[0];
        this.selected = selected;
        this.nestsFirst = nestFirst;
    }

    @Override
    protected void init() {
        begin();
        source = DesignerIngredientCatalog.source(kind, nestsFirst);
        if (kinds.length > 1) {
            // Switching kind resets the scroll position and highlight and empties matches before
            // rebuild().
            tabs(left, frameTop + 30, contentWidth, kind, kinds, value -> true, value -> {
                kind = value;
                gridScroll.jump(0);
                highlighted = -1;
                matches = List.of();
                rebuild();
            });
        }
        // The search box moves down 24 px when the tab row is shown.
        int baseY = frameTop + (kinds.length > 1 ? 54 : 30);
        var search = new DesignerTheme.Input(font, left + 4, baseY + 5, contentWidth - 8, 20,
                tr("search"));
        search.setHint(tr("material_search"));
        search.setMaxLength(128);
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            gridScroll.jump(0);
            highlighted = -1;
            // Each keystroke pushes the deadline back, so filtering waits until typing pauses for
            // 150 ms.
            searchAt = System.currentTimeMillis() + 150;
        });
        addRenderableWidget(search);
        gridTop = baseY + 24;
        // Item and block cells are 22 px icon slots; other kinds get wider cells for their names.
        // For example, contentWidth 300 gives 300/148 = 2 columns, and 290/2 = 145 px cells.
        cellWidth = kind.equals("item") || kind.equals("block") ? 22 : Math.max(100,
                (contentWidth - 10) / Math.max(1, contentWidth / 148));
        columns = Math.max(1, (contentWidth - 10) / cellWidth);
        // Each row is 22 px tall, so perPage is columns times the number of whole rows that fit.
        perPage = columns * Math.max(1, (editorBottom() - gridTop) / 22);
        // Runs before pageInput is created, which is why updatePage checks it for null.
        filter();
        previous = button(left, footerY(), 22, Component.literal("‹"), () -> changePage(-1));
        pageInput = new DesignerTheme.Input(font, left + 30, footerY() + 5, 32, 20,
                tr("page_number"));
        pageInput.setMaxLength(6);
        pageInput.setValue(Integer.toString(itemPage + 1));
        pageInput.setTooltip(Tooltip.create(tr("page_number_help")));
        addRenderableWidget(pageInput);
        next = button(left + 112, footerY(), 22, Component.literal("›"), () -> changePage(1));
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"),
                this::onClose);
        ghost(left, gridTop, columns * cellWidth, Math.max(0, editorBottom() - gridTop),
                this::accepts,
                this::chooseCopy);
        // Cleared so the first frame after init does not animate the scroll across the time the
        // screen was rebuilding.
        lastFrame = 0;
    }

    private boolean accepts(Object value) {
        return switch (kind) {
            case "item" -> value instanceof ItemStack;
            // Block mode only takes stacks whose item is a BlockItem; unknown kinds reject
            // everything.
            case "block" -> value instanceof ItemStack stack && stack.getItem() instanceof BlockItem;
            case "fluid" -> value instanceof FluidStack;
            case "chemical" -> value instanceof ChemicalStack;
            default -> false;
        };
    }

    private void filter() {
        long started = System.nanoTime();
        matches = source.search(query);
        filterNanos = System.nanoTime() - started;
        indexedSize = source.size();
        updateExtent();
        updatePage();
    }

    private void updateExtent() {
        // Rounds up to whole rows: 45 matches in 8 columns gives 6 rows and 132 px of content.
        int rows = (matches.size() + columns - 1) / columns;
        gridScroll.extent(rows * 22, Math.max(0, editorBottom() - gridTop));
    }

    private void updatePage() {
        // Index of the first entry in the top visible row: position 50 with 8 columns is row 2, so
        // index 16, which is page 0 when perPage is 40.
        int first = (int)(gridScroll.position() / 22) * columns;
        itemPage = Math.min(pages() - 1, first / Math.max(1, perPage));
        // At the scroll end, the top row may not line up with the start of the last page, so the
        // last page is shown explicitly.
        if (gridScroll.maximum() > 0 && gridScroll.position() >= gridScroll.maximum() - 0.5)
            itemPage = pages() - 1;
        // Leaves the field alone while the user is typing a page number into it.
        if (pageInput != null && getFocused() != pageInput)
            pageInput.setValue(Integer.toString(itemPage + 1));
    }

    @Override
    public void tick() {
        if (source != DesignerIngredientCatalog.source(kind, nestsFirst))
            rebuild();
        source.advance();
        // Re-filters when the index grew, while the source reports it is still searching, or once
        // the typing deadline has passed.
        if (source.size() != indexedSize || source.searching() ||
                searchAt != 0 && System.currentTimeMillis() >= searchAt) {
            searchAt = 0;
            filter();
        }
        updatePage();
        previous.active = gridScroll.position() > 0;
        next.active = gridScroll.position() < gridScroll.maximum();
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Until the source is ready it is advanced and filtered every frame too, so results show
        // up without waiting for a tick.
        if (!source.ready()) {
            source.advance();
            filter();
        }
        long frameTime = System.nanoTime();
        // The animation is frozen while the scrollbar is dragged so it does not fight the drag.
        // The elapsed time is passed in seconds.
        if (lastFrame != 0 && !draggingScrollbar)
            gridScroll.advance((frameTime - lastFrame) / 1_000_000_000.0,
                    DesignerPreferences.animate());
        lastFrame = frameTime;
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        DesignerIngredientCatalog.Entry hovered = null;
        int first = Math.max(0, (int) gridScroll.position() / 22);
        int rowsPerPage = Math.max(1, (editorBottom() - gridTop) / 22);
        // Two extra rows cover the partly visible rows at the top and bottom.
        int lastRow = first + rowsPerPage + 2;
        DesignerTheme.scissor(graphics, left, gridTop, left + columns * cellWidth, editorBottom());
        graphics.pose().pushPose();
        // Rows are placed at the floored offset and this shifts them by the fractional remainder.
        // For example, position 30.4 places rows 30 px up and translates by -0.4.
        graphics.pose().translate(0, Math.floor(gridScroll.position()) - gridScroll.position(), 0);
        try {
            for (int row = first; row < lastRow; row++) {
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    // Later rows only hold larger indices, so each remaining row also stops here.
                    if (index >= matches.size())
                        break;
                int x = left + column * cellWidth;
                int y = gridTop + row * 22 - (int) Math.floor(gridScroll.position());
                // The hover test also requires the mouse to be inside the viewport, so clipped
                // cells cannot be hovered. It excludes the 2 px gaps, since cells are 20 px inside
                // 22 px slots.
                boolean cursor = mouseX >= x && mouseX < x + cellWidth - 2 &&
                        mouseY >= gridTop && mouseY < editorBottom() && mouseY >= y && mouseY < y + 20;
                // The keyboard highlight is hidden while a text field has focus, matching
                // keyPressed, which ignores arrows then.
                boolean keyed = index == highlighted && !(getFocused() instanceof EditBox);
                    DesignerTheme.panel(graphics, cursor || keyed ? "button_hover" : "slot", x, y,
                            cellWidth - 2, 20);
                    var entry = matches.get(index);
                    entry.draw(graphics, x + 2, y + 2);
                    if (!kind.equals("item") && !kind.equals("block"))
                        graphics.drawString(font,
                                font.plainSubstrByWidth(entry.name.getString(), cellWidth - 28),
                                x + 23, y + 6, FOREGROUND, false);
                    if (cursor)
                        hovered = entry;
                }
            }
        } finally {
            // The finally block always restores the pose and scissor, even if drawing an entry
            // throws.
            graphics.flush();
            graphics.pose().popPose();
            graphics.disableScissor();
        }
        if (gridScroll.maximum() > 0)
            DesignerTheme.scrollbar(graphics, left + contentWidth - 8, gridTop, 8,
                    editorBottom() - gridTop, thumbY(), thumbHeight(), draggingScrollbar ||
                            mouseX >= left + contentWidth - 10);
        if (matches.isEmpty())
            graphics.drawString(font, tr(source.ready() ? "empty_search" : "status.indexing"),
                    left + 5, gridTop + 6, MUTED, false);
        graphics.drawString(font, "/" + pages(), left + 67, footerY() + 6, MUTED, false);
        if (contentWidth >= 350)
            graphics.drawString(font, (source.ready() ? "" : "… ") + matches.size(), left + 143,
                    footerY() + 6, MUTED, false);
        if (hovered != null && !hasDropdown()) {
            // Non-empty item stacks get the standard item tooltip. Other entries show their name,
            // id and a nest or default hint.
            if (hovered.ingredient instanceof ItemStack stack && !stack.isEmpty())
                graphics.renderTooltip(font, stack, mouseX, mouseY);
            else
                graphics.renderTooltip(font, List.of(hovered.name,
                        Component.literal(hovered.id.toString()),
                        tr(hovered.nest ? "material_nest_help" : "material_default_help")),
                        Optional.empty(), mouseX, mouseY);
        }
        renderDropdown(graphics, mouseX, mouseY);
    }

    /**
     * The thumb is sized as track squared over content length, held between 20 px and the track:
     * track 100 and maximum 300 give 10000/400 = 25 px.
     */
    private int thumbHeight() {
        int track = Math.max(1, editorBottom() - gridTop);
        return (int) Math.round(Math.min(track,
                Math.max(20, track * track / Math.max(track, gridScroll.maximum() + track))));
    }

    private int thumbY() {
        int available = editorBottom() - gridTop - thumbHeight();
        // Maps the scroll position linearly onto the part of the track the thumb does not cover.
        return gridTop + (int) Math.round(available * gridScroll.position() /
                Math.max(1, gridScroll.maximum()));
    }

    private void dragScrollbarTo(double mouseY) {
        int available = Math.max(1, editorBottom() - gridTop - thumbHeight());
        // Inverse of thumbY, offset by the grab point so the spot clicked stays under the cursor.
        gridScroll.jump((mouseY - gridTop - scrollbarGrab) / available
                * gridScroll.maximum());
        updatePage();
    }

    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        if (hasDropdown() || isInventoryDragging())
            return super.clickContent(mouseX, mouseY, button);
        // Any click halts a running scroll animation.
        gridScroll.stop();
        if (button == 0 && gridScroll.maximum() > 0 && mouseX >= left + contentWidth - 10 &&
                mouseX < left + contentWidth + 1 && mouseY >= gridTop && mouseY < editorBottom()) {
            draggingScrollbar = true;
            // A click on the thumb keeps its offset; a click elsewhere on the track centres the
            // thumb on the cursor.
            scrollbarGrab = mouseY >= thumbY() && mouseY < thumbY() + thumbHeight() ? mouseY - thumbY() :
                    thumbHeight() / 2.0;
            dragScrollbarTo(mouseY);
            return true;
        }
        if (button == 0 && mouseX >= left && mouseX < left + columns * cellWidth &&
                mouseY >= gridTop && mouseY < editorBottom()) {
            double contentY = mouseY - gridTop + gridScroll.position();
            // Clicks on the gaps between cells are consumed but select nothing.
            if ((mouseX - left) % cellWidth >= cellWidth - 2 || contentY % 22 >= 20)
                return true;
            // Content row times columns plus column: contentY 50 is row 2 and an x offset of 30 in
            // 22 px cells is column 1, so with 8 columns the index is 17.
            int index = (int) (contentY / 22) * columns +
                    (int) ((mouseX - left) / cellWidth);
            // Empty cells after the last match in the final row ignore clicks.
            if (index < matches.size())
                choose(matches.get(index));
            return true;
        }
        return super.clickContent(mouseX, mouseY, button);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double deltaX,
                                  double deltaY) {
        if (button == 0 && draggingScrollbar) {
            dragScrollbarTo(mouseY);
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        if (button == 0)
            draggingScrollbar = false;
        return super.releaseContent(mouseX, mouseY, button);
    }

    private void choose(DesignerIngredientCatalog.Entry entry) {
        chooseCopy(entry.copy());
    }

    private void chooseCopy(Object value) {
        try {
            // Stacks are reduced to a count of 1. Any other type is cast to ChemicalStack, and a
            // failed cast lands in the catch like a callback failure.
            Object copy = value instanceof ItemStack stack ? stack.copyWithCount(1) :
                    value instanceof FluidStack fluid ? fluid.copy() :
                    value instanceof JsonObject json ? json.deepCopy() :
                            ((ChemicalStack) value).copy();
            selected.accept(copy);
            // The screen closes only after the callback succeeds; otherwise the exception message
            // becomes the status and the picker stays open.
            minecraft.setScreen(parent);
        } catch (RuntimeException exception) {
            status = exception.getMessage();
        }
    }

    private void changePage(int delta) {
        int first = (int)(gridScroll.position() / 22) * columns;
        // Moves perPage entries from the top row and clamps: top index 16, perPage 40, 45 matches
        // gives min(44, 56) = 44, so the view scrolls to row 5. With no matches the target is 0.
        int target = Math.max(0, Math.min(matches.size() - 1,
                first + delta * perPage));
        gridScroll.jump(target / columns * 22);
        highlighted = target;
        updatePage();
    }

    private int pages() {
        // Rounds up and never returns less than 1, so an empty list still reports one page.
        return Math.max(1, (matches.size() + perPage - 1) / perPage);
    }

    @Override
    protected boolean scrollContent(double x, double y, double horizontal, double vertical) {
        if (!hasDropdown() && x >= left && x < left + contentWidth && y >= gridTop && y < editorBottom() && vertical != 0) {
            // Each wheel notch scrolls 66 px, three rows.
            gridScroll.by(-vertical * 66);
            return true;
        }
        return super.scrollContent(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isLeaving())
            return true;
        if (hasDropdown())
            return super.keyPressed(keyCode, scanCode, modifiers);
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. The typed page is 1-based and
        // clamped to the valid range.
        if ((keyCode == 257 || keyCode == 335) && getFocused() == pageInput) {
            try {
                int target = Math.max(0, Math.min(pages() - 1,
                        Integer.parseInt(pageInput.getValue()) - 1));
                // With no matches this sets the highlight to -1.
                highlighted = Math.min(matches.size() - 1, target * perPage);
                // Scrolls to the page's first row: page index 2 with perPage 40 and 8 columns is
                // entry 80, row 10, 220 px.
                gridScroll.jump(target * perPage / columns * 22);
                updatePage();
            } catch (NumberFormatException exception) {
                status = "designer.error.page_number";
            }
            return true;
        }
        if ((keyCode == 257 || keyCode == 335) && !(getFocused() instanceof EditBox) &&
                !matches.isEmpty()) {
            // A highlight of -1 is clamped up, so Enter without a prior selection picks the first
            // match.
            choose(matches.get(Math.max(0, Math.min(matches.size() - 1, highlighted))));
            return true;
        }
        // GLFW arrow codes: left and right move one entry, up and down move one row.
        int step = keyCode == 263 ? -1 : keyCode == 262 ? 1 : keyCode == 265 ? -columns :
                keyCode == 264 ? columns : 0;
        if (step != 0 && !(getFocused() instanceof EditBox) && !matches.isEmpty()) {
            // With no highlight the step starts from index 0.
            highlighted = Math.max(0, Math.min(matches.size() - 1,
                    Math.max(0, highlighted) + step));
            int row = highlighted / columns * 22;
            // Scrolls only as far as needed to keep the highlighted row inside the viewport.
            if (row < gridScroll.position())
                gridScroll.jump(row);
            else if (row + 22 > gridScroll.position() + editorBottom() - gridTop)
                gridScroll.jump(row + 22 - editorBottom() + gridTop);
            updatePage();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
