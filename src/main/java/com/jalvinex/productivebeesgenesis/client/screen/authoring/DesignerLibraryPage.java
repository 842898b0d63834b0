/*
 * Runs the designer's bee catalog page: it lays out a grid of bee tiles, keeps the search results,
 * fetches per-bee origin metadata from the server and handles multi-selection. frame() reruns the
 * search on the catalog source when the query, the source or the metadata change, and splits the
 * matches into pages of 32 ids. add() turns those pages into tile rows. tick() times out stale
 * requests and asks for metadata of rows near the viewport, and receive() or failed() settle those
 * requests. Selection flows through press, drag and release for clicks and box selection, key()
 * for shortcuts, and a quick selection object for bulk selections that tick and receive responses
 * until complete.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Owns the bee browser context. */
final class DesignerLibraryPage {
    /**
     * Compared by identity in frame(); a different source object drops all pending metadata state.
     */
    private DesignerBeeCatalog.Source source;
    /**
     * indexedSize starts at -1 so the first frame() never takes the early exit, even for an empty
     * source.
     */
    private List<String> matches = List.of(); private int indexedSize = -1;
    private boolean refreshResults; private boolean metadataRefresh;
    /**
     * The -1 start differs from any generation a response carries, so the first metadata response
     * always clears the caches.
     */
    private long catalogGeneration = -1L; private String query = ""; private long searchAt;
    /**
     * Origin metadata per bee id, filled by receive(). Ids the server did not return go into
     * unavailable instead, and frame() filters them out of the matches.
     */
    private final Map<String, JsonObject> origins = new LinkedHashMap<>();
    private final Set<String> unavailable = new HashSet<>();
    private List<String> requestedIds = List.of(); private long request = -1L;
    /**
     * total stays -1 until the first search completes; add(), renderFooter() and positioned()
     * treat a negative total as still loading.
     */
    private long requestAt; private String problem = ""; private int total = -1;
    private int serverPages = 1; private int columns = 1; private int rowsPerView = 1;
    private int firstCatalogRow; private boolean resetPosition;
    /**
     * Page index to a JSON object whose "ids" array holds up to 32 match ids. It is access-ordered
     * but rebuilt wholesale in frame(), so no entry is evicted here.
     */
    private final Map<Integer, JsonObject> pages = new LinkedHashMap<>(16, .75F, true);
    private Button previous; private Button next;
    private boolean selecting;
    private final DesignerCatalogSelection selection = new DesignerCatalogSelection();
    private final DesignerCatalogToolbar toolbar = new DesignerCatalogToolbar();
    private DesignerCatalogQuickSelection quickSelection;
    /**
     * Pointer gesture state. startY is kept in scrolled content coordinates so the box stays
     * anchored while the view scrolls; pressedIndex is -1 when the press landed on empty space.
     */
    private boolean pressed; private boolean boxing; private boolean additiveBox; private int pressedIndex = -1;
    private double startX; private double startY; private double pointerX; private double pointerY;

