/*
 * Lays out the catalog toolbar: project action buttons, a search row with refresh and select
 * controls, selection buttons in selection mode, and an optional tutorial prompt. add wraps each
 * button group into rows that fit the content width. When enough vertical space remains it places
 * the widgets at once above the content; otherwise it registers them as form rows under named
 * anchors, built when the form lays them out. Created widgets are kept by id so update can relabel
 * them and bounds can locate them, and locations maps deferred ids to their anchors so bounds can
 * scroll them into view first.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

final class DesignerCatalogToolbar
{
    /**
     * Order here is the left-to-right order in which arrange wraps and buttons places these ids.
     */
    private static final String[] PROJECT_ACTIONS = {"new", "import_project", "local_drafts", "browse_instances", "catalog_manage"};
    private static final String[] SELECTION_ACTIONS = {"select_all", "quick_select", "clear_selection", "apply_selection_action", "export_selection_action"};
    /**
     * Menu entries of the quick_select button, passed to namedMenu with the same enabled test and
     * action callback as the toolbar buttons.
     */
    private static final String[] QUICK_CHOICES = {"select_pack_bees", "select_editor_bees", "select_editor_new", "select_editor_modified", "select_pending_bees", "select_visible"};

    /**
     * Widgets from the latest layout, keyed by action id; ids inside deferred rows appear only
     * once the form has built that row.
     */
    private final Map<String, AbstractWidget> controls = new LinkedHashMap<>();
    /**
     * Anchor section for each id placed in a deferred form row; ids laid out directly above the
     * content get no entry.
     */
    private final Map<String, String> locations = new LinkedHashMap<>();

    /**
     * Rebuilds the toolbar from scratch, so both maps are cleared first; label gives each id's
     * text, enabled decides whether each button is active, and action receives the id of whatever
     * was pressed.
     */
    void add(final BeeDesignerScreen screen, final boolean selectionMode, final String filter, final Consumer<String> search, final Function<String, Component> label, final Predicate<String> enabled, final Consumer<String> action)
    {
        this.controls.clear();
        this.locations.clear();
        final List<List<String>> projectRows = arrange(PROJECT_ACTIONS, screen.contentWidth, label);
        final List<List<String>> selectionRows = selectionMode ? arrange(SELECTION_ACTIONS, screen.contentWidth, label) : List.of();
        final boolean addTutorialEntry = !selectionMode && screen.tutorial == null && !DesignerPreferences.enabled("tutorial_seen");
        // Needed height is 24 per button row plus one search row, plus the tutorial row if shown,
        // plus 8; roomy means at least 60 pixels of editor remain below that. Example: 2 project
        // rows, no selection or tutorial rows needs 3 * 24 + 8 = 80, so 200 pixels available
        // leaves 120 and the toolbar is placed directly.
        final boolean roomy = screen.editorBottom() - screen.contentTop - ((projectRows.size() + selectionRows.size() + 1 + (addTutorialEntry ? 1 : 0)) * 24 + 8) >= 60;
        int top = screen.contentTop;
        for (var row : projectRows)
        {
            addRow(screen, row, top, roomy, selectionMode, label, enabled, action);
            top += 24;
        }
        // With the 28 added after the search row this gives 32 for it, matching the 24 + 8 the
        // roomy estimate allows.
        top += 4;
        if (roomy)
            search(screen, screen.left, top, screen.contentWidth, filter, search, label, action);
        else
        {
            // When space is tight the search row becomes a scrolling form row; its lambda creates
            // the widgets at whatever x, y and width the form assigns.
            final String section = "catalog_toolbar/search";
            screen.anchor(section);
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> search(screen, x, y, w, filter, search, label, action), 20));
            for (final String id : List.of("search", "refresh", "select_bees"))
                this.locations.put(id, section);
        }
        top += 28;
        for (var row : selectionRows)
        {
            addRow(screen, row, top, roomy, selectionMode, label, enabled, action);
            top += 24;
        }
        if (addTutorialEntry)
        {
            if (roomy)
                introduction(screen, screen.left, top, screen.contentWidth, action);
            else
            {
                final String section = "catalog_toolbar/introduction";
                screen.anchor(section);
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> introduction(screen, x, y, w, action), 20));
                this.locations.put("tutorial_start", section);
                this.locations.put("tutorial_dismiss", section);
            }
            top += 24;
        }
        // Only the direct layout pushes the form content below the toolbar; deferred rows scroll
        // with the form, so contentTop stays put.
        if (roomy)
            screen.contentTop = top;
    }

    /**
     * Greedy wrap: an item goes on the current row unless the row already holds something and the
     * item plus its gap would overflow. Each width is capped at the full width so an oversize
     * label still fits alone. Example: width 200, items 60, 70 and 80 with 6-pixel gaps give 60,
     * then 136, then 222 > 200, so the rows are [a, b] and [c].
     */
    private List<List<String>> arrange(final String[] ids, final int width, final Function<String, Component> label)
    {
        final List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        int used = 0;
        for (final String id : ids)
        {
            final int itemWidth = Math.min(width, width(id, label));
            final int gap = row.isEmpty() ? 0 : gap(id);
            if (!row.isEmpty() && used + gap + itemWidth > width)
            {
                rows.add(List.copyOf(row));
                row.clear();
                used = 0;
            }
            row.add(id);
            // The gap counts only between items; the first item of a row adds just its own width.
            used += row.size() == 1 ? itemWidth : gap + itemWidth;
        }
        if (!row.isEmpty())
            rows.add(List.copyOf(row));
        return List.copyOf(rows);
    }

    /**
     * Deferred rows are anchored by their first id, and every id in the row records that anchor so
     * bounds can find it.
     */
    private void addRow(final BeeDesignerScreen screen, final List<String> ids, final int top, final boolean roomy, final boolean selectionMode, final Function<String, Component> label, final Predicate<String> enabled, final Consumer<String> action)
    {
        if (roomy)
            buttons(screen, ids, screen.left, top, screen.contentWidth, selectionMode, label, enabled, action);
        else
        {
            final String section = "catalog_toolbar/" + ids.getFirst();
            screen.anchor(section);
            for (final String id : ids)
                this.locations.put(id, section);
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> buttons(screen, ids, x, y, w, selectionMode, label, enabled, action), 20));
        }
    }

    /**
     * Places ids left to right from x with the same widths and gaps as arrange. catalog_manage and
     * quick_select become menus, export_selection_action and new outside selection mode become
     * primary buttons, and the rest are plain actions.
     */
    private void buttons(final BeeDesignerScreen screen, final List<String> ids, int x, final int y, final int width, final boolean selectionMode, final Function<String, Component> label, final Predicate<String> enabled, final Consumer<String> action)
    {
        final int right = x + width;
        boolean first = true;
        for (final String id : ids)
        {
            if (!first)
                x += gap(id);
            first = false;
            Button button;
            final int buttonWidth = Math.min(width, width(id, label));
            if (id.equals("catalog_manage") || id.equals("export_selection_action"))
                x = Math.max(x, right - buttonWidth);
            if (id.equals("catalog_manage"))
            {
                button = screen.namedMenu(x, y, buttonWidth, "catalog_manage", new String[]{"history", "recycle_bin"}, enabled, action);
                ((DesignerTheme.Action) button).subtle();
            }
            else if (id.equals("quick_select"))
            {
                button = screen.namedMenu(x, y, buttonWidth, "quick_select", QUICK_CHOICES, enabled, action);
                ((DesignerTheme.Action) button).subtle();
            }
            else if (id.equals("export_selection_action") || (id.equals("new") && !selectionMode))
                button = screen.primaryButton(x, y, buttonWidth, display(id, label), () -> action.accept(id));
            else
            {
                button = screen.addRenderableWidget(new DesignerTheme.Action(x, y, buttonWidth, display(id, label), () -> action.accept(id)));
                // Among plain actions only new, import_project and apply_selection_action keep the
                // non-subtle style.
                if (!id.equals("new") && !id.equals("import_project") && !id.equals("apply_selection_action"))
                    ((DesignerTheme.Action) button).subtle();
            }
            // The enabled test is read once here; later changes go through update.
            button.active = enabled.test(id);
            // Four ids get dedicated help text; every other tooltip uses the label function
            // directly, not display, so it can differ from the button text.
            final Component tooltip = switch (id)
            {
                case "apply_selection_action" -> DesignerFormScreen.tr("collection_apply_world_help");
                case "catalog_manage" -> DesignerFormScreen.tr("catalog_manage_help");
                case "select_all" -> DesignerFormScreen.tr("catalog_select_all_help");
                case "quick_select" -> DesignerFormScreen.tr("catalog_quick_help");
                default -> label.apply(id);
            };
            button.setTooltip(Tooltip.create(tooltip));
            this.controls.put(id, button);
            // Only the width is added here; the next id's gap is added at the top of the loop.
            x += buttonWidth;
        }
    }

    /**
     * The field takes what is left after the select button and 34 pixels for the refresh icon and
     * spacing, never less than 40. Example: width 300 with a 70-pixel select button gives a
     * 196-pixel field from x+4, refresh at x+200 and select spanning x+230 to x+300.
     */
    private void search(final BeeDesignerScreen screen, final int x, final int y, final int width, final String filter, final Consumer<String> search, final Function<String, Component> label, final Consumer<String> action)
    {
        final int provisioning = width("select_bees", label);
        final int fieldWidth = Math.max(40, width - provisioning - 34);
        final EditBox field = screen.searchField(y, fieldWidth, filter, search);
        // searchField is given only y and width, so the horizontal position is set here.
        field.setX(x + 4);
        field.setTooltip(Tooltip.create(DesignerFormScreen.tr("catalog_guide")));
        this.controls.put("search", field);
        final Button refresh = screen.addRenderableWidget(new DesignerTheme.Icon(x + fieldWidth + 4, y, DesignerTheme.Symbol.REFRESH, () -> action.accept("refresh")));
        this.controls.put("refresh", refresh);
        final Button select = screen.addRenderableWidget(new DesignerTheme.Action(x + width - provisioning, y, provisioning, label.apply("select_bees"), () -> action.accept("select_bees")).subtle());
        select.setTooltip(Tooltip.create(DesignerFormScreen.tr("catalog_select_help")));
        this.controls.put("select_bees", select);
    }

    /**
     * Prompt text on the left, a tutorial button after it and a close icon pinned 22 pixels from
     * the right edge. The button is at least 48 wide and the text at least 20, with 34 pixels left
     * for spacing and the icon.
     */
    private void introduction(final BeeDesignerScreen screen, final int x, final int y, final int width, final Consumer<String> action)
    {
        final Component prompt = DesignerFormScreen.tr("catalog_tour_prompt");
        final int startWidth = Math.max(48, DesignerFonts.body().width(DesignerFormScreen.tr("catalog_tutorial")) + 16);
        final int textWidth = Math.max(20, width - startWidth - 34);
        screen.fixedNote(prompt, x, y + 1, textWidth, 18);
        final Button start = screen.addRenderableWidget(new DesignerTheme.Action(x + textWidth + 4, y, startWidth, DesignerFormScreen.tr("catalog_tutorial"), () -> action.accept("tutorial_start")).subtle());
        start.setTooltip(Tooltip.create(DesignerFormScreen.tr("catalog_welcome")));
        this.controls.put("tutorial_start", start);
        final Button dismiss = screen.addRenderableWidget(new DesignerTheme.Icon(x + width - 22, y, DesignerTheme.Symbol.CLOSE, () -> action.accept("tutorial_dismiss")));
        dismiss.setTooltip(Tooltip.create(DesignerFormScreen.tr("catalog_tour_dismiss")));
        this.controls.put("tutorial_dismiss", dismiss);
    }

    private static int gap(final String id)
    {
        // arrange and buttons both use this, so measured and placed rows agree; these three ids
        // get 12 pixels before them, every other id 6.
        return id.equals("local_drafts") || id.equals("catalog_manage") || id.equals("export_selection_action") ? 12 : 6;
    }

    private int width(final String id, final Function<String, Component> label)
    {
        // export_selection_action is always measured with the designer.catalog_export text
        // formatted with 4096, not its current label, so its width does not follow later text set
        // through update.
        final Component text = id.equals("export_selection_action") ? Component.translatable("designer.catalog_export", 4096) : display(id, label);
        // Menu buttons get 24 pixels of padding instead of 16, and no button is narrower than 36.
        return Math.max(36, DesignerFonts.body().width(text) + ((id.equals("catalog_manage") || id.equals("quick_select")) ? 24 : 16));
    }

    /**
     * Button text: five ids use fixed translated labels, all others defer to the label function.
     */
    private Component display(final String id, final Function<String, Component> label)
    {
        return switch (id)
        {
            case "catalog_manage" -> DesignerFormScreen.tr("catalog_manage");
            case "select_all" -> DesignerFormScreen.tr("catalog_select_all");
            case "clear_selection" -> DesignerFormScreen.tr("catalog_clear");
            case "local_drafts" -> DesignerFormScreen.tr("catalog_drafts");
            case "browse_instances" -> DesignerFormScreen.tr("catalog_instances");
            default -> label.apply(id);
        };
    }

    void update(final String id, final Component text, final boolean active)
    {
        final AbstractWidget widget = this.controls.get(id);
        // Ids that were never built, because they are hidden in this mode or sit in a deferred row
        // not yet laid out, are silently ignored.
        if (widget != null)
        {
            widget.setMessage(text);
            widget.active = active;
        }
    }

    Rect2i bounds(final BeeDesignerScreen screen, final String id)
    {
        var result = screen.controlBounds(this.controls.get(id));
        // When the first lookup gives null and the id lives in a deferred row, its anchor is
        // focused and the lookup repeated; the result can still be null.
        if (result == null && this.locations.containsKey(id))
        {
            screen.focusLocation(this.locations.get(id), false);
            result = screen.controlBounds(this.controls.get(id));
        }
        return result;
    }
}
