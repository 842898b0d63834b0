/*
 * Walks the user through a server-reviewed deletion of one bee id, or a world purge when the
 * purging flag is set. Each step sends a request through BeeDesignerClient and remembers its id,
 * and receive ignores replies carrying any other id. The review object returned by the server
 * carries the step number; confirm echoes it back with the step advanced and the typed phrase. The
 * busy flag disables the primary button while a request is outstanding.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Three-step deletion review; the final step requires typing the bee id. */
final class DesignerDeleteScreen extends DesignerFormScreen {
    private final BeeDesignerScreen parent;
    private final String id;
    private final DesignerFormScreen returnPage;
    private final boolean purging;
    private JsonObject review;
    /**
     * -1 means the prepare request has not been sent. Because init runs again on each rebuild,
     * this guard ensures it is sent once.
     */
    private long request = -1;
    private boolean busy;
    private String phrase = "";

    /**
     * For a plain delete, the bee designer acts as both the close target and the return page.
     */
    DesignerDeleteScreen(BeeDesignerScreen parent, String id) {
        this(parent, parent, id, false);
    }

    DesignerDeleteScreen(BeeDesignerScreen closePortal, DesignerFormScreen owner, String id, boolean purging) {
        super(tr(purging ? "recycle_purge_world" : "delete_bee"));
        parent = closePortal;
        this.id = id;
        returnPage = owner;
        this.purging = purging;
        editorParent = owner;
    }

    @Override protected void init() {
        begin();
        if (request < 0) {
            var payload = new JsonObject();
            payload.addProperty("id", id);
            payload.addProperty("purging", purging);
            request = BeeDesignerClient.request("delete_prepare", payload);
            busy = true;
        }

        rows.add(new DesignerFormScreen.Row("", (x, y, width) ->
                addRenderableWidget(new DesignerBeeButton(x, y, width, id, () -> {}))));
        // Shows step 0 until a review arrives, displayed as step + 1 of 3.
        int step = review == null ? 0 : review.get("step").getAsInt();
        note("", Component.translatable("designer.delete_step", step + 1, 3));
        String[] warnings = purging
                ? new String[] {"recycle_purge_impact", "recycle_purge_assets", "delete_final_help"}
                : new String[] {"delete_impact", "delete_world_assets", "delete_final_help"};
        // The warning index is clamped, so any step past 2 reuses the final warning.
        note("", tr(warnings[Math.min(step, warnings.length - 1)]));
        if (review != null) {
            note("", Component.translatable("designer.delete_recipe_count",
                    review.get("retired_recipes").getAsInt(), review.get("total_recipes").getAsInt()));
        }
        note("", tr("delete_application_help"));

        if (step == 2) {
            rows.add(new DesignerFormScreen.Row("delete_identity", (x, y, width) -> {
                EditBox input = new DesignerTheme.Input(font, x, y + 5, width, 20, tr("delete_identity"));
                input.setMaxLength(256);
                input.setValue(phrase);
                // Typed text is kept in phrase so that it survives rebuilds of the page.
                input.setResponder(value -> phrase = value);
                addRenderableWidget(input);
            }));
        }
        finishRows();

        button(left, footerY(), 90, Component.translatable("gui.cancel"), this::onClose);
        // The button is enabled only once a review exists and no request is pending. It reads
        // "next" on steps 0 and 1.
        primaryButton(left + contentWidth - 156, footerY(), 156,
                tr(step < 2 ? "delete_next" : "delete_stage"), this::confirm).active = review != null && !busy;
    }

    private void confirm() {
        if (review == null || busy) return;
        int step = review.get("step").getAsInt();
        // The phrase must match the id exactly, including case.
        if (step == 2 && !phrase.equals(id)) {
            status = "designer.error.delete_phrase";
            return;
        }
        // The payload is a copy, so the stored review keeps its step until the server replies.
        var payload = review.deepCopy();
        payload.addProperty("step", step + 1);
        payload.addProperty("phrase", phrase);
        request = BeeDesignerClient.request("delete_confirm", payload);
        busy = true;
        rebuild();
    }

    /**
     * A staged reply goes to the designer screen without a rebuild, and kinds other than the three
     * handled here only clear busy.
     */
    void receive(long id, String kind, JsonObject value) {
        if (id != request) return;
        busy = false;
        if (kind.equals("delete_review")) {
            review = value; rebuild();
        } else if (kind.equals("delete_staged")) {
            parent.stageDeletion(value);
        } else if (kind.equals("result")) {
            status = value.get("message").getAsString(); rebuild();
        }
    }

    /**
     * Cancel returns to the owner page rather than the designer screen.
     */
    @Override public void onClose() { minecraft.setScreen(returnPage); }
}
