/*
 * Shows the editor's pending changes as clickable rows, each of which returns to the editor and
 * navigates to the changed field. A pending identity edit, if any, gets its own row ahead of the
 * field changes. Leaving through any row, the back button or onClose returns to the same editor
 * screen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.List;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class DesignerChangesScreen extends DesignerFormScreen
{
    private final BeeDesignerScreen editor;
    private final List<DesignerDraftHistory.Change> changes;
    /**
     * Null means no identity edit is pending; an empty string is shown with the empty-input label.
     */
    private final String pendingIdentity;

    DesignerChangesScreen(final BeeDesignerScreen editor, final List<DesignerDraftHistory.Change> changes, final String pendingIdentity)
    {
        super(tr("changes_title"));
        this.editor = editor;
        this.editorParent = editor;
        this.changes = changes;
        this.pendingIdentity = pendingIdentity;
    }

    @Override
    protected void init()
    {
        begin();
        note("", tr("changes_help"));
        // The "new" note appears only when there is neither a field change nor a pending identity.
        if (this.changes.isEmpty() && this.pendingIdentity == null)
            note("", tr("changes_new"));
        if (this.pendingIdentity != null)
        {
            final Component value = this.pendingIdentity.isEmpty() ? tr("identity_input_empty") : Component.literal(this.pendingIdentity);
            // The old value is read from the document's id member as a string, so the document is
            // expected to have one.
            final MutableComponent text = Component.translatable("designer.identity_input_change", this.editor.editingDocument().get("id").getAsString(), value);
            this.rows.add(new Row("", (x, y, w) -> button(x, y, w, text, () -> leaveTo(() ->
            {
                this.minecraft.setScreen(this.editor);
                this.editor.navigateLocation("id", true);
            })).setTooltip(Tooltip.create(text))));
        }
        for (final DesignerDraftHistory.Change change : this.changes)
        {
            // Row text is "field: before → after"; the tooltip repeats it with the raw path on a
            // second line.
            final String label = DesignerEditHistoryScreen.fieldName(change.path()) + ": " + DesignerEditHistoryScreen.valueName(change.before()) + " → " + DesignerEditHistoryScreen.valueName(change.after());
            this.rows.add(new Row("", (x, y, w) -> button(x, y, w, Component.literal(label), () -> leaveTo(() ->
            {
                this.minecraft.setScreen(this.editor);
                this.editor.navigateLocation(change.path(), false);
            })).setTooltip(Tooltip.create(Component.literal(label + "\n" + change.path())))));
        }
        finishRows();
        button(this.left, footerY(), 100, tr("back"), this::onClose);
    }

    @Override
    public void onClose()
    {
        this.minecraft.setScreen(this.editor);
    }
}
