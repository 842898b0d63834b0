/*
 * Dialog that renames a bee's id. The id is edited in a private copy, and nothing changes until
 * the user presses Set. rename trims the value and checks its path format, then checks its name
 * key against installed bees, drafts and aliases. Only then does it ask the parent editor to
 * rename. Each failure throws an IllegalArgumentException whose message is a status key, and that
 * key is shown as the status.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerIdentityScreen extends DesignerFormScreen {
    private final BeeDesignerScreen parent;
    private final JsonObject source;
    /**
     * Holds the edited id apart from the source, so cancelling leaves the document untouched.
     */
    private final JsonObject options = new JsonObject();

    DesignerIdentityScreen(BeeDesignerScreen parent, JsonObject source) {
        super(tr("identity_edit"));
        this.parent = parent;
        this.editorParent = parent;
        this.source = source;
        // Deep-copied so that typing in the field never changes the source's own element.
        options.add("id", source.get("id").deepCopy());
    }

    @Override
    protected void init() {
        begin();
        section("identity");
        note("source", Component.literal(source.get("id").getAsString()));
        field("id", options, "id", "");
        note("", tr(BeeDesignerDocument.text(source, "baseline", "new").equals("new")
                ? "identity_draft_help" : "identity_migrate_help"));
        finishRows();

        // Splits the footer into two equal buttons with a 6px gap; a contentWidth of 206 gives 100
        // for each.
        int second = (contentWidth - 6) / 2;
        primaryButton(left, footerY(), second, tr("identity_set"), this::rename);
        button(left + second + 6, footerY(), second,
                Component.translatable("gui.cancel"), this::onClose);
    }

    private void rename() {
        // Surrounding spaces are dropped; an unchanged id only closes the dialog.
        String identity = options.get("id").getAsString().trim();
        if (identity.equals(source.get("id").getAsString())) {
            onClose();
            return;
        }
        try {
            ResourceLocation parsed = ResourceLocation.tryParse(identity);
            // Only the path is checked here; a value without a colon still parses, using the
            // default namespace.
            if (parsed == null || !parsed.getPath().matches("[a-z0-9_.-]{1,96}")) {
                throw new IllegalArgumentException("designer.error.id");
            }
            String from = source.get("id").getAsString();
            String nameKey = BeeDesignerDocument.translationKey(identity);
            String original = source.has("identity_migration")
                    ? source.getAsJsonObject("identity_migration").get("from").getAsString() : from;
            // A collision is any installed bee, other than the current or migrated-from id, or any
            // draft, other than the current id, whose name key equals the new one.
            if (BeeDesignerEggs.bees().stream()
                    .anyMatch(id -> !id.equals(from) && !id.equals(original)
                            && BeeDesignerDocument.translationKey(id).equals(nameKey))
                    || DesignerDraftIndex.allIds().stream()
                    .anyMatch(id -> !id.equals(from)
                            && BeeDesignerDocument.translationKey(id).equals(nameKey))
                    || BeeDesignerIdentity.isAlias(parsed)) {
                throw new IllegalArgumentException("designer.error.name_collision");
            }
            parent.renameIdentity(identity);
        } catch (RuntimeException exception) {
            status = exception.getMessage();
        }
    }

    @Override
    public void onClose() {
        // Returns to the editor; nothing is renamed unless rename succeeded.
        minecraft.setScreen(parent);
    }
}
