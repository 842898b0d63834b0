/*
 * Lists the bee documents read from another game instance and lets the user filter them, pick a
 * subset, and pass the picked JSON to the batch import or collection export screen. The first init
 * asks DesignerProjectFiles.instanceCatalog for the catalog and handles the result in two
 * callbacks. The success callback stores the catalog and a parsed JSON object per bee id. Either
 * callback rebuilds only while this screen is showing, and both do nothing once onClose has set
 * closed. Every init recreates the rows from the current query, catalog and selection, and the
 * selection field keeps the picked ids across rebuilds.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerInstanceCatalog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class DesignerInstanceBeesScreen extends DesignerFormScreen {
    private final BeeDesignerScreen editor;
    private final DesignerFormScreen parent;
    private final Path instance;
    private final DesignerCatalogSelection selection = new DesignerCatalogSelection();
    private BeeDesignerInstanceCatalog.Catalog catalog;
    /**
     * Bee id to parsed document; stays empty until the catalog arrives and is then replaced as a
     * whole by an immutable copy.
     */
    private Map<String, JsonObject> documents = Map.of();
    private String query = "";
    /**
     * Because init runs again on every rebuild, this flag makes sure the catalog is requested only
     * once per screen instance.
     */
    private boolean started;
    private boolean closed;

    DesignerInstanceBeesScreen(BeeDesignerScreen editor, DesignerFormScreen parent, Path instance) {
        super(Component.literal(instance.getFileName().toString()));
        this.editor = editor; this.parent = parent; this.editorParent = parent; this.instance = instance;
    }

    @Override protected void init() {
        begin();
        // The query lives in a field so it survives rebuilds, and each edit rebuilds the rows to
        // apply the new filter.
        text("search", query, value -> { query = value; rebuild(); });
        if (!started) {
            started = true;
            DesignerProjectFiles.instanceCatalog(instance, result -> { if (!closed) { catalog = result;
                LinkedHashMap<String, JsonObject> values = new LinkedHashMap<>();
                // The iteration order of the Map.copyOf result below is unspecified, which is
                // harmless because visible() sorts the ids itself.
                result.documents().forEach((id, json) -> values.put(id, JsonParser.parseString(json).getAsJsonObject()));
                // When another screen is showing, no rebuild happens here; the next init reads the
                // stored fields when this screen is shown again.
                documents = Map.copyOf(values); if (minecraft.screen == this) rebuild(); } }, failure -> {
                if (!closed) { status = failure; if (minecraft.screen == this) rebuild(); } });
        }
        if (catalog == null) note("", tr("status.loading"));
        else {
            note("", tr(catalog.runtimeSnapshot() ? "instance_runtime_snapshot" : "instance_offline_snapshot"));
            if (!catalog.capturedAt().isBlank()) note("", Component.translatable("designer.instance_snapshot_time", catalog.capturedAt()));
            rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("quick_select"), () -> minecraft.setScreen(
                    new DesignerChoiceScreen(this, "quick_select", new String[] { "select_all", "clear_selection",
                            "select_pack_bees", "select_editor_bees", "select_registered_bees" }, this::quickSelect)))));
            note("", Component.translatable("designer.instance_bee_count", documents.size(), selection.size()));
            for (String id : visible()) {
                JsonObject json = documents.get(id);
                MutableComponent status = Component.literal(id).append(" · ").append(tr(catalog.registered().contains(id)
                        ? "instance_registered_bee" : "instance_offline_bee"));
                String origin = origin(id);
                rows.add(new Row("", (x, y, width) -> {
                    // The bee button is 28 px narrower than the row, leaving room for the 24 px
                    // preview button and a 4 px gap. A click toggles the id and rebuilds so the
                    // highlight and the selected count update.
                    addRenderableWidget(new DesignerBeeButton(x, y, width - 28, id,
                            DesignerCollectionScreen.localizedName(json), false, () -> { selection.toggle(-1, id); rebuild(); })
                            .detail(status).selected(selection.contains(id)).selectionMode(true));
                    button(x + width - 24, y, 24, Component.literal("…"), () -> minecraft.setScreen(
                            new DesignerJsonScreen(this, json, id, true))).setTooltip(Tooltip.create(tr("preview")));
                }, 38));
                // A "pack" origin has its own label key, and any other kind maps to "origin." plus
                // the kind, for example "origin.editor" or "origin.unknown".
                note("", tr(origin.equals("pack") ? "instance_pack_resource" : "origin." + origin));
            }
            if (!catalog.problems().isEmpty()) group("instance_read_problems", true, () -> { for (String problem : catalog.problems()) note("error", statusMessage(problem)); });
        }
        finishRows();
        // Two 4 px gaps are shared among three buttons; for example, a contentWidth of 308 gives
        // 100 px buttons at left, left + 104 and left + 208.
        int third = (contentWidth - 8) / 3;
        primaryButton(left, footerY(), third, tr("batch_import"), () -> minecraft.setScreen(
                new DesignerBatchImportScreen(editor, this, selectedDocuments()))).active = selection.size() > 0;
        button(left + third + 4, footerY(), third, tr("collection_export"), () -> minecraft.setScreen(
                new DesignerCollectionScreen(this, selectedDocuments(), instance.getFileName().toString()))).active = selection.size() > 0;
        button(left + (third + 4) * 2, footerY(), third, tr("back"), this::onClose);
    }

    private List<String> visible() {
        DesignerSearch.Query search = DesignerSearch.compile(query);
        // The id is split at its first colon, so "modid:bee" is matched on "modid". The id plus
        // the localized name is indexed only when the query needs a name, and the plain id is used
        // otherwise.
        return documents.keySet().stream().sorted().filter(id -> search.matches(id.split(":", 2)[0],
                search.needsName() ? DesignerSearch.indexed(id + " " + DesignerCollectionScreen.localizedName(documents.get(id)).getString()) : id, List.of())).toList();
    }

    private String origin(String id) {
        JsonObject document = documents.get(id);
        // Reads "kind" from the "_editor_origin" object and passes "unknown" as the fallback; a
        // document without that object is also "unknown".
        return document.has("_editor_origin") ? BeeDesignerDocument.text(document.getAsJsonObject("_editor_origin"), "kind", "unknown") : "unknown";
    }

    private void quickSelect(String id) {
        if (id.equals("clear_selection")) { selection.clear(); return; }
        List<String> values = visible().stream().filter(bee -> switch (id) {
            case "select_all" -> true;
            case "select_pack_bees" -> origin(bee).equals("pack");
            // Because && binds tighter than ||, a bee qualifies either through an origin kind of
            // "editor" or through "_editor_origin" having "edited" set to true.
            case "select_editor_bees" -> origin(bee).equals("editor") || documents.get(bee).has("_editor_origin") && documents.get(bee).getAsJsonObject("_editor_origin").has("edited")
                    && documents.get(bee).getAsJsonObject("_editor_origin").get("edited").getAsBoolean();
            case "select_registered_bees" -> catalog.registered().contains(bee);
            default -> false;
        }).toList();
        // Quick selection works on visible() only, so an active search narrows which ids are
        // taken. When replace reports false, the status shows the selection limit message.
        if (!selection.replace(values)) status = "designer.catalog_selection_limit";
    }

    private Map<String, String> selectedDocuments() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Each selected document is serialized back to a JSON string under its id, and the result
        // is an immutable map.
        selection.ids().forEach(id -> result.put(id, documents.get(id).toString()));
        return Map.copyOf(result);
    }
    /**
     * Setting closed before switching screens makes any catalog callback that arrives later do
     * nothing. Back returns to the parent screen, not to the editor.
     */
    @Override public void onClose() { closed = true; minecraft.setScreen(parent); }
}