    /**
     * Builds the toolbar, optional notes and one screen row per grid row; tile widgets are created
     * lazily inside each row's render callback, so only drawn rows create buttons.
     */
    void add(BeeDesignerScreen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        // Typing only marks the results dirty; the next frame() reruns the search with the new
        // query.
        toolbar.add(screen, selecting, query, value -> { query = value;
            refreshResults = true; searchAt = 0L; },
                this::actionLabel, name -> enabled(screen, name), name -> action(screen, name));
        // The guide note is added only if it leaves at least 76 pixels of editor height;
        // contentTop is then pushed down so the grid starts below it.
        if (DesignerPreferences.enabled("catalog_help") && DesignerPreferences.enabled("tutorial_seen") && screen.frameHeight >= 300
                && !selecting) { Component guidance = DesignerFormScreen.tr("catalog_guide");
            int guideHeight = Math.max(20, DesignerFonts.body().split(guidance, screen.contentWidth - 12).size() * 10 + 8);
            if (screen.editorBottom() - screen.contentTop - guideHeight >= 76) {
                screen.fixedNote(guidance, screen.left, screen.contentTop, screen.contentWidth, guideHeight);
                screen.contentTop += guideHeight + 4; } }
        if (!DesignerDraftIndex.problem().isBlank()) screen.note("error",
                DesignerFormScreen.statusMessage(DesignerDraftIndex.problem()));
        if (selecting && screen.frameHeight >= 248) {
            screen.fixedNote(DesignerFormScreen.tr("catalog_selection_help"), screen.left, screen.contentTop, screen.contentWidth, 18);
            screen.contentTop += 20; }
        // Remembered so scroll math elsewhere can convert screen row positions into catalog grid
        // rows.
        firstCatalogRow = screen.rows.size();
        // Tile width is clamped to 152..228. For example, a name width of 120 outside selection
        // mode gives 182, and a content width of 700 then yields 700 / 182 = 3 columns (capped at
        // 8, at least 1).
        int tileMinimum = Math.max(152, Math.min(228, DesignerCatalogMetrics.nameWidth() + (selecting ? 42 : 62)));
        columns = Math.max(1, Math.min(8, screen.contentWidth / tileMinimum));
        // Each grid row is 38 pixels plus the preferred row gap; at least one row always counts as
        // visible.
        rowsPerView = Math.max(1, (screen.editorBottom() - screen.contentTop) / (38 + DesignerPreferences.rowGap()));
        if (total < 0) { screen.note("", DesignerFormScreen.tr("status.loading")); return; }
        // One row per columns-sized slice of the matches, so 10 matches in 3 columns make 4 rows,
        // the last holding a single tile.
        for (int start = 0; start < total; start += columns) { int first = start;
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
                int cellWidth = width / columns;
                for (int column = 0; column < columns && first + column < total; column++) { int index = first + column;
                    int cellX = x + column * cellWidth; JsonObject page = pages.get(index / 32);
                    int offset = index % 32;
                    // A page that is missing or shorter than the offset shows a loading
                    // placeholder instead of a tile.
                    if (page == null || offset >= page.getAsJsonArray("ids").size()) {
                        screen.fixedNote(DesignerFormScreen.tr("status.loading"), cellX, y, cellWidth - 4, 34);
                        continue; }
                    String id = page.getAsJsonArray("ids").get(offset).getAsString();
                    JsonObject origin = origins.get(id);
                    // Bees without fetched metadata render with a neutral origin until receive()
                    // fills it in.
                    if (origin == null) { origin = new JsonObject();
                        origin.addProperty("kind", "unknown");
                        origin.addProperty("edited", false);
                        origin.addProperty("source_pack", ""); }
                    boolean deleting = DesignerDraftIndex.deletingIds().contains(id);
                    screen.addRenderableWidget(new DesignerBeeButton(cellX, y, cellWidth - 4,
                            id, DesignerDraftIndex.name(id), DesignerDraftIndex.pending(id), () -> {
                        // In selection mode a click selects instead of opening; Shift makes it a
                        // range selection and Control is passed along to it.
                        if (selecting) { choose(screen, index, id, Screen.hasShiftDown(), Screen.hasControlDown());
                            return; }
                        screen.changeDocument(() -> {
                            // This special type id is always loaded from the server copy, even
                            // when a local draft for it is pending.
                            if (id.equals(PBConstants.MYRIADCREATIONS_TYPE_STRING))
                                screen.loadBee(id);
                            else if (DesignerDraftIndex.pending(id)) screen
                                    .loadLocalDraft(id, screen, false); else
                                screen.loadBee(id); });
                    }).origin(origin.get("kind").getAsString(),
                        origin.get("edited").getAsBoolean(), deleting,
                        origin.get("source_pack").getAsString())
                    .selected(selecting && selection.contains(id)).selectionMode(selecting)
                    .catalogIndex(index).actionSpace(selecting ? 0 : 26));
                    // Selection mode reserves no action space, so the per-tile menu is skipped.
                    if (selecting) continue;
                    // Delete is offered only to users who can publish. For native bees every
                    // action except collection export is filtered out.
                    screen.menu(cellX + cellWidth - 28, y + 2, 24, "bee_actions",
                        new String[]{"copy", "delete_bee", "collection_export"},
                        value -> (!value.equals("delete_bee") || screen.canPublish)
                        && (!BeeDesignerNativeBees.contains(ResourceLocation.parse(id)) || value.equals("collection_export")),
                        action -> {
                            if (action.equals("copy")) screen.changeDocument(() -> screen.copyBee(id));
                            else if (action.equals("delete_bee")) screen.changeDocument(() ->
                                minecraft.setScreen(new DesignerDeleteScreen(screen, id)));
                            else minecraft.setScreen(new DesignerCollectionScreen(screen, List.of(id), screen.editingDocument()));
                        });
                } }, 38));
        } if (total == 0) screen.note("", DesignerFormScreen.tr("empty_search"));
        // Footer arrows scroll the viewport by one step in either direction; tick() enables them
        // according to the scroll position.
        previous = screen.button(screen.left, screen.footerY(), 20,
                Component.literal("‹"), () -> screen.scrollViewport(-1));
        next = screen.button(screen.left + 24, screen.footerY(), 20,
                Component.literal("›"), () -> screen.scrollViewport(1));
    }

    /**
     * Leaves selection mode and drops any gesture or quick selection so the tutorial starts from a
     * plain catalog.
     */
    void prepareTutorial() {
        cancelQuickSelection(); selecting = false; pressed = false; boxing = false; selection.clear();
    }

    Rect2i guideTarget(BeeDesignerScreen screen, String action) {
        return toolbar.bounds(screen, action);
    }

    /**
     * The two selection actions show the current selection count, and the select toggle switches
     * label with the mode.
     */
    private Component actionLabel(String name) {
        if (name.equals("apply_selection_action")) return Component.translatable("designer.catalog_apply", selection.size());
        if (name.equals("export_selection_action")) return Component.translatable("designer.catalog_export", selection.size());
        if (name.equals("select_bees")) return DesignerFormScreen.tr(selecting ? "catalog_selection_done" : "catalog_select");
        return DesignerFormScreen.tr(name);
    }

    /**
     * History needs publish rights; apply also needs no publish running. Both selection actions
     * need a non-empty selection that is not waiting on data and no quick selection in progress.
     * Other actions are always enabled.
     */
    private boolean enabled(BeeDesignerScreen screen, String name) {
        return (!name.equals("history") || screen.canPublish) && (!name.equals("apply_selection_action")
                || screen.canPublish && !screen.isPublishing()) && (!name.equals("export_selection_action")
                && !name.equals("apply_selection_action") || selection.size() > 0 && !selection.waiting() && quickSelection == null);
    }

    /**
     * Collects catalog tiles that overlap the visible content band vertically. If the selection
     * refuses them, a limit status is shown, but the widgets are still refreshed.
     */
    private void selectVisible(BeeDesignerScreen screen) {
        List<String> ids = new ArrayList<>();
        for (var child : screen.children())
            if (child instanceof DesignerBeeButton b && b.catalogIndex() >= 0
                    && b.getY() + b.getHeight() > screen.contentTop && b.getY() < screen.editorBottom())
                ids.add(b.beeId());
        if (!selection.add(ids)) screen.status = "designer.catalog_selection_limit";
        updateSelection(screen);
    }

    /**
     * Dispatches toolbar actions by name; any name not listed throws, so toolbar action names must
     * stay in step with this switch.
     */
    private void action(BeeDesignerScreen screen, String name) {
        Minecraft minecraft = Minecraft.getInstance();
        switch (name) {
            case "new" -> screen.changeDocument(() -> minecraft.setScreen(new NewBeeScreen(screen)));
            case "refresh" -> request();
            case "local_drafts" -> screen.changeDocument(() ->
                minecraft.setScreen(new DesignerDraftsScreen(screen)));
            case "import_project" -> screen.changeDocument(() ->
                minecraft.setScreen(new DesignerImportScreen(screen)));
            case "browse_instances" -> minecraft.setScreen(new DesignerInstanceScreen(screen));
            case "history" -> minecraft.setScreen(new DesignerHistoryScreen(screen));
            case "recycle_bin" -> screen.changeDocument(() ->
                minecraft.setScreen(new DesignerRecycleScreen(screen)));
            case "tutorial_start" -> DesignerTutorialScreen.start(screen);
            // Marks the tutorial seen and saves preferences; only a save result other than the
            // success key is surfaced as status. The rebuild drops the tutorial entries.
            case "tutorial_dismiss" -> { DesignerPreferences.set("tutorial_seen", true);
                DesignerPreferences.save(result -> { if (!result.equals("designer.status.preferences_saved"))
                    screen.status = result; }); screen.rebuild(); }
            case "export_selection_action" -> minecraft.setScreen(
                new DesignerCollectionScreen(screen, List.copyOf(selection.ids()), screen.editingDocument()));
            case "apply_selection_action" -> minecraft.setScreen(
                new DesignerCollectionScreen(screen, List.copyOf(selection.ids()), screen.editingDocument(), false, true));
            // Quick selections start an asynchronous bulk selection for the current query; tick()
            // applies its result when complete.
            case "select_all", "select_pack_bees", "select_editor_bees", "select_editor_new",
                    "select_editor_modified", "select_pending_bees" -> { cancelQuickSelection();
                quickSelection = new DesignerCatalogQuickSelection(name, query);
                screen.status = "designer.catalog_selection_loading"; updateSelection(screen); }
            case "select_visible" -> { cancelQuickSelection(); selectVisible(screen); }
            case "clear_selection" -> { cancelQuickSelection(); selection.clear();
                updateSelection(screen); }
            // Toggling the mode always clears the selection and rebuilds, since tiles differ
            // between the modes.
            case "select_bees" -> { cancelQuickSelection(); selecting = !selecting; pressed = false;
                boxing = false; selection.clear(); screen.rebuild(); }
            default -> throw new IllegalArgumentException("Unknown catalog action");
        }
    }

    /**
     * Worked example: 100 matches in 4 columns give 25 grid rows; with 6 rows per view that is (25
     * + 5) / 6 = 5 pages, and the current page comes from how far the scroll row is past the first
     * catalog row.
     */
    void renderFooter(BeeDesignerScreen screen, GuiGraphics graphics) {
        if (total < 0) return;
        int currentPage = Math.max(0, screen.page - firstCatalogRow) / rowsPerView;
        int totalPages = Math.max(1, ((total + columns - 1) / columns + rowsPerView - 1) / rowsPerView);
        graphics.drawString(DesignerFonts.body(), (currentPage + 1) + "/" + totalPages + "  ·  " + total,
                screen.left + 52, screen.footerY() + 6, DesignerFormScreen.MUTED, false);
    }

    /**
     * Resets search and metadata state: the pending request is cancelled and metadata caches are
     * emptied so visible rows are fetched again. refreshResults and resetPosition make the next
     * frame() rerun the search and scroll back to the top.
     */
    void request() {
        cancelQuickSelection();
        BeeDesignerClient.cancelRequest(request);
        request = -1L; searchAt = 0L; selection.resetOrder(); pressed = false; boxing = false;
        problem = ""; origins.clear(); unavailable.clear(); requestedIds = List.of(); refreshResults = true;
        resetPosition = true; DesignerDraftIndex.ensureLoaded();
    }

    /**
     * Called each frame. It advances the catalog source and rebuilds matches and pages only when
     * something changed.
     */
    void frame(BeeDesignerScreen screen) {
        DesignerBeeCatalog.Source newSource = DesignerBeeCatalog.source();
        boolean sourceChanged = source != newSource; if (sourceChanged) { BeeDesignerClient.cancelRequest(request);
            request = -1L; requestedIds = List.of(); origins.clear(); unavailable.clear(); problem = ""; } source = newSource;
        // The non-short-circuit | makes advance() run even when the source changed.
        boolean loaded = sourceChanged | source.advance();
        // Nothing to redo: no dirty flag, no load progress and the same source size as last
        // indexed.
        if (!refreshResults && !metadataRefresh && !loaded && indexedSize == source.size()) return;
        boolean resultsChanged = refreshResults || loaded; refreshResults = false; metadataRefresh = false; indexedSize = source.size();
        List<String> nextMatches = source.search(query).stream().filter(id -> !unavailable.contains(id)).toList();
        // The result set counts as changed if the ids differ, even when no flag forced the
        // refresh; serverPages is the match count rounded up to pages of 32.
        resultsChanged |= !matches.equals(nextMatches); matches = nextMatches; total = matches.size(); serverPages = Math.max(1, (total + 31) / 32);
        pages.clear(); for (int start = 0; start < total; start += 32) { JsonArray ids = new JsonArray();
            for (int index = start; index < Math.min(total, start + 32); index++) ids.add(matches.get(index));
            JsonObject page = new JsonObject(); page.add("ids", ids); pages.put(start / 32, page); }
        // A changed result set invalidates selection ordering and any running gesture, since
        // catalog indices now point at different bees.
        if (resultsChanged) { selection.resetOrder(); selection.resolve(this::idAt); pressed = false; boxing = false; }
        resetPosition |= resultsChanged; screen.refreshScrollingRows();
    }

    /**
     * True until a source exists and is ready, and while a refresh is still queued for frame().
     */
    boolean searching() { return source == null || !source.ready() || refreshResults; }

    /**
     * Requests origin metadata for the visible rows plus two rows below, at most 32 ids per
     * request. With 3 columns, scroll row 4 past the first catalog row and 6 rows per view, it
     * scans indices 12 up to 36.
     */
    private void requestVisible(BeeDesignerScreen screen) {
        int first = Math.max(0, screen.page - firstCatalogRow) * columns;
        int after = Math.min(total, first + (rowsPerView + 2) * columns);
        List<String> missing = new ArrayList<>();
        for (int index = first; index < after && missing.size() < 32; index++) {
            String id = matches.get(index);
            if (!origins.containsKey(id)) missing.add(id);
        }
        if (missing.isEmpty()) return;
        JsonObject payload = new JsonObject(); JsonArray entries = new JsonArray();
        missing.forEach(entries::add); payload.add("entries", entries);
        JsonArray preferred = new JsonArray();
        // Ids with pending local drafts are also listed separately as preferred.
        missing.stream().filter(DesignerDraftIndex::pending).forEach(preferred::add);
        // Kept so receive() can tell which ids the server left out.
        payload.add("preferred", preferred); requestedIds = List.copyOf(missing);
        try { request = BeeDesignerClient.request("catalog", payload); requestAt = System.currentTimeMillis();
            // A negative request id means no request was queued, reported as a session problem.
            if (request < 0L) problem = "designer.error.designer_session"; }
        catch (IllegalStateException exception) { request = -1L;
            problem = exception.getMessage() == null ? "designer.error.queue" : exception.getMessage(); }
    }

    /**
     * Per-tick driver: quick selection progress, delayed search, request timeout, footer arrows,
     * box auto-scroll and metadata fetching, in that order.
     */
    void tick(BeeDesignerScreen screen) {
        // A quick selection problem ends it with that status; on completion its ids replace the
        // selection, or the limit status is shown when they do not fit.
        if (quickSelection != null) { quickSelection.tick(); if (!quickSelection.problem().isBlank()) {
                screen.status = quickSelection.problem(); cancelQuickSelection(); }
            else if (quickSelection.complete()) { if (selection.replace(quickSelection.selected())) screen.status = "";
                else screen.status = "designer.catalog_selection_limit"; cancelQuickSelection(); updateSelection(screen); } }
        if (quickSelection == null && !selection.waiting() && screen.status.equals("designer.catalog_selection_loading"))
            screen.status = "";
        if (searchAt != 0L && System.currentTimeMillis() >= searchAt) { searchAt = 0L; request(); }
        // A request older than 15 seconds is failed through the same path as a server failure.
        if (request >= 0L && System.currentTimeMillis() - requestAt >= 15_000L)
            failed(request, "designer.error.bee_catalog_timeout");
        // While a problem is set, it stays the status and the remaining steps, including new
        // metadata requests, are skipped.
        if (!problem.isEmpty()) { screen.status = problem; return; }
        if (previous != null) { previous.active = screen.page > 0;
            // Next is active while the view's last row is above the last grid row.
            next.active = screen.page + rowsPerView < firstCatalogRow + (total + columns - 1) / columns; }
        // While boxing, a pointer within 18 pixels of the top or bottom edge scrolls one row per
        // tick and the box is recomputed.
        if (boxing) { if (pointerY < screen.contentTop + 18) screen.scrollRows(-1);
            else if (pointerY > screen.editorBottom() - 18) screen.scrollRows(1); updateBox(screen); }
        // Only one metadata request runs at a time, and none while a quick selection is active.
        if (request < 0L && total >= 0 && quickSelection == null) requestVisible(screen);
    }

    /**
     * Returns true only for the response to this page's own metadata request.
     */
    boolean receive(long responseId, JsonObject payload) {
        // Responses consumed by the quick selection report false here.
        if (quickSelection != null && quickSelection.receive(responseId, payload)) return false;
        if (responseId != request || !payload.has("metadata")) return false;
        request = -1L; problem = ""; long generation = payload.get("generation").getAsLong();
        // A new server generation invalidates every cached origin and unavailable mark.
        if (generation != catalogGeneration) { catalogGeneration = generation; origins.clear(); unavailable.clear(); }
        JsonObject entries = payload.getAsJsonObject("origins");
        // Each requested id ends up either with origin data or marked unavailable; the metadata
        // refresh makes frame() drop unavailable ids from the matches.
        for (String id : requestedIds)
            if (entries.has(id)) origins.put(id, entries.getAsJsonObject(id)); else unavailable.add(id);
        requestedIds = List.of(); metadataRefresh = true; return true;
    }

    /**
     * Failures go to the quick selection first; otherwise only the failure of the current request
     * is taken, and it becomes the page's problem.
     */
    boolean failed(long responseId, String message) { if (quickSelection != null
            && quickSelection.failed(responseId, message)) return true;
        if (responseId != request) return false; request = -1L; problem = message; return true; }

    /**
     * Maps a catalog index to its bee id, or null when the index is out of range or its page is
     * not built.
     */
    private String idAt(int index) {
        if (index < 0 || index >= total) return null; JsonObject page = pages.get(index / 32);
        return page == null || index % 32 >= page.getAsJsonArray("ids").size() ? null
            : page.getAsJsonArray("ids").get(index % 32).getAsString();
    }

    /**
     * Shift extends a range and a plain click toggles one bee. A range that cannot be resolved to
     * ids yet shows loading, or the limit status if nothing is waiting.
     */
    private void choose(BeeDesignerScreen screen, int index, String id, boolean range, boolean control) {
        cancelQuickSelection(); boolean ok = range ? selection.range(index, control) : selection.toggle(index, id);
        if (range && ok && !selection.resolve(this::idAt)) screen.status = selection.waiting()
            ? "designer.catalog_selection_loading" : "designer.catalog_selection_limit";
        if (!ok) screen.status = "designer.catalog_selection_limit"; updateSelection(screen);
    }

    /**
     * Syncs every catalog tile's selected flag and refreshes the two selection toolbar actions.
     */
    private void updateSelection(BeeDesignerScreen screen) { for (var child : screen.children())
            if (child instanceof DesignerBeeButton bee && bee.catalogIndex() >= 0)
                bee.selected(selecting && selection.contains(bee.beeId()));
        toolbar.update("export_selection_action", actionLabel("export_selection_action"), enabled(screen, "export_selection_action"));
        toolbar.update("apply_selection_action", actionLabel("apply_selection_action"), enabled(screen, "apply_selection_action")); }

    /**
     * Handles left presses inside the content area only. Outside selection mode, only a modified
     * click on a tile is taken, and it switches to selection mode. Other widgets under the pointer
     * keep the press.
     */
    boolean press(BeeDesignerScreen screen, double x, double y, int button) {
        if (button != 0 || total <= 0 || x < screen.left || x >= screen.left + screen.contentWidth
                || y < screen.contentTop || y >= screen.editorBottom()) return false;
        var target = screen.getChildAt(x, y).orElse(null); if (!(target instanceof DesignerBeeButton) && target != null) return false;
        DesignerBeeButton bee = target instanceof DesignerBeeButton value ? value : null;
        if (!selecting) { if (bee == null || !(Screen.hasControlDown() || Screen.hasShiftDown())) return false;
            selecting = true; choose(screen, bee.catalogIndex(), bee.beeId(), Screen.hasShiftDown(), Screen.hasControlDown());
            screen.rebuild(); return true; }
        pressed = true; boxing = false; pressedIndex = bee == null ? -1 : bee.catalogIndex();
        // The start is stored in content coordinates: y minus contentTop plus the scroll offset.
        startX = x; startY = y - screen.contentTop + screen.scrollOffset(); pointerX = x; pointerY = y;
        // With a modifier held, the box adds to the selection; focus is cleared so the press does
        // not reach a focused widget.
        additiveBox = Screen.hasControlDown() || Screen.hasShiftDown(); screen.setFocused(null); return true;
    }

    boolean gestureInProgress() { return pressed || quickSelection != null; }

    /**
     * Movement of 4 pixels or more, measured in content coordinates so scrolling counts, turns a
     * press into a box selection.
     */
    boolean drag(BeeDesignerScreen screen, double x, double y) {
        if (!pressed) return false; pointerX = x; pointerY = y;
        if (!boxing && Math.hypot(x - startX, y - screen.contentTop + screen.scrollOffset() - startY) >= 4) {
            boxing = true; selection.beginBox(additiveBox); }
        if (boxing) updateBox(screen); return true;
    }

    /**
     * Converts the box into grid rows relative to the first catalog row, then adds every tile
     * whose 34-pixel-high, cellWidth-4-wide rectangle overlaps the box. For example, with
     * rowHeight 42, a box from 50 to 120 covers rows 1 and 2.
     */
    private void updateBox(BeeDesignerScreen screen) {
        double contentY = pointerY - screen.contentTop + screen.scrollOffset();
        double top = Math.min(startY, contentY) - screen.rowOffset(firstCatalogRow);
        double bottom = Math.max(startY, contentY) - screen.rowOffset(firstCatalogRow);
        int rowHeight = 38 + DesignerPreferences.rowGap(); int cellWidth = screen.contentWidth / columns;
        List<Integer> indices = new ArrayList<>(); int firstRow = Math.max(0, (int) Math.floor(top / rowHeight));
        int lastRow = Math.min((total - 1) / columns, (int) Math.floor(bottom / rowHeight));
        // Rows stop being added once more than 4096 indices are collected.
        for (int row = firstRow; row <= lastRow && indices.size() <= 4096; row++) {
            // Skips a row whose tile ends above the box, where the box top falls in the gap below
            // the tile.
            if (row * rowHeight + 34 < top) continue;
            for (int column = 0; column < columns && row * columns + column < total; column++) { int left = screen.left + column * cellWidth;
                if (left < Math.max(startX, pointerX) && left + cellWidth - 4 > Math.min(startX, pointerX))
                    indices.add(row * columns + column); } }
        if (!selection.box(indices, this::idAt)) screen.status = "designer.catalog_selection_limit"; updateSelection(screen);
    }

    /**
     * A box ends and commits. A plain press on a tile that still has an id selects it, and a press
     * on empty space clears the selection unless a modifier was held.
     */
    boolean release(BeeDesignerScreen screen, double x, double y, int button) {
        if (!pressed || button != 0) return false; pressed = false;
        if (boxing) { updateBox(screen); selection.endBox(); boxing = false; }
        else if (pressedIndex >= 0 && idAt(pressedIndex) != null)
            choose(screen, pressedIndex, idAt(pressedIndex), Screen.hasShiftDown(), Screen.hasControlDown());
        else if (!additiveBox) selection.clear(); updateSelection(screen); return true;
    }

    /**
     * Key 256 first cancels a quick selection, then a running press, then leaves selection mode.
     * Control with key 65 enters selection mode if needed and selects the visible tiles.
     */
    boolean key(BeeDesignerScreen screen, int key) {
        if (key == 256 && quickSelection != null) {
            cancelQuickSelection(); screen.status = ""; updateSelection(screen); return true; }
        if (key == 256 && (pressed || selecting)) {
            if (pressed) { selection.cancelBox(); pressed = false; boxing = false; updateSelection(screen); }
            else { selecting = false; selection.clear(); screen.rebuild(); } return true; }
        if (Screen.hasControlDown() && key == 65) { if (!selecting) { selecting = true; screen.rebuild(); }
            selectVisible(screen); return true; } return false;
    }

    /**
     * Restores a selection handed back from export, entering selection mode with no gesture state.
     */
    void rememberExportSelection(List<String> ids) { cancelQuickSelection(); pressed = false;
        boxing = false; additiveBox = false; pressedIndex = -1; selection.replace(ids); selecting = true; }

    void cancelQuickSelection() { if (quickSelection != null) { quickSelection.cancel(); quickSelection = null; } }
    /**
     * Draws the box only while boxing. The start is converted from content coordinates back to
     * screen space, the horizontal content offset is added, and drawing is clipped to the content
     * area with a translucent fill of the accent color.
     */
    void renderSelection(BeeDesignerScreen screen, GuiGraphics graphics) {
        if (!boxing) return; int hOffset = (int) Math.round(screen.contentOffsetX());
        int x1 = (int) Math.min(startX, pointerX) + hOffset; int y1 = (int) Math.min(startY + screen.contentTop - screen.scrollOffset(), pointerY);
        int width = Math.max(1, (int) Math.abs(startX - pointerX));
        int height = Math.max(1, (int) Math.abs(startY + screen.contentTop - screen.scrollOffset() - pointerY));
        DesignerTheme.scissor(graphics, screen.left, screen.contentTop, screen.left + screen.contentWidth, screen.editorBottom());
        int color = DesignerTheme.colors().accent(); graphics.fill(x1, y1, x1 + width, y1 + height, 0x26000000 | color & 0xFFFFFF);
        graphics.renderOutline(x1, y1, width, height, color); graphics.disableScissor();
    }

    /**
     * True for the timeout, rate, queue and loading status keys.
     */
    boolean resolvedStatus(String status) { return status.equals("designer.error.bee_catalog_timeout")
        || status.equals("designer.error.rate") || status.equals("designer.error.queue")
        || status.equals("designer.status.loading"); }

    /**
     * Scrolls to the top once after a results change, but only after a search has produced a
     * total.
     */
    void positioned(BeeDesignerScreen screen) {
        if (resetPosition && total >= 0) {
            screen.scrollToFraction(0D);
            resetPosition = false; } }

}
