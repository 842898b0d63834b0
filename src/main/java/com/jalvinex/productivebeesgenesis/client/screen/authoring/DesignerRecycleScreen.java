/*
 * Builds a recycle-bin form with three sections: drafts the draft index marks as being deleted,
 * bees in the world's trash fetched page by page through a "catalog" request, and locally archived
 * drafts loaded from project files. init lays out every row from the current fields, and
 * asynchronous callbacks store their results and call rebuild only while this screen is still
 * shown. The busy flag disables the action buttons while a restore, discard or delete is running;
 * each success callback or failed clears it. World replies arrive through receive with a sequence
 * number, and only the reply to the latest request is kept.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDrafts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.network.chat.Component;

final class DesignerRecycleScreen extends DesignerFormScreen {
    /**
     * Formats epoch-millisecond timestamps, such as deletion and modification times, in the
     * system's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final BeeDesignerScreen parent;
    private List<BeeDesignerDrafts.Archived> drafts;
    private JsonObject world;
    /**
     * Sequence of the latest world catalog request; -1 means none has been sent yet, so the first
     * init sends one.
     */
    private long request = -1L;
    private int worldPage;
    /**
     * Ensures the archived-draft list is loaded only on the first init, because init runs again
     * whenever the screen is re-initialised.
     */
    private boolean localRequested;
    private boolean busy;

    DesignerRecycleScreen(BeeDesignerScreen parent) {
        super(tr("recycle_bin"));
        this.parent = parent;
        editorParent = parent;
    }

    @Override
    protected void init() {
        begin();
        if (!localRequested) {
            localRequested = true;
            refreshLocal();
        }
        if (request < 0L) {
            requestWorld();
        }
        note("", tr("recycle_help"));
        rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("file_locations"),
                () -> minecraft.setScreen(new DesignerFileLocationsScreen(this)))));

        section("recycle_pending");
        // In pending entries the bee button does nothing when pressed, and restore is enabled only
        // when the draft index reports the id as restorable.
        for (String id : DesignerDraftIndex.deletingIds()) {
            anchor("pending/" + id);
            rows.add(new Row("", (x, y, width) -> addRenderableWidget(
                new DesignerBeeButton(x, y, width, id, DesignerDraftIndex.name(id), true, () -> {}))
            ));
            rows.add(new Row("", (x, y, width) -> {
                // Two buttons share the row with a 6 px gap: at width 200 each is 97 wide, and the
                // second starts at x + 103.
                int half = (width - 6) / 2;
                button(x, y, half, tr("restore_bee"), () -> restorePending(id)).active =
                    !busy && DesignerDraftIndex.restorable(id);
                button(x + half + 6, y, half, tr("recycle_discard_pending"),
                    () -> discardPending(id)).active = !busy;
            }, 20, true));
        }

        section("recycle_world");
        // world stays null until receive accepts the first reply, so until then the section shows
        // only a loading note.
        if (world == null) {
            note("", tr("status.loading"));
        } else {
            for (var element : world.getAsJsonArray("ids")) {
                String id = element.getAsString();
                anchor("world/" + id);
                rows.add(new Row("", (x, y, width) -> addRenderableWidget(
                    new DesignerBeeButton(x, y, width, id, () -> {}))
                ));
                rows.add(new Row("", (x, y, width) -> {
                    // Three buttons with two 6 px gaps: at width 200 each is 62 wide, starting at
                    // x, x + 68 and x + 136.
                    int third = (width - 12) / 3;
                    // Restore and purge also require parent.canPublish, while copy needs only that
                    // no other action is running.
                    button(x, y, third, tr("restore_bee"), () -> parent.loadForRestore(id)).active = parent.canPublish && !busy;
                    // The copy loads once the designer shows, or its reply is dropped as stale.
                    button(x + third + 6, y, third, tr("copy_short"), () -> leaveTo(() -> {
                        minecraft.setScreen(parent);
                        parent.copyBee(id);
                    })).active = !busy;
                    // Purging opens a delete confirmation for this id from inside
                    // parent.changeDocument, passing this screen along with the parent.
                    button(x + (third + 6) * 2, y, third, tr("recycle_purge_world"),
                        () -> parent.changeDocument(() -> minecraft.setScreen(
                            new DesignerDeleteScreen(parent, this, id, true)))).active = parent.canPublish && !busy;
                }, 20, true));
                // Expects every listed id to have an entry under origins; the deleted_at timestamp
                // in it is optional.
                JsonObject origin = world.getAsJsonObject("origins").getAsJsonObject(id);
                if (origin.has("deleted_at")) {
                    long modified = origin.get("deleted_at").getAsLong();
                    note("", Component.translatable("designer.deleted_date",
                        DATE.format(Instant.ofEpochMilli(modified))));
                }
            }
            if (world.getAsJsonArray("ids").isEmpty()) note("", tr("recycle_empty"));
            // Paging buttons appear only for more than one page. worldPage is clamped to
            // 0..pages-1 before a new request, so with 3 pages, next on page 2 stays at 2.
            int pages = world.get("pages").getAsInt();
            if (pages > 1) {
                rows.add(new Row("", (x, y, width) -> {
                    button(x, y, 90, tr("previous_page"),
                        () -> {
                            worldPage = Math.max(0, worldPage - 1);
                            requestWorld();
                        }).active = worldPage > 0;
                    button(x + width - 90, y, 90, tr("next_page"),
                        () -> {
                            worldPage = Math.min(pages - 1, worldPage + 1);
                            requestWorld();
                        }).active = worldPage < pages - 1;
                }));
            }
        }

        section("recycle_drafts");
        if (drafts == null) {
            note("", tr("status.loading"));
        } else {
            for (BeeDesignerDrafts.Archived archived : drafts) {
                anchor("drafts/" + archived.token());
                BeeDesignerDrafts.Entry entry = archived.entry();
                // The display name falls back from the client language to en_us, and then to the
                // raw id.
                String name = entry.names().getOrDefault(minecraft.options.languageCode,
                    entry.names().getOrDefault("en_us", entry.id()));
                rows.add(new Row("", (x, y, width) -> {
                    // A draft with a recorded problem shows its archive token in a disabled button
                    // instead of a bee preview, and its restore and copy buttons are disabled.
                    if (entry.problem().isBlank()) {
                        addRenderableWidget(new DesignerBeeButton(
                            x, y, width, entry.id(), Component.literal(name), false, () -> {}));
                    } else {
                        button(x, y, width, Component.literal(archived.token()), () -> {}).active = false;
                    }
                }));
                rows.add(new Row("", (x, y, width) -> {
                    int third = (width - 12) / 3;
                    button(x, y, third, tr("restore_draft"), () -> restoreDraft(archived)).active =
                        !busy && entry.problem().isBlank();
                    button(x + third + 6, y, third, tr("copy_short"),
                        () -> {
                            // The edit identity is captured before the asynchronous load. The copy
                            // opens as a new bee only if the parent is still on that same edit
                            // when the draft arrives.
                            BeeDesignerScreen.EditIdentity identity = parent.editIdentity();
                            DesignerProjectFiles.recycledDraft(archived.token(),
                                draft -> {
                                    if (parent.currentEdit(identity)) {
                                        minecraft.setScreen(new NewBeeScreen(parent, draft));
                                    }
                                }, this::failed);
                        }).active = !busy && entry.problem().isBlank();
                    button(x + (third + 6) * 2, y, third, tr("recycle_delete_local"),
                        () -> deleteDraft(archived)).active = !busy;
                }, 20, true));
                note("", Component.translatable("designer.draft_modified",
                        DATE.format(Instant.ofEpochMilli(entry.modified())))
                    .append(" · " + entry.id()));
                if (!entry.problem().isBlank()) {
                    note("error", statusMessage(entry.problem()));
                }
            }
            if (drafts.isEmpty()) note("", tr("recycle_empty"));
        }
        finishRows();
        // Refresh reloads both the local archive and the current world page.
        button(left, footerY(), 90, tr("refresh"), () -> {
            refreshLocal();
            requestWorld();
        }).active = !busy;
        button(left + contentWidth - 90, footerY(), 90, Component.translatable("gui.done"),
            this::onClose);
    }

    private void refreshLocal() {
        // Refreshes the draft index, then reloads the archive. The result replaces drafts even
        // when the screen is hidden, but the form is rebuilt only if it is showing.
        DesignerDraftIndex.refresh();
        DesignerProjectFiles.recycledDrafts(result -> {
            drafts = result;
            if (minecraft.screen == this) rebuild();
        }, this::failed);
    }

    private void requestWorld() {
        JsonObject trash = new JsonObject();
        trash.addProperty("trash", true);
        trash.addProperty("page", worldPage);
        // Storing the new sequence makes receive ignore replies to any earlier request.
        request = BeeDesignerClient.request("catalog", trash);
    }

    void receive(long sequence, JsonObject message) {
        // Replies to older or unrelated requests are dropped.
        if (sequence != request) return;
        world = message;
        // The page number is taken from the reply, so the page shown and the page the paging
        // buttons step from agree with the server's answer.
        worldPage = message.get("page").getAsInt();
        rebuild();
    }

    /**
     * Loads the pending draft and turns it back into a live draft. The steps are: give up quietly
     * if the parent changed edits, fail if the lifecycle reports it as purged, otherwise save the
     * restored document, update the index, and import it into the parent when the same edit is
     * still open.
     */
    private void restorePending(String id) {
        if (busy) return;
        busy = true;
        BeeDesignerScreen.EditIdentity identity = parent.editIdentity();
        DesignerProjectFiles.draft(id, project -> {
            if (!parent.currentEdit(identity)) {
                busy = false;
                if (minecraft.screen == this) rebuild();
                return;
            }
            if (BeeDesignerLifecycle.purged(project)) {
                failed("designer.error.recycle_not_restorable");
                return;
            }
            JsonObject restored = BeeDesignerLifecycle.restore(project);
            DesignerProjectFiles.saveDraft(restored.toString(), () -> {
                DesignerDraftIndex.saved(restored);
                busy = false;
                if (minecraft.screen == this) rebuild();
                if (parent.currentEdit(identity)) parent.importDocument(restored);
            }, this::failed);
        }, this::failed);
        // Rebuilds at once so the buttons show as disabled while the load runs.
        rebuild();
    }

    private void restoreDraft(BeeDesignerDrafts.Archived archived) {
        if (busy) return;
        busy = true;
        // On success this clears busy, sets a status, and reloads the archive, which rebuilds the
        // form.
        DesignerProjectFiles.restoreDraft(archived.token(), restored -> {
            busy = false;
            status = "designer.status.draft_restored";
            refreshLocal();
        }, this::failed);
        rebuild();
    }

    private void discardPending(String id) {
        if (busy) return;
        busy = true;
        // Re-reads the current draft list and continues only if an entry with this id is still
        // marked deleted. Otherwise it reports that the recycle bin changed.
        DesignerProjectFiles.drafts(entries -> {
            busy = false;
            // If the user has left this screen, the confirmation is not opened.
            if (minecraft.screen != this) return;
            var entry = entries.stream()
                .filter(candidate -> candidate.id().equals(id) && candidate.deleted())
                .findFirst();
            if (entry.isEmpty()) {
                failed("designer.error.recycle_changed");
                return;
            }
            confirmDiscard(entry.get());
        }, this::failed);
        rebuild();
    }

    private void confirmDiscard(BeeDesignerDrafts.Entry entry) {
        String id = entry.id();
        // Whether the user confirms or cancels, the callback first returns to this screen.
        minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
            minecraft.setScreen(this);
            if (!confirmed) return;
            busy = true;
            // Passes along the modification time read just before the confirmation, together with
            // the id.
            parent.discardLocalDraft(id, entry.modified(), () -> {
                busy = false;
                status = "designer.status.recycle_deleted";
                refreshLocal();
            }, this::failed);
            rebuild();
        }, tr("recycle_discard_pending"),
            Component.translatable("designer.recycle_discard_help", id)));
    }

    private void deleteDraft(BeeDesignerDrafts.Archived archived) {
        minecraft.setScreen(new DesignerConfirmationScreen(confirmed -> {
            minecraft.setScreen(this);
            if (!confirmed) return;
            busy = true;
            // The archive token and the entry's modification time identify which archived copy to
            // delete.
            DesignerProjectFiles.deleteRecycledDraft(archived.token(), archived.entry().modified(), () -> {
                busy = false;
                status = "designer.status.recycle_deleted";
                refreshLocal();
            }, this::failed);
            rebuild();
        }, tr("recycle_delete_local"),
            Component.translatable("designer.recycle_delete_help", archived.entry().id())));
    }

    /**
     * The single error path: it clears busy, shows the message as status, and rebuilds only while
     * this screen is visible.
     */
    private void failed(String message) {
        busy = false;
        status = message;
        if (minecraft.screen == this) rebuild();
    }

    @Override
    public void onClose() {
        // Closing always returns to the designer screen that opened this one.
        minecraft.setScreen(parent);
    }
}
