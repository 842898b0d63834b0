/*
 * Shows the bees stored in one revision, one page at a time, and lets the player load any of them
 * into the editor. It asks BeeDesignerClient for a page, and receive takes the reply and rebuilds
 * the screen so that init builds the rows from the stored entries. Each request id is kept so that
 * only the latest page or bee reply is acted on. A chosen bee's payload goes to the editor through
 * changeDocument and importDocument.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerRevisionScreen extends DesignerFormScreen {
    private final Screen parent;
    private final BeeDesignerScreen editor;
    private final String revision;
    private JsonObject entries;
    private int revisionPage;
    private long request;
    private long loadRequest;

    DesignerRevisionScreen(Screen parent, BeeDesignerScreen editor, String revision) {
        super(tr("revision_bees"));
        this.parent = parent;
        editorParent = parent;
        this.editor = editor;
        this.revision = revision;
    }

    @Override
    protected void init() {
        begin();
        note("", tr("history_load_help"));
        // The first init sends the page query. Rebuilds with data, or with a query still pending
        // (request not 0), do not send it again.
        if (entries == null && request == 0L) query();
        if (entries != null) {
            for (var value : entries.getAsJsonArray("entries")) {
                JsonObject entry = value.getAsJsonObject();
                String id = entry.get("id").getAsString();
                JsonObject names = entry.getAsJsonObject("names");
                // The label uses the player's language first, then en_us, then the raw id.
                String name = BeeDesignerDocument.text(names, minecraft.options.languageCode,
                        BeeDesignerDocument.text(names, "en_us", id));
                rows.add(new Row("", (x, y, w) -> button(
                        x, y, w, Component.literal(name + "  ·  " + id), () -> {
                            JsonObject payload = new JsonObject();
                            payload.addProperty("revision", revision);
                            payload.addProperty("id", id);
                            // The id is kept so that receive accepts only the reply to the most
                            // recent bee click.
                            loadRequest = BeeDesignerClient.request("revision_bee", payload);
                            status = "designer.status.loading";
                        })));
            }
        }
        finishRows();
        button(left, footerY(), 24, Component.literal("‹"), () -> {
            revisionPage--;
            query();
        }).active = revisionPage > 0;
        button(left + 30, footerY(), 24, Component.literal("›"), () -> {
            revisionPage++;
            query();
        }).active = entries != null && revisionPage + 1 < entries.get("pages").getAsInt();
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
    }

    private void query() {
        JsonObject payload = new JsonObject();
        payload.addProperty("revision", revision);
        payload.addProperty("page", revisionPage);
        request = BeeDesignerClient.request("revision", payload);
    }

    void receive(long requestId, String kind, JsonObject payload) {
        // A reply whose id is not the latest request is dropped, so an older page cannot overwrite
        // a newer one.
        if (kind.equals("revision") && requestId == request) {
            entries = payload;
            // The page number is taken from the reply, so the server's value replaces the local
            // count.
            revisionPage = payload.get("page").getAsInt();
            rebuild();
        } else if (kind.equals("revision_bee") && requestId == loadRequest) {
            editor.changeDocument(() -> editor.importDocument(payload));
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
