/*
 * Shows the locally stored bee drafts as a grid of cards that can be searched, sorted, filtered by
 * state and multi-selected, and from which drafts are opened, copied, applied, exported or
 * archived. init rebuilds every widget from the loaded list: it computes the matching drafts, the
 * ids of problem-free drafts that may be selected, and a table from each matching position to its
 * position among those ids. The selection object lives across rebuilds; clicks, shift/ctrl clicks,
 * box drags and Ctrl+A all feed it, and updateSelection then pushes its state into the cards, the
 * select-all check and the footer buttons. Loading, applying and archiving finish in callbacks
 * that clear busy and rebuild only while this screen is still shown, and tick runs the delayed
 * search and auto-scrolls during a box drag.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDrafts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.mojang.blaze3d.platform.InputConstants;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerDraftsScreen extends DesignerFormScreen {
    private final BeeDesignerScreen parent;
    /**
     * Stays null until the first load answers, which separates "not loaded yet" from "loaded but
     * empty": the empty-search note and the total in the count tooltip both test for null.
     */
    private List<BeeDesignerDrafts.Entry> drafts;
    /**
     * Sort and filter keys equal the dropdown option strings; an unknown sort falls back to newest
     * first and an unknown filter shows every draft.
     */
    private String query = "", sort = "recent", stateFilter = "draft_all";
    /**
     * Epoch-millisecond deadline for applying the typed query, or 0 when none is pending; each
     * keystroke pushes it 400 ms ahead, so tick rebuilds once after typing pauses.
     */
    private long searchAt;
    /**
     * pressed marks a left press in the card area, boxing that it moved at least 4 pixels,
     * additiveBox and the click flags record the modifiers held at press time; requested makes
     * init start only one load.
     */
    private boolean busy, requested, pressed, boxing, additiveBox, shiftClick, controlClick;
    private final DesignerCatalogSelection selection = new DesignerCatalogSelection();
    private List<BeeDesignerDrafts.Entry> matching = List.of();
    /**
     * Ids of matching drafts without a problem, in display order; range and box selections are
     * resolved through positions in this list.
     */
    private List<String> selectable = List.of();
    /**
     * Maps each matching position to its position in selectable, or -1 for a draft with a problem;
     * matching [ok, broken, ok] gives [0, -1, 1].
     */
    private int[] selectionIndices = new int[0];
    /**
     * firstDraftRow is the index in rows of the first card row, used with rowOffset to turn scroll
     * coordinates into grid rows.
     */
    private int firstDraftRow, draftRowHeight, columns = 1, cardWidth;
    /**
     * Card under the press, or null when the press started on empty space.
     */
    private DesignerDraftCard pressedCard;
    /**
     * startY is kept in scrolled content coordinates so the box anchor moves with the content;
     * pointerX and pointerY stay in screen coordinates.
     */
    private double startX, startY, pointerX, pointerY;

    private DesignerDraftCard.Check allCheck;
    private Button countButton, applyButton, exportButton;
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final int CARD_GAP = 4;
    private static final int MIN_CARD_WIDTH = 180;

    DesignerDraftsScreen(BeeDesignerScreen parent) {
        super(tr("local_drafts"));
        this.parent = parent;
        this.editorParent = parent;
    }

    /**
     * Drops any drag in progress first, then hands the given ids to selection.replace.
     */
    void rememberExportSelection(List<String> ids) {
        cancelSelectionDrag();
        selection.replace(ids);
    }

    BeeDesignerScreen parentEditor() {
        return parent;
    }

    @Override
    protected boolean showsInventory() {
        return false;
    }

    @Override
    protected void init() {
        // init runs on every rebuild, so a drag tied to the old widgets is dropped first.
        cancelSelectionDrag();
        begin();
        // The refresh callback calls rebuild, which re-enters init; this flag keeps that from
        // starting another load.
        if (!requested) {
            requested = true;
            refresh();
        }

        // Under 400 px the dropdown narrows to 84 px and search takes the rest minus a 4 px gap,
        // e.g. width 360 gives search 272.
        int dropdownWidth = contentWidth < 400 ? 84 : 112;
        int searchWidth = contentWidth - dropdownWidth - 4;
        int controlsY = frameTop + 28;
        searchField(controlsY, searchWidth, query, value -> {
            query = value;
            searchAt = System.currentTimeMillis() + 400;
        });
        dropdown(left + contentWidth - dropdownWidth, controlsY + 5, dropdownWidth,
            sort, new String[] {"recent", "oldest", "name", "id"}, sort -> {
                // A new sort moves every position, so the order kept by the selection is reset and
                // paging returns to the first page.
                cancelSelectionDrag();
                selection.resetOrder();
                this.sort = sort;
                page = 0;
            }).setTooltip(Tooltip.create(tr("draft_sort")));

        matching = matchingDrafts();
        selectable = matching.stream()
            .filter(entry -> entry.problem().isBlank())
            .map(BeeDesignerDrafts.Entry::id)
            .toList();
        // Only problem-free drafts take the next number, leaving -1 for the rest.
        selectionIndices = new int[matching.size()];
        int nextIndex = 0;
        for (int i = 0; i < matching.size(); i++)
            selectionIndices[i] = matching.get(i).problem().isBlank() ? nextIndex++ : -1;
        toolbar(frameTop + 57);
        contentTop = frameTop + 82;
        draftRowHeight = 26;
        // Counts 180 px cards with 4 px gaps and clamps to 1..3; width 560 gives (564)/184 = 3
        // columns and cardWidth (560-8)/3 = 184.
        columns = Math.max(1, Math.min(3, (contentWidth + CARD_GAP) / (MIN_CARD_WIDTH + CARD_GAP)));
        cardWidth = (contentWidth - CARD_GAP * (columns - 1)) / columns;
        firstDraftRow = rows.size();
        // Each row holds up to columns cards; first is copied so the lambda captures a fixed
        // start, and the inner bound lets the last row be partial.
        for (int i = 0; i < matching.size(); i += columns) {
            int first = i;
            rows.add(new Row("", (x, y, width) -> {
                for (int column = 0; column < columns && first + column < matching.size(); column++) {
                    int draftIndex = first + column;
                    // Passes the card's selectable position so modifier clicks and box drags can
                    // map it back to an id.
                    draftRow(matching.get(draftIndex), selectionIndices[draftIndex],
                        x + column * (cardWidth + CARD_GAP), y, cardWidth, draftRowHeight);
                }
            }, draftRowHeight, true));
        }
        // Shown only after a load, so the empty note does not flash while drafts are still null.
        if (drafts != null && matching.isEmpty()) note("", tr("empty_search"));
        finishRows();

        // Apply and export split the width left after the 56 px cancel button and two 4 px gaps;
        // width 360 gives 148 each.
        int action = (contentWidth - 64) / 2;
        applyButton = primaryButton(left, footerY(), action, tr("drafts_apply_short"),
            this::applySelected);
        // Export passes an unmodifiable snapshot of the selected ids taken at click time.
        exportButton = button(left + action + 4, footerY(), action,
            tr("drafts_export_short"), () -> minecraft.setScreen(new DesignerCollectionScreen(this,
                List.copyOf(selection.ids()), null, true)));
        // Must run after the toolbar and footer buttons exist, since it writes to allCheck,
        // countButton, applyButton and exportButton.
        updateSelection();
        button(left + contentWidth - 56, footerY(),
            56, Component.translatable("gui.cancel"), this::onClose);
    }

    /** Filters the drafts by state and search query and sorts them by the chosen order. */
    private List<BeeDesignerDrafts.Entry> matchingDrafts() {
        if (drafts == null) return List.of();
        DesignerSearch.Query search = DesignerSearch.compile(query);
        // Ties are broken by id below, so equal dates or names keep a stable order.
        Comparator<BeeDesignerDrafts.Entry> order = switch (sort) {
            case "oldest" -> Comparator.comparingLong(BeeDesignerDrafts.Entry::modified);
            case "name" -> Comparator.comparing(this::name, String.CASE_INSENSITIVE_ORDER);
            case "id" -> Comparator.comparing(BeeDesignerDrafts.Entry::id);
            default -> Comparator.comparingLong(BeeDesignerDrafts.Entry::modified).reversed();
        };
        return drafts.stream()
            .filter(entry -> switch (stateFilter) {
                case "draft_pending" -> entry.pending() && entry.problem().isBlank();
                case "draft_applied" -> !entry.pending() && entry.problem().isBlank();
                case "draft_errors" -> !entry.problem().isBlank();
                default -> true;
            })
            .filter(entry -> search.matches(entry.id().split(":", 2)[0],
                DesignerSearch.indexed(entry.id() + " " + name(entry)), List.of()))
            .sorted(order.thenComparing(BeeDesignerDrafts.Entry::id))
            .toList();
    }

    /**
     * Builds the select-all check, selection count, state filter and the four icons in the second
     * control row.
     */
    private void toolbar(int y) {
        boolean all = allSelected();
        Component allLabel = Component.translatable(all
            ? "designer.drafts_unselect_filtered"
            : "designer.drafts_select_filtered", 4096);
        allCheck = addRenderableWidget(new DesignerDraftCard.Check(left + 2, y, all, allLabel, () -> {
            cancelSelectionDrag();
            // When all are selected, only the filtered selectable ids are removed, keeping
            // selected drafts that the filter hides.
            if (allSelected()) {
                Set<String> ids = new LinkedHashSet<>(selection.ids());
                ids.removeAll(selectable);
                selection.replace(ids);
            } else {
                selectFiltered();
            }
            updateSelection();
        }));

        int filterWidth = contentWidth < 400 ? 88 : 112;
        int right = left + contentWidth;
        // The count button fills the gap between the check and the filter with 4 px to spare;
        // width 360 with a filter of 88 gives 144.
        int countWidth = contentWidth - filterWidth - 128;
        countButton = button(left + 26, y, countWidth, Component.empty(), () -> {
            cancelSelectionDrag();
            selection.clear();
            updateSelection();
        });
        dropdown(right - filterWidth - 98, y, filterWidth, stateFilter, new String[] {
            "draft_all", "draft_pending", "draft_applied", "draft_errors"}, state -> {
                cancelSelectionDrag();
                selection.resetOrder();
                stateFilter = state;
                page = 0;
            });
        // Four 22 px icons at a 24 px stride end exactly at the right edge.
        int actions = right - 94;
        addRenderableWidget(new DesignerTheme.Icon(actions, y, DesignerTheme.Symbol.REFRESH, () -> {
            refresh();
            // Rebuilding right after refresh shows the icon disabled while busy is true.
            rebuild();
        })).active = !busy;
        button(actions + 24, y, 22, Component.literal("↗"),
            () -> DesignerProjectFiles.openFolder(false, value -> status = value))
            .setTooltip(Tooltip.create(tr("open_drafts_folder")));
        button(actions + 48, y, 22, Component.literal("i"),
            () -> minecraft.setScreen(new DesignerFileLocationsScreen(this)))
            .setTooltip(Tooltip.create(tr("file_locations")));
        DesignerTheme.Icon recycle = addRenderableWidget(new DesignerTheme.Icon(actions + 72, y,
            DesignerTheme.Symbol.DELETE, () -> minecraft.setScreen(new DesignerRecycleScreen(parent))));
        recycle.setMessage(tr("recycle_bin"));
        recycle.setTooltip(Tooltip.create(tr("recycle_bin")));
    }

    /**
     * Places one card with its select check, copy icon and archive icon; each widget is disabled
     * while busy.
     */
    private void draftRow(BeeDesignerDrafts.Entry entry, int index, int x, int y, int width, int height) {
        String name = name(entry);
        // A modified time of 0 is shown as unknown rather than as a date.
        String modified = entry.modified() == 0
            ? tr("date_unknown").getString()
            : DATE.format(Instant.ofEpochMilli(entry.modified()));
        String key = entry.pending() ? "unapplied_changes" : "active_revision";
        // A problem overrides the pending or applied state in the label.
        if (!entry.problem().isBlank()) key = "error";
        Component stateLabel = tr(key);
        Component tooltip = Component.literal(name + "\n" + entry.id() + "\n")
            .append(Component.translatable("designer.draft_modified", modified))
            .append("\n").append(stateLabel);
        if (!entry.problem().isBlank()) tooltip = tooltip.copy().append("\n").append(statusMessage(entry.problem()));
        addRenderableWidget(new DesignerDraftCard(x, y, width, height, name, entry.id(),
            entry.pending(), !entry.problem().isBlank(), selection.contains(entry.id()), tooltip,
            index, () -> {
                // Pressing a broken draft puts its problem into the status line instead of opening
                // it; the copy icon calls the same loader with true.
                if (!entry.problem().isBlank()) status = entry.problem();
                else parent.loadLocalDraft(entry.id(), this, false);
            })).active = !busy;
        Component selectTooltip = Component.translatable(
            selection.contains(entry.id()) ? "designer.collection_unselect_named"
                : "designer.collection_select_named", name);
        // Centred vertically: with height 26 the check sits 3 px below the card top.
        addRenderableWidget(new DesignerDraftCard.Check(x + 1, y + (height - 20) / 2,
            selection.contains(entry.id()), selectTooltip,
            () -> choose(index, entry.id(), hasShiftDown(), hasControlDown()),
            entry.id(), name)).active = !busy && entry.problem().isBlank();

        DesignerTheme.Icon copy = addRenderableWidget(new DesignerTheme.Icon(x + width - 43, y + (height - 20) / 2,
            DesignerTheme.Symbol.COPY, () -> parent.loadLocalDraft(entry.id(), this, true)));
        // Copy is also disabled for ids BeeDesignerNativeBees.contains reports.
        copy.active = !busy && entry.problem().isBlank()
            && !BeeDesignerNativeBees.contains(ResourceLocation.parse(entry.id()));

        DesignerTheme.Icon delete = addRenderableWidget(new DesignerTheme.Icon(x + width - 21, y + (height - 20) / 2,
            DesignerTheme.Symbol.DELETE, () -> archive(entry.id())));
        delete.active = !busy;
        delete.setMessage(tr("archive_draft"));
        delete.setTooltip(Tooltip.create(tr("archive_draft")));
    }

    /**
     * True when every filtered id is selected, or when the selection holds 4096 ids and any
     * filtered one is among them, so a capped selection still offers unselect; false for an empty
     * filter.
     */
    private boolean allSelected() {
        return !selectable.isEmpty() && (selectable.stream().allMatch(selection::contains)
            || selection.size() == 4096 && selectable.stream()
                .anyMatch(selection::contains));
    }

    /**
     * Adds unselected filtered ids in display order up to the 4096 cap; with 4000 selected and 200
     * missing, the first 96 are added and the limit status is set.
     */
    private void selectFiltered() {
        List<String> next = selectable.stream().filter(id -> !selection.contains(id))
            .limit(4096 - selection.size()).toList();
        selection.add(next);
        if (!selectable.stream().allMatch(selection::contains))
            status = "designer.catalog_selection_limit";
    }

    /**
     * A range works on selectable positions, extended when additive, and resolve then turns
     * positions into ids through selectable; otherwise the single id is toggled.
     */
    private void choose(int index, String id, boolean range, boolean additive) {
        boolean accepted;
        if (range) {
            accepted = selection.range(index, additive);
            if (accepted && !selection.resolve(selectable::get))
                status = "designer.catalog_selection_limit";
        } else {
            accepted = selection.toggle(index, id);
        }
        // Any refused change reports the selection limit.
        if (!accepted) status = "designer.catalog_selection_limit";
        updateSelection();
    }

    /**
     * Updates widgets in place instead of rebuilding, which keeps it cheap enough for every tick
     * of a box drag.
     */
    private void updateSelection() {
        for (var child : children()) {
            // Checks with an empty draft id are skipped; the select-all check is set separately
            // below.
            if (child instanceof DesignerDraftCard card)
                card.selected(selection.contains(card.draftId()));
            else if (child instanceof DesignerDraftCard.Check check && !check.draftId().isEmpty())
                check.selected(selection.contains(check.draftId()));
        }
        boolean all = allSelected();
        Component allLabel = Component.translatable(all
            ? "designer.drafts_unselect_filtered"
            : "designer.drafts_select_filtered", 4096);
        allCheck.selected(all);
        allCheck.setMessage(allLabel);
        allCheck.setTooltip(Tooltip.create(allLabel.copy().append("\n")
            .append(tr("drafts_selection_help"))));
        allCheck.active = !busy && !selectable.isEmpty();
        // Under 88 px the count shows the short "selected / matching" form.
        countButton.setMessage(countButton.getWidth() < 88
            ? Component.literal(selection.size() + " / " + matching.size())
            : Component.translatable("designer.drafts_selected_count", selection.size(),
                matching.size()));
        countButton.active = !busy && selection.size() > 0;
        countButton.setTooltip(Tooltip.create(Component.translatable(
            "designer.drafts_selection_summary", selection.size(), matching.size(),
            drafts == null ? 0 : drafts.size())
            .append("\n").append(tr("drafts_clear_selection"))
            .append("\n").append(tr("drafts_selection_help"))));
        // Applying also needs the editor to allow publishing and not be publishing already.
        applyButton.active = !busy && parent.canPublish && !parent.isPublishing()
            && selection.size() > 0;
        applyButton.setMessage(Component.translatable("designer.catalog_apply", selection.size()));
        applyButton.setTooltip(Tooltip.create(Component.translatable(
            "designer.drafts_apply_selection", selection.size())));
        exportButton.active = !busy && selection.size() > 0;
        exportButton.setTooltip(Tooltip.create(Component.translatable(
            "designer.export_selection", selection.size())));
    }

    /**
     * Called before anything that changes the list or layout, so a box cannot carry positions into
     * a different list.
     */
    private void cancelSelectionDrag() {
        selection.cancelBox();
        pressed = boxing = false;
        pressedCard = null;
        setDragging(false);
    }

    @Override
    protected Component idleStatus() {
        return tr("drafts_selection_shortcuts");
    }

    @Override
    protected Component statusTooltip(Component translatedStatus) {
        // With no status set, the tooltip explains the selection shortcuts.
        return status.isBlank() ? tr("drafts_selection_help")
            : super.statusTooltip(translatedStatus);
    }

    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        // Default handling covers busy, an open dropdown, inventory drags, non-left buttons, an
        // empty list and presses outside the card area.
        if (busy || hasDropdown() || isInventoryDragging() || button != 0 || matching.isEmpty()
            || mouseX < left || mouseX >= left + contentWidth
            || mouseY < contentTop || mouseY >= editorBottom()) return super.clickContent(mouseX, mouseY, button);
        var child = getChildAt(mouseX, mouseY).orElse(null);
        // Checks and icons handle their own clicks; only cards and empty space start press
        // tracking.
        if (child != null && !(child instanceof DesignerDraftCard))
            return super.clickContent(mouseX, mouseY, button);
        // A press on a card or on empty space may turn into a box selection once dragged.
        pressed = true;
        boxing = false;
        pressedCard = child instanceof DesignerDraftCard card ? card : null;
        startX = mouseX;
        startY = mouseY - contentTop + scrollOffset();
        pointerX = mouseX;
        pointerY = mouseY;
        shiftClick = hasShiftDown();
        controlClick = hasControlDown();
        additiveBox = controlClick || shiftClick;
        // Dropping focus from the search box lets Ctrl+A select drafts after clicking the grid.
        setFocused(null);
        setDragging(true);
        return true;
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed || button != 0) return super.dragContent(mouseX, mouseY, button, dragX, dragY);
        pointerX = mouseX;
        pointerY = mouseY;
        // A 4 px move starts a box; 3 px right and 3 px down gives about 4.24, enough.
        if (!boxing && Math.hypot(mouseX - startX, mouseY - contentTop + scrollOffset() - startY) >= 4) {
            boxing = true;
            selection.beginBox(additiveBox);
        }
        if (boxing) updateBox();
        return true;
    }

    /**
     * Converts the box into grid rows relative to the first card row and gathers selectable
     * positions of cards it overlaps.
     */
    private void updateBox() {
        double currentY = pointerY - contentTop + scrollOffset();
        double top = Math.min(startY, currentY) - rowOffset(firstDraftRow);
        double bottom = Math.max(startY, currentY) - rowOffset(firstDraftRow);
        int rowStride = draftRowHeight + DesignerPreferences.rowGap();
        // With height 26 and a 2 px gap the stride is 28, so a box spanning 30..90 covers rows 1
        // to 3, capped at the last row.
        int firstRow = Math.max(0, (int) Math.floor(top / rowStride));
        int lastRow = Math.min((matching.size() - 1) / columns,
            (int) Math.floor(bottom / rowStride));
        double selectionLeft = Math.min(startX, pointerX);
        double selectionRight = Math.max(startX, pointerX);
        List<Integer> contained = new ArrayList<>();
        // Stops once more than 4096 positions are collected, past the selection cap.
        for (int row = firstRow; row <= lastRow && contained.size() <= 4096; row++) {
            // Skips a row whose card ends above the box, as when the box starts in the gap below
            // it; top 55 skips row 1 ending at 54.
            if (row * rowStride + draftRowHeight < top) continue;
            for (int column = 0; column < columns && row * columns + column < matching.size(); column++) {
                int draftIndex = row * columns + column;
                int entryLeft = left + column * (cardWidth + CARD_GAP);
                // Horizontal overlap test against each card's column span.
                if (entryLeft < selectionRight && entryLeft + cardWidth > selectionLeft
                    && selectionIndices[draftIndex] >= 0) contained.add(selectionIndices[draftIndex]);
            }
        }
        if (!selection.box(contained, selectable::get))
            status = "designer.catalog_selection_limit";
        updateSelection();
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Releases not matched to a tracked press go to default handling.
        if (!pressed || button != 0) return super.releaseContent(mouseX, mouseY, button);
        pressed = false;
        setDragging(false);
        if (boxing) {
            pointerX = mouseX;
            pointerY = mouseY;
            updateBox();
            selection.endBox();
            boxing = false;
        } else if (pressedCard != null && pressedCard.isMouseOver(mouseX, mouseY)) {
            // A plain click, or any click on a card with no selectable position, opens the draft;
            // with shift or ctrl it changes the selection.
            if (!shiftClick && !controlClick || pressedCard.selectionIndex() < 0) pressedCard.onPress();
            else choose(pressedCard.selectionIndex(), pressedCard.draftId(), shiftClick, controlClick);
        } else if (pressedCard == null && !additiveBox) {
            selection.clear();
        }
        pressedCard = null;
        updateSelection();
        return true;
    }

    @Override
    protected boolean keyContent(int key, int scan, int modifiers) {
        if (isLeaving()) return true;
        // Escape during a press cancels the drag instead of closing the screen.
        if (!hasDropdown() && key == InputConstants.KEY_ESCAPE && pressed) {
            cancelSelectionDrag();
            updateSelection();
            return true;
        }
        // Ctrl+A selects the filtered drafts unless a text box has focus, where it keeps its text
        // meaning.
        if (!busy && !hasDropdown() && !(getFocused() instanceof EditBox) && hasControlDown()
            && key == InputConstants.KEY_A) {
            cancelSelectionDrag();
            selectFiltered();
            updateSelection();
            return true;
        }
        return super.keyContent(key, scan, modifiers);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.renderContent(graphics, mouseX, mouseY, delta);
        if (!boxing) return;
        int xOffset = (int) Math.round(contentOffsetX());
        int selectionLeft = (int) Math.min(startX, pointerX) + xOffset;
        // Start Y is converted back to screen space with the current scroll, so the box stretches
        // as content scrolls.
        int selectionTop = (int) Math.min(startY + contentTop - scrollOffset(), pointerY);
        // At least 1 px so a zero-width box still draws.
        int selectionWidth = Math.max(1, (int) Math.abs(startX - pointerX));
        int selectionHeight = Math.max(1, (int) Math.abs(startY + contentTop - scrollOffset() - pointerY));
        // Clipped to the card area so the box never covers the toolbar or footer.
        DesignerTheme.scissor(graphics, left, contentTop, left + contentWidth,
            editorBottom());
        int accent = DesignerTheme.colors().accent();
        graphics.fill(selectionLeft, selectionTop, selectionLeft + selectionWidth,
            selectionTop + selectionHeight, 0x26000000 | accent & 0x00ffffff);
        graphics.renderOutline(selectionLeft, selectionTop, selectionWidth, selectionHeight, accent);
        graphics.disableScissor();
    }

    /**
     * Reloads drafts and keeps only selected ids still present and problem-free, so archived or
     * broken drafts drop out.
     */
    private void refresh() {
        cancelSelectionDrag();
        busy = true;
        DesignerProjectFiles.drafts(snapshots -> {
            busy = false;
            drafts = snapshots;
            Set<String> retained = new LinkedHashSet<>(selection.ids());
            retained.retainAll(snapshots.stream().filter(entry -> entry.problem().isBlank())
                .map(BeeDesignerDrafts.Entry::id).toList());
            selection.replace(retained);
            // The callback may arrive after leaving this screen; then the next init builds from
            // the new list.
            if (minecraft.screen == this) rebuild();
        }, this::failed);
        DesignerDraftIndex.refresh();
    }

    private void applySelected() {
        if (busy || !parent.canPublish || selection.size() == 0) return;
        busy = true;
        // The connection is captured so a reply after a disconnect or reconnect does not open the
        // import screen.
        ClientPacketListener connection = minecraft.getConnection();
        DesignerProjectFiles.drafts(List.copyOf(selection.ids()), entries -> {
            busy = false;
            if (minecraft.screen == this && minecraft.getConnection() == connection) {
                // Cleared so coming back to this screen loads drafts again.
                requested = false;
                minecraft.setScreen(new DesignerBatchImportScreen(parent, this, entries, true));
            }
        }, this::failed);
        // Rebuilds at once so widgets show disabled while busy.
        rebuild();
    }

    /**
     * Uses the name for the current language, then en_us, then a name derived from the id when
     * blank.
     */
    private String name(BeeDesignerDrafts.Entry entry) {
        String name = entry.names().getOrDefault(minecraft.options.languageCode,
            entry.names().getOrDefault("en_us", ""));
        return name.isBlank() ? BeeDesignerScreen.beeName(entry.id()).getString() : name;
    }

    private void archive(String id) {
        // The confirmation returns to this screen before acting; a successful archive calls
        // refresh, which reloads and trims the selection.
        minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
            minecraft.setScreen(this);
            if (confirmed) {
                busy = true;
                DesignerProjectFiles.archiveDraft(id, this::refresh, this::failed);
            }
        }, tr("archive_draft"), tr("archive_draft_help")));
    }

    /**
     * Clears busy and shows the error; rebuilds only when this screen is current.
     */
    private void failed(String error) {
        busy = false;
        status = error;
        if (minecraft.screen == this) rebuild();
    }

    @Override
    public void tick() {
        // Runs the delayed search once the deadline passes, resetting selection order and paging
        // like a sort change.
        if (searchAt != 0 && System.currentTimeMillis() >= searchAt) {
            searchAt = 0;
            cancelSelectionDrag();
            selection.resetOrder();
            page = 0;
            rebuild();
        }
        if (boxing) {
            // Within 18 px of the top or bottom edge the list scrolls one step per tick, and
            // updateBox runs every tick so the box follows scrolled content while the mouse is
            // still.
            if (pointerY < contentTop + 18) scrollRows(-1);
            else if (pointerY > editorBottom() - 18) scrollRows(1);
            updateBox();
        }
    }

    @Override
    public void onClose() {
        // Drops any drag before returning to the editor.
        cancelSelectionDrag();
        minecraft.setScreen(parent);
    }
}
