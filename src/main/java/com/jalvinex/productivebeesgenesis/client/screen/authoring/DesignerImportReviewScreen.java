/*
 * Review step for one imported bee document. It shows whether the id already exists in the world,
 * whether a local draft is kept, any name-key conflicts, shared world conversions, credits and
 * dependency namespaces. It offers importing under the original id, importing a copy through
 * NewBeeScreen, or cancelling. While draft preservation runs asynchronously, `importing` locks
 * every button and blocks closing. On success the import goes ahead only if the same edit session
 * and connection are still active.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerCredits;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerImportConflicts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

final class DesignerImportReviewScreen extends DesignerFormScreen {
    private final BeeDesignerScreen editor;
    private final DesignerFormScreen parent;
    private final JsonObject document;
    /**
     * True from the start of draft preservation until either callback runs; it disables buttons
     * and onClose.
     */
    private boolean importing;

    DesignerImportReviewScreen(BeeDesignerScreen editor, DesignerFormScreen parent, JsonObject document) {
        super(tr("collection_import_review"));
        this.editor = editor;
        this.parent = parent;
        this.editorParent = parent;
        // Deep-copied so that nothing done to this document, including in the copy flow, reaches
        // the caller's object.
        this.document = document.deepCopy();
    }

    @Override
    protected void init() {
        begin();
        String identity = document.get("id").getAsString();
        rows.add(new DesignerFormScreen.Row("", (x, y, width) -> addRenderableWidget(
                new DesignerBeeButton(x, y, width, identity, DesignerCollectionScreen.localizedName(document),
                        false, () -> {
                }))));
        // Computed on each init; importOriginal checks them again at click time.
        BeeDesignerImportConflicts conflicts = conflicts();
        boolean exists = conflicts.worldIdentity();
        note("", tr(exists ? "collection_import_collision" : "collection_import_new"));
        if (conflicts.localDraft()) note("", tr("import_draft_preserved"));
        if (!conflicts.canKeepIdentity())
            note("error", Component.translatable("designer.import_name_conflict",
                    String.join(", ", conflicts.nameCollisions())));
        // Shared conversions block only a new id; when the id already exists in the world, an
        // import under the original id is still allowed.
        boolean shared = !exists && hasSharedConversions();
        if (shared) note("", tr("import_shared_conversion_copy"));
        DesignerCollectionScreen.addCredits(this, document);
        note("", Component.translatable("designer.collection_dependencies",
                String.join(", ", BeeDesignerCredits.namespaces(document).stream().sorted().toList())));
        note("", tr("collection_dependency_help"));
        note("", tr("collection_license_help"));
        finishRows();

        // Cancel fits its label plus 14px, with a minimum of 42, and the rest is split between two
        // action buttons; with contentWidth 300 and cancel 50, each action is 121, copy starts at
        // 125 and cancel at 250.
        int cancel = Math.max(42, font.width(Component.translatable("gui.cancel")) + 14);
        int action = (contentWidth - cancel - 8) / 2;
        primaryButton(left, footerY(), action, tr(exists ? "collection_import_existing"
                        : "import_action"), this::importOriginal)
                .active = !importing && conflicts.canKeepIdentity() && !shared;
        button(left + action + 4, footerY(), action,
                tr("collection_import_copy"), () -> {
                    // Importing a copy sends the document to NewBeeScreen so it can be given a new
                    // identity.
                    if (!importing) editor.changeDocument(() -> minecraft.setScreen(
                            new NewBeeScreen(editor, document)));
                }).active = !importing;
        button(left + contentWidth - cancel, footerY(), cancel, Component.translatable("gui.cancel"), this::onClose)
                .active = !importing;
    }

    private BeeDesignerImportConflicts conflicts() {
        // World ids come from the keys of the bee data loaded by Productive Bees' reload listener,
        // and draft ids from the draft index.
        return BeeDesignerImportConflicts.inspect(document.get("id").getAsString(),
                BeeReloadListener.INSTANCE.getData().keySet().stream().map(Object::toString).toList(),
                DesignerDraftIndex.allIds());
    }

    private void importOriginal() {
        BeeDesignerImportConflicts conflicts = conflicts();
        // Button states come from the last init, so the same conditions are checked again here.
        if (importing || !conflicts.canKeepIdentity()
                || !conflicts.worldIdentity() && hasSharedConversions()) return;
        editor.changeDocument(() -> editor.leaveTo(() -> {
            // Shows this screen again so the loading status and locked buttons are visible during
            // the asynchronous work.
            minecraft.setScreen(this);
            importing = true;
            status = "designer.status.loading";
            rebuild();
            // The connection and edit identity are captured before the asynchronous work so the
            // callback can detect that either has changed.
            ClientPacketListener connection = minecraft.getConnection();
            BeeDesignerScreen.EditIdentity guard = editor.editIdentity();
            DesignerProjectFiles.preserveImportedDraft(document,
                    () -> {
                        // Cleared first so the screen unlocks even when the import is skipped.
                        importing = false;
                        // Only import if the same edit session and connection are still active.
                        if (editor.currentEdit(guard)
                                && minecraft.getConnection() == connection && minecraft.player != null)
                            editor.importDocument(document);
                    },
                    message -> {
                        importing = false;
                        status = message;
                        // The error is always stored, but the screen is rebuilt only while it is
                        // shown.
                        if (minecraft.screen == this) rebuild();
                    });
        }));
    }

    private boolean hasSharedConversions() {
        // Needs a "recipes" object whose values are objects; a single shared conversion makes this
        // true.
        return document.getAsJsonObject("recipes").entrySet().stream()
                .anyMatch(entry -> BeeDesignerWorldConversions.shared(
                        entry.getValue().getAsJsonObject()));
    }

    @Override
    public void onClose() {
        // Closing is ignored while an import is in progress.
        if (!importing) minecraft.setScreen(parent);
    }
}
