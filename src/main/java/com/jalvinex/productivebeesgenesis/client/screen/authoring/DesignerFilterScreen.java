/*
 * Client screen for editing a bee-type filter: a mode (DISABLED, BLACKLIST or WHITELIST) plus an
 * ordered list of ids, held as a local draft and synced with the server through request and result
 * payloads. init rebuilds three tabs over the same draft: the list itself, an available tab for
 * marking ids to add, and a preview of ids that are eligible and allowed by the draft. Each tab is
 * narrowed by the show dropdown and a debounced search. Every edit calls remember() first so undo
 * can restore an earlier JSON snapshot. A save carries the baseline from the last load, and a
 * conflict reply offers a three-way merge or a reload. Only one request runs at a time: pending
 * disables input until receive() delivers the matching reply or tick() times it out after eight
 * seconds.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload;
import com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DesignerFilterScreen extends DesignerFormScreen {
    private final Screen parent;
    /**
     * Working draft in filter order; drag-and-drop and sort change this order, and the order is
     * part of the snapshot.
     */
    private final List<String> types = new ArrayList<>();
    /**
     * Ids marked in the list tab, used by remove-selected, Delete and copy-selected.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Ids marked in the available tab; the footer button appends them to types in sorted order.
     */
    private final Set<String> adding = new HashSet<>();
    /**
     * Ids visible after the tab, show and search filters, recomputed on each init; shift-range
     * selection, select-all and invert work only on these.
     */
    private List<String> matches = List.of();
    /**
     * baseline is the server token read with the last snapshot; it is sent with saves, and while
     * it is empty saving stays disabled. saved is the JSON of the last loaded state and is
     * compared with snapshot() to detect unsaved edits.
     */
    private String mode = "DISABLED", baseline = "", saved = "", query = "";
    private String entered = "";
    /**
     * Last clicked id, the start point for a shift-click range; cleared when the tab changes.
     */
    private String anchor = "";
    /**
     * Tab flags; when both are false the list tab is active.
     */
    private boolean catalog, preview;
    private String shown = "filter_show_all";
    private final DesignerFilterCatalog candidates = new DesignerFilterCatalog();
    /**
     * JSON snapshot strings, oldest first, capped at 24 by remember().
     */
    private final ArrayDeque<String> undo = new ArrayDeque<>();
    /**
     * init can run more than once for the same screen, so this flag keeps the initial load request
     * to the first run.
     */
    private boolean initialized, closeAfterSave, saving;
    /**
     * Id of the request in flight; replies with any other id are ignored, and while it is set
     * widgets and keys are disabled.
     */
    private UUID pending;
    /**
     * deadline is the request timeout in epoch milliseconds; searchAt is when the debounced search
     * rebuild fires, with 0 meaning none is pending.
     */
    private long deadline, searchAt;
    /**
     * Drag state: dragCandidate is set on press, dragging once the pointer has moved four pixels,
     * and dropTarget is the bee currently under the pointer.
     */
    private String dragging, dropTarget, dragCandidate;
    private double pressedX, pressedY;
    /**
     * Server snapshot from a conflict reply; while it is non-empty saving is blocked and the merge
     * and use-server buttons are shown.
     */
    private String conflictSnapshot = "";

    public DesignerFilterScreen(Screen parent) {
        super(Component.translatable("productivebeesgenesis.config.myriad_creations_filter_title"));
        this.parent = parent;
        // editorParent links this screen into the chain that receive() walks.
        editorParent = parent;
        candidates.reset();
    }

    /**
     * Walks from the open screen up through at most 16 editorParent links and hands the payload to
     * the first filter screen it finds. This still works while a confirmation dialog opened by
     * this screen is on top. If no filter screen is found the payload is dropped.
     */
    public static void receive(FilterConfigResultPayload payload) {
        Screen screen = Minecraft.getInstance().screen;
        for (int i = 0; i < 16 && screen instanceof DesignerFormScreen form; i++, screen = form.editorParent)
            if (form instanceof DesignerFilterScreen target) {
                target.response(payload);
                return;
            }
    }

    @Override
    protected void init() {
        begin();
        if (!initialized) {
            initialized = true;
            request(false);
        }
        // Tab switches are refused while a request is pending.
        tabs(left, contentTop, contentWidth,
                preview ? "filter_preview" : catalog ? "filter_available" : "filter_list",
                new String[] { "filter_list", "filter_available", "filter_preview" }, ignored -> pending == null,
                id -> {
                    catalog = id.equals("filter_available");
                    preview = id.equals("filter_preview");
                    // Paging and the shift anchor refer to the previous tab's matches, so both are
                    // reset.
                    page = 0;
                    anchor = "";
                    rebuild();
                });
        contentTop += 26;
        // Keystrokes only record the query and schedule a rebuild 200 ms later; tick() performs
        // it, so fast typing rebuilds once.
        searchField(contentTop, Math.max(40, contentWidth - 32), query, value -> {
            query = value;
            searchAt = System.currentTimeMillis() + 200L;
        });
        menu(left + contentWidth - 26, contentTop, 26, "filter_tools", new String[] {
                        "filter_invert", "filter_copy", "filter_copy_selected", "filter_paste", "filter_sort",
                        "filter_remove_missing", "filter_reset", "refresh"
                },
                ignored -> pending == null, this::action);
        contentTop += 28;
        // Compact layout puts the mode and show dropdowns, select and undo on one row instead of
        // two.
        boolean compact = contentWidth < 560 || frameHeight < 320;
        if (!compact) rows.add(new Row("filter_mode", (x, y, width) -> selection(x, y, width, "filter." + mode,
                new String[] { "filter.DISABLED", "filter.BLACKLIST", "filter.WHITELIST" }, value -> {
                    remember();
                    // Strips the 7-character "filter." prefix, so "filter.WHITELIST" becomes
                    // "WHITELIST".
                    mode = value.substring(7);
                }), 20, true));
        else rows.add(new Row("", (x, y, width) -> {
            // With width 400: modeWidth = min(126, 159) = 126, shownWidth = min(124, 192) = 124,
            // and the buttons end at 262 + 46 + 24 = 332, which fits.
            int modeWidth = Math.min(126, (width - 82) / 2);
            dropdown(x, y, modeWidth, "filter." + mode,
                    new String[] { "filter.DISABLED", "filter.BLACKLIST", "filter.WHITELIST" }, value -> {
                        remember();
                        mode = value.substring(7);
                    });
            int shownWidth = Math.min(124, width - modeWidth - 82);
            dropdown(x + modeWidth + 6, y, shownWidth, shown,
                    new String[] { "filter_show_all", "filter_show_eligible", "filter_show_inactive" },
                    value -> shown = value);
            int actionX = x + modeWidth + shownWidth + 12;
            Button all = button(actionX, y, 42, tr("filter_select_short"), () -> action("filter_select_all"));
            all.active = !preview && !matches.isEmpty();
            // The tooltip shows how many ids are visible and how many are marked in the current
            // tab's set.
            all.setTooltip(Tooltip.create(tr("filter_select_all").copy().append("\n")
                    .append(Component.translatable("designer.filter_visible", matches.size(),
                            (catalog ? adding : selected).size()))));
            button(actionX + 46, y, 24, Component.literal("↶"), this::undo).active = !undo.isEmpty();
        }, 20, true));
        note("", summary());
        if (!conflictSnapshot.isEmpty()) {
            note("", tr("filter_conflict"));
            rows.add(new Row("", (x, y, width) -> {
                int half = (width - 6) / 2;
                primaryButton(x, y, half, tr("filter_merge"), this::mergeConflict);
                button(x + half + 6, y, half, tr("filter_use_server"), () -> confirmReload(conflictSnapshot));
            }, 20, true));
        }
        DesignerSearch.Query parsed = DesignerSearch.compile(query);
        // Copy of the list for membership checks in the available tab, which offers only ids not
        // already listed.
        Set<String> existing = Set.copyOf(types);
        List<String> listed;
        if (catalog || preview) {
            // The sorted universe is every known bee plus every id the catalog reported. The
            // preview keeps those that are eligible and allowed by the unsaved mode and list.
            TreeSet<String> universe = new TreeSet<>(BeeDesignerEggs.bees());
            universe.addAll(candidates.entries.keySet());
            listed = universe.stream()
                    .filter(id -> preview ? candidates.eligible(id) && allowed(id) : !existing.contains(id))
                    .toList();
        } else listed = List.copyOf(types);
        // With show_all everything passes. Otherwise eligible ids pass the eligible filter and
        // ineligible ids pass the inactive filter. The search gets the part of the id before ':'
        // and, only when the query needs names, the id joined with its display name.
        matches = listed.stream().filter(id -> shown.equals("filter_show_all")
                || shown.equals("filter_show_eligible") == candidates.eligible(id)).filter(id ->
                parsed.matches(id.split(":", 2)[0], parsed.needsName() ? DesignerSearch.indexed(id + " " + BeeDesignerClient.beeName(id).getString()) : id, List.of())).toList();
        if (!compact) rows.add(new Row("", (x, y, width) -> {
            // With width 600: sortWidth = 130, rest = 458, the select button is 140 wide and undo
            // is min(70, 318) = 70.
            int sortWidth = Math.min(130, Math.max(100, width / 3));
            dropdown(x, y, sortWidth, shown,
                    new String[] { "filter_show_all", "filter_show_eligible", "filter_show_inactive" },
                    value -> shown = value);
            int rest = width - sortWidth - 12;
            int all = Math.min(140, Math.max(80, rest / 2));
            Button allButton = button(x + sortWidth + 6, y, all, tr("filter_select_all"), () -> action("filter_select_all"));
            allButton.active = !preview && !matches.isEmpty();
            button(x + sortWidth + all + 12, y, Math.min(70, rest - all), tr("undo"), this::undo).active = !undo.isEmpty();
        }, 20, true));
        if (matches.isEmpty()) note("", tr(preview ? "filter_preview_empty" : catalog ? "empty_search" : "filter_empty"));
        // At 560 or more, rows flow in two columns of (width - 12) / 2; with contentWidth 700 each
        // is 344.
        int columns = contentWidth >= 560 ? (contentWidth - 12) / 2 : contentWidth;
        for (String id : matches) {
            // Registers the row location so renderContent can find this bee's bounds as a drop
            // slot.
            anchor("filter/" + id);
            rows.add(new Row("", (x, y, width) -> {
                Set<String> marks = catalog ? adding : selected;
                // Only the list tab reserves 28 px for the per-row remove button.
                int suffix = catalog || preview ? 0 : 28;
                addRenderableWidget(new DesignerBeeButton(x, y, width - suffix, id, () -> {
                    if (!preview) select(id);
                }).detail(Component.literal(id + " · ").append(tr("filter_state." + candidates.kind(id)))).selectionMode(!preview).selected(marks.contains(id))).active = pending == null;
                // Removes one id with an undo entry and also unmarks it.
                if (!catalog && !preview) button(x + width - 24, y + 7, 24, Component.literal("×"), () -> {
                    remember();
                    types.remove(id);
                    selected.remove(id);
                    rebuild();
                }).active = pending == null;
            }, 34, true).flow(columns));
        }
        // Help text follows the current mode; a catalog problem key is appended when present.
        group("filter_rule_help", true, () -> {
            note("", tr("filter_help." + mode));
            note("", tr("filter_order_help"));
            if (!candidates.problem.isEmpty()) note("", tr(candidates.problem));
        });
        if (!preview) group("filter_manual", true, () -> {
            text("id", entered, value -> entered = value);
            rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("add"), () -> addTokens(List.of(entered)))));
        });
        finishRows();
        // Three footer buttons share the width with two 6 px gaps.
        int width = (contentWidth - 12) / 3;
        // In the available tab this adds the marked ids and returns to the list; in the list and
        // preview tabs it sends a save.
        Button save = primaryButton(left, footerY(), width, catalog ? Component.translatable("designer.filter_add_selected_count", adding.size()) : tr("save"), () -> {
            if (catalog) {
                addTokens(adding.stream().sorted().toList());
                adding.clear();
                catalog = false;
                rebuild();
            } else {
                request(true);
                rebuild();
            }
        });
        // Saving needs a known baseline, no conflict, nothing pending, and either marked ids
        // (available tab) or unsaved edits.
        save.active = pending == null && !baseline.isEmpty() && (catalog ? !adding.isEmpty() : dirty()) && conflictSnapshot.isEmpty();
        // Outside the list tab this button returns to the list instead of removing anything.
        Button remove = button(left + width + 6, footerY(), width, catalog || preview ? tr("filter_list") : Component.translatable("designer.filter_remove_selected_count", selected.size()), () -> {
            if (catalog || preview) {
                catalog = false;
                preview = false;
                rebuild();
            } else {
                remember();
                types.removeIf(selected::contains);
                selected.clear();
                rebuild();
            }
        });
        remove.active = pending == null && (catalog || preview || !selected.isEmpty());
        button(left + (width + 6) * 2, footerY(), width, Component.translatable("gui.done"), this::onClose).active = pending == null;
        // Runs after all widgets exist, so every one, including Done and the tabs, is inactive
        // while waiting.
        if (pending != null) for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) widget.active = false;
    }

    /**
     * Until the catalog is complete this shows its problem or a loading message. Afterwards it
     * counts catalog entries that are eligible and allowed by the draft, the subset whose value is
     * "both", and the list length.
     */
    private Component summary() {
        if (!candidates.complete)
            return tr(candidates.problem.isEmpty() ? "filter_catalog_loading" : candidates.problem);
        int blank = 0;
        int both = 0;
        for (Map.Entry<String, String> entry : candidates.entries.entrySet())
            if (candidates.eligible(entry.getKey()) && allowed(entry.getKey())) {
                blank++;
                if (entry.getValue().equals("both")) both++;
            }
        MutableComponent text = Component.translatable("designer.filter_effect", blank, both, types.size());
        if (!candidates.enabled) text.append(" · ").append(tr("filter_global_disabled"));
        return text;
    }

    /**
     * DISABLED lets everything through, WHITELIST only listed ids, BLACKLIST only unlisted ids;
     * with BLACKLIST and a listed id, false == true gives false.
     */
    private boolean allowed(String id) {
        return mode.equals("DISABLED") || mode.equals("WHITELIST") == types.contains(id);
    }

    /**
     * Must be called before a change so undo returns to the state before it.
     */
    private void remember() {
        String value = snapshot().toString();
        // Skips a push identical to the newest entry, so repeated no-op edits do not fill the
        // stack.
        if (undo.isEmpty() || !undo.getLast().equals(value)) {
            // At 24 entries the oldest is dropped first.
            if (undo.size() >= 24) undo.removeFirst();
            undo.addLast(value);
        }
    }

    /**
     * Restores the mode and list only; marks in the list tab are pruned to surviving ids. There is
     * no redo, since the entry is removed.
     */
    private void undo() {
        if (undo.isEmpty()) return;
        JsonObject state = BeeDesignerProtocol.parse(undo.removeLast());
        mode = state.get("mode").getAsString();
        types.clear();
        state.getAsJsonArray("types").forEach(entry -> types.add(entry.getAsString()));
        // Marks on ids that the restored list no longer holds would otherwise feed remove and
        // copy-selected.
        selected.retainAll(types);
        status = "designer.filter_undone";
        rebuild();
    }

    /**
     * Three-way merge: server is the newer server state, loaded is the state this draft began
     * from, and types holds the local edits. The result starts from the server list, drops ids
     * removed locally, and appends ids added locally. Example: loaded [a,b], local [a,c], server
     * [a,b,d] gives [a,d] after dropping b, then [a,d,c].
     */
    private void mergeConflict() {
        JsonObject server = BeeDesignerProtocol.parse(conflictSnapshot);
        JsonObject loaded = BeeDesignerProtocol.parse(saved);
        List<String> loadedList = loaded.getAsJsonArray("types").asList().stream()
                .map(JsonElement::getAsString).toList();
        List<String> merged = new ArrayList<>(server.getAsJsonArray("types").asList().stream()
                .map(JsonElement::getAsString).toList());
        // Drops only ids that the draft removed since loading; ids the server added stay.
        merged.removeIf(id -> loadedList.contains(id) && !types.contains(id));
        types.forEach(id -> {
            if (!loadedList.contains(id) && !merged.contains(id)) merged.add(id);
        });
        // The merged list must stay within the same 512-entry limit as addTokens.
        if (merged.size() > 512) {
            status = "designer.filter_limit";
            return;
        }
        String myMode = mode;
        // The local mode wins only if it was changed from the loaded one; otherwise the server's
        // mode is kept.
        boolean changedMode = !myMode.equals(loaded.get("mode").getAsString());
        // This object exists only for the size check; the draft itself is rebuilt below.
        JsonObject result = server.deepCopy();
        JsonArray array = new JsonArray();
        merged.forEach(array::add);
        result.add("types", array);
        if (changedMode) result.addProperty("mode", myMode);
        try {
            BeeDesignerProtocol.checkSize(result.toString());
        } catch (IllegalArgumentException e) {
            status = "designer.filter_config_large";
            return;
        }
        // Adopts the server state as the new baseline and saved copy, which clears the conflict
        // and the undo stack.
        loadSnapshot(conflictSnapshot);
        // Pushes the server state so a single undo discards the merge.
        remember();
        // The merged draft now differs from the server state, so it shows as unsaved and can be
        // saved against the new baseline.
        if (changedMode) mode = myMode;
        types.clear();
        types.addAll(merged);
        status = "designer.filter_merged";
        rebuild();
    }

    /**
     * Works on adding in the available tab and on selected otherwise.
     */
    private void select(String id) {
        Set<String> target = catalog ? adding : selected;
        int first = matches.indexOf(anchor);
        int current = matches.indexOf(id);
        // A shift-click with both ids visible adds every id between them, inclusive, and never
        // unmarks; anchor at index 2 and a click at index 5 add indexes 2 to 5. A plain click
        // toggles one id.
        if (hasShiftDown() && first >= 0 && current >= 0)
            for (int i = Math.min(first, current); i <= Math.max(first, current); i++)
                target.add(matches.get(i));
        else if (!target.remove(id)) target.add(id);
        // The clicked id becomes the anchor for the next shift-click.
        anchor = id;
        rebuild();
    }

    /**
     * The marking commands apply to the current tab's set; the list edits push undo first.
     */
    private void action(String command) {
        Set<String> target = catalog ? adding : selected;
        switch (command) {
            case "filter_select_all" -> target.addAll(matches);
            // Invert toggles only visible ids; marks hidden by the search stay.
            case "filter_invert" -> {
                for (String id : matches)
                    if (!target.remove(id)) target.add(id);
            }
            // Plain string order, so namespaces group together.
            case "filter_sort" -> {
                remember();
                types.sort(String::compareTo);
            }
            // Also unmarks removed ids, as undo does.
            case "filter_remove_missing" -> {
                remember();
                types.removeIf(id -> candidates.kind(id).equals("missing"));
                selected.retainAll(types);
            }
            // Copies the marked ids sorted, as a JSON array string.
            case "filter_copy_selected" -> {
                JsonArray array = new JsonArray();
                target.stream().sorted().forEach(array::add);
                minecraft.keyboardHandler.setClipboard(array.toString());
            }
            // Copies the whole list in filter order as a JSON array.
            case "filter_copy" -> minecraft.keyboardHandler.setClipboard(snapshot().get("types").toString());
            // A clipboard starting with '[' is read as a JSON array; anything else is split on
            // commas and whitespace. Any parse or size failure leaves the list unchanged and sets
            // the invalid status.
            case "filter_paste" -> {
                try {
                    var clipboard = minecraft.keyboardHandler.getClipboard().strip();
                    BeeDesignerProtocol.checkSize(clipboard);
                    addTokens(clipboard.startsWith("[")
                            ? JsonParser.parseString(clipboard).getAsJsonArray().asList().stream()
                            .map(JsonElement::getAsString).toList()
                            : List.of(clipboard.split("[,\\s]+")));
                } catch (RuntimeException ignored) {
                    status = "designer.filter_invalid";
                }
            }
            // Opens a confirmation; reset only happens when confirmed. The screen is shown again
            // afterwards, and the early return skips a rebuild while another screen is open.
            case "filter_reset" -> {
                minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
                    if (confirmed) {
                        remember();
                        types.clear();
                        selected.clear();
                        mode = "DISABLED";
                    }
                    minecraft.setScreen(this);
                }, tr("filter_reset"), tr("filter_reset_help")));
                return;
            }
            // With unsaved edits a reload asks first, because the reply overwrites the draft.
            case "refresh" -> {
                if (dirty()) {
                    minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
                        if (confirmed) request(false);
                        minecraft.setScreen(this);
                    }, tr("refresh"), tr("filter_reload_help")));
                    return;
                }
                request(false);
            }
            // Only the listed menu ids reach this method; any other command throws.
            default -> throw new IllegalArgumentException(command);
        }
        rebuild();
    }

    /**
     * All-or-nothing: one invalid or over-256-character token aborts with no change. Duplicates of
     * listed ids or of earlier tokens are counted as ignored. Example: list [a], incoming [a,b,b]
     * gives [a,b] with 1 added and 2 ignored.
     */
    private void addTokens(List<String> incoming) {
        List<String> result = new ArrayList<>(types);
        int ignored = 0;
        for (String token : incoming) {
            String id = token.strip();
            if (!ModConfig.isValidBeeTypeEntry(id) || id.length() > 256) {
                status = "designer.filter_invalid";
                return;
            }
            if (result.contains(id)) {
                ignored++;
                continue;
            }
            result.add(id);
        }
        // The whole batch is refused if the list would exceed 512 ids.
        if (result.size() > 512) {
            status = "designer.filter_limit";
            return;
        }
        remember();
        types.clear();
        types.addAll(result);
        // The message reports added and ignored counts; the manual field is cleared only on
        // success.
        status = Component.translatable("designer.filter_added", incoming.size() - ignored, ignored).getString();
        entered = "";
        rebuild();
    }

    /**
     * Mode plus ids in list order; its string form is what dirty(), undo and saved compare.
     */
    private JsonObject snapshot() {
        JsonObject object = new JsonObject();
        object.addProperty("mode", mode);
        JsonArray array = new JsonArray();
        types.forEach(array::add);
        object.add("types", array);
        return object;
    }

    /**
     * False before the first load, when saved is still empty.
     */
    private boolean dirty() {
        return !saved.isEmpty() && !snapshot().toString().equals(saved);
    }

    /**
     * Sends a load (empty list and baseline) or a save of the draft. Saves are skipped when
     * nothing changed or a conflict is pending, and need a live connection.
     */
    private void request(boolean save) {
        // Only one request may run at a time.
        if (pending != null) return;
        if (save && (!conflictSnapshot.isEmpty() || !dirty())) return;
        if (minecraft == null || minecraft.getConnection() == null) {
            status = "designer.filter_unavailable";
            return;
        }
        // A fresh id ties the reply to this request, and the 8000 ms deadline is checked in
        // tick().
        pending = UUID.randomUUID();
        saving = save;
        deadline = System.currentTimeMillis() + 8000L;
        status = save ? "designer.filter_saving" : "designer.status.loading";
        try {
            if (save) {
                // The Ctrl+S and close paths reach this without checking the save button state;
                // the exception is caught below and reported as invalid.
                if (baseline.isEmpty()) throw new IllegalStateException("Filter baseline must be read before saving");
                JsonObject object = snapshot();
                object.addProperty("baseline", baseline);
                BeeDesignerProtocol.checkSize(object.toString());
            }
            // A save carries the baseline read with the last load; a conflict reply brings back
            // the server's current snapshot.
            PacketDistributor.sendToServer(
                    new FilterConfigSyncPayload(mode, save ? types : List.of(), pending, save ? baseline : "", save));
        } catch (RuntimeException e) {
            // Nothing was sent, so the screen is unlocked at once.
            pending = null;
            status = "designer.filter_invalid";
        }
    }

    /**
     * Catalog payloads are taken by candidates first; anything left must be the reply to the
     * current request.
     */
    private void response(FilterConfigResultPayload payload) {
        // A rebuild happens only while this screen is on top, not under a confirmation dialog.
        if (candidates.receive(payload)) {
            if (minecraft.screen == this) rebuild();
            return;
        }
        // Stale replies, for example after a timeout, are dropped.
        if (!payload.request().equals(pending)) return;
        pending = null;
        status = payload.message();
        if (payload.success()) {
            loadSnapshot(payload.snapshot());
            // Set only by the save-and-close choice in onClose; a successful save then returns to
            // the parent.
            if (closeAfterSave && saving) {
                minecraft.setScreen(parent);
                return;
            }
        } else if (payload.message().equals("designer.filter_conflict")) {
            // Keeps the server state for merge or reload; the draft is left as it is.
            conflictSnapshot = payload.snapshot();
        } else if (payload.message().equals("designer.filter_save_unknown")) baseline = "";
        closeAfterSave = false;
        rebuild();
    }

    /**
     * Replaces the draft, baseline and saved copy from server JSON and ends any conflict.
     */
    private void loadSnapshot(String json) {
        JsonObject object = BeeDesignerProtocol.parse(json);
        mode = object.get("mode").getAsString();
        types.clear();
        object.getAsJsonArray("types").forEach(entry -> types.add(entry.getAsString()));
        baseline = object.get("baseline").getAsString();
        // saved is rebuilt from snapshot() rather than taken from json, so a fresh load always
        // compares as unsaved-free.
        saved = snapshot().toString();
        conflictSnapshot = "";
        // Undo entries from before the load would restore states the server no longer matches.
        undo.clear();
        selected.retainAll(types);
        candidates.reset();
    }

    private void confirmReload(String json) {
        minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
            if (confirmed) {
                loadSnapshot(json);
                status = "designer.filter_loaded";
            }
            minecraft.setScreen(this);
        }, tr("filter_use_server"), tr("filter_reload_help")));
    }

    @Override
    public void tick() {
        super.tick();
        // The catalog only advances while connected; it returns true when the screen needs
        // redrawing.
        if (minecraft.getConnection() != null && candidates.tick()) rebuild();
        // Timeout: a load simply failed, while a save may or may not have applied, so its baseline
        // is cleared as in a save_unknown reply.
        if (pending != null && System.currentTimeMillis() >= deadline) {
            pending = null;
            status = saving ? "designer.filter_save_unknown" : "designer.filter_load_timeout";
            if (saving) baseline = "";
            closeAfterSave = false;
            rebuild();
        }
        // Fires the debounced search rebuild from the search field, back on the first page.
        if (searchAt != 0L && System.currentTimeMillis() >= searchAt) {
            searchAt = 0L;
            page = 0;
            rebuild();
        }
    }

    @Override
    protected Component idleStatus() {
        return tr(dirty() ? "filter_unsaved" : "filter_current");
    }

    @Override
    protected boolean keyContent(int key, int scan, int modifiers) {
        // All keys are consumed while waiting, which also blocks Escape.
        if (pending != null) return true;
        // Key 256 (Escape) cancels a drag without moving anything.
        if (dragging != null && key == 256) {
            dragging = null;
            dropTarget = null;
            return true;
        }
        // Ctrl (or the Ctrl modifier bit) + Z undoes the last edit
        if ((hasControlDown() || (modifiers & 2) != 0) && key == 90) {
            undo();
            return true;
        }
        // Ctrl+S (83) saves; request() itself checks the preconditions.
        if (hasControlDown() && key == 83) {
            request(true);
            rebuild();
            return true;
        }
        // Delete (261) removes the marked ids, but not while a text box has focus, so the key
        // still edits text.
        if (!(getFocused() instanceof EditBox) && key == 261 && !catalog && !preview) {
            remember();
            types.removeIf(selected::contains);
            selected.clear();
            rebuild();
            return true;
        }
        return super.keyContent(key, scan, modifiers);
    }

    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        // Drags are only possible in the list tab with the left button; the press remembers the
        // bee under the pointer and where the press happened.
        if (pending == null && !catalog && !preview && button == 0) {
            dragCandidate = children().stream().filter(DesignerBeeButton.class::isInstance)
                    .map(DesignerBeeButton.class::cast).filter(entry -> entry.isMouseOver(mouseX, mouseY))
                    .map(DesignerBeeButton::beeId).findFirst().orElse(null);
            pressedX = mouseX;
            pressedY = mouseY;
        }
        return super.clickContent(mouseX, mouseY, button);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double dx, double dy) {
        if (catalog || preview || pending != null || button != 0)
            return super.dragContent(mouseX, mouseY, button, dx, dy);
        // A drag starts only after moving 4 px from the press, so ordinary clicks still toggle
        // marks.
        if (dragging == null && dragCandidate != null && Math.hypot(mouseX - pressedX, mouseY - pressedY) >= 4D)
            dragging = dragCandidate;
        if (dragging != null) {
            // Each move picks the bee under the pointer as the drop target, or none.
            dropTarget = children().stream().filter(DesignerBeeButton.class::isInstance)
                    .map(DesignerBeeButton.class::cast).filter(entry -> entry.isMouseOver(mouseX, mouseY))
                    .map(DesignerBeeButton::beeId).findFirst().orElse(null);
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, dx, dy);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Cleared on any release so a later drag cannot start from an old press.
        dragCandidate = null;
        if (dragging != null && button == 0) {
            // The dragged id is removed first and then inserted at the target's new index, so it
            // always lands just before the target. Example: [a,b,c,d] with a dropped on c gives
            // [b,c,d], index 1, then [b,a,c,d].
            if (dropTarget != null && !dragging.equals(dropTarget)) {
                remember();
                types.remove(dragging);
                types.add(types.indexOf(dropTarget), dragging);
            }
            dragging = null;
            dropTarget = null;
            rebuild();
            return true;
        }
        return super.releaseContent(mouseX, mouseY, button);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        if (dragging != null) {
            graphics.renderTooltip(font, BeeDesignerClient.beeName(dragging), mouseX, mouseY);
            if (dropTarget != null) {
                // A 2 px accent line at the top of the target row marks the insertion point before
                // it.
                Rect2i slot = locationBounds("filter/" + dropTarget);
                if (slot != null)
                    graphics.fill(slot.getX(), slot.getY(), slot.getX() + slot.getWidth(),
                            slot.getY() + 2, ACCENT);
            }
        }
    }

    @Override
    public void onClose() {
        // Closing is refused while a request is pending.
        if (pending != null) return;
        // With unsaved edits the dialog offers save-and-close, discard, or stay. For save, the
        // screen returns first so the reply finds it, and closeAfterSave is set only if the
        // request actually started.
        if (dirty())
            minecraft.setScreen(new DesignerConfirmationScreen(tr("close_page_edits"), tr("filter_close_help"), () -> {
                minecraft.setScreen(this);
                request(true);
                closeAfterSave = pending != null;
                rebuild();
            }, () -> minecraft.setScreen(parent), () -> minecraft.setScreen(this)));
        else minecraft.setScreen(parent);
    }

    /**
     * Sends window-close requests through onClose so pending and unsaved-edit checks apply; false
     * is returned whatever onClose decides.
     */
    @Override
    protected boolean prepareWindowClose() {
        onClose();
        return false;
    }
}
