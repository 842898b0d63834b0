/*
 * Lets the user build a biome selection as an ordered set of ids, made of biome ids picked one by
 * one or a single "#"-prefixed tag, and hands the result back through a consumer. The selection
 * starts from an existing JSON string or array. Each change is pushed onto a bounded undo history,
 * which the arrow buttons and Ctrl+Z or Ctrl+Y walk through. On Done, or when the window closes
 * with saving, the set is written as a JSON string if it is single-valued or a tag, and as an
 * array otherwise. Draft snapshots use the same shape.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

final class DesignerBiomeScreen extends DesignerFormScreen {
    private final Screen parent;
    private final Consumer<JsonElement> saved;
    private final boolean tags, single, allowEmpty;
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * The history holds immutable copies of the selection, and historyCursor points at the entry
     * for the current state; it is -1 before the first capture.
     */
    private final List<List<String>> history = new ArrayList<>(); private int historyCursor=-1;
    /**
     * Only the draft constructor sets these; when they are null, snapshots replace originalValue
     * instead.
     */
    private JsonObject draftOwner; private String draftField;
    private final JsonElement originalValue;
    /**
     * The text form of the starting selection, compared with later states to tell whether there
     * are unsaved edits.
     */
    private final String initialState;
    /** Edits the "biomes" field of a draft object (a single string or an array). */
    DesignerBiomeScreen(Screen parent, JsonObject draft) {
        // Tags are allowed, several ids are allowed and an empty result is refused; saving writes
        // straight back into the draft's "biomes" field.
        this(parent, draft.get("biomes"), true, false, false, value -> draft.add("biomes", value));
        this.draftOwner=draft; this.draftField="biomes";
    }
    DesignerBiomeScreen(Screen parent, JsonElement original, boolean tags, boolean single, boolean allowEmpty,
                        Consumer<JsonElement> saved) {
        super(DesignerFormScreen.tr("biomes")); this.parent=parent; this.editorParent=parent; this.saved=saved;
        this.tags=tags;this.single=single;this.allowEmpty=allowEmpty; this.originalValue=original;
        if (original != null) {
            // Each array element must be a string, since getAsString is called on it.
            if (original.isJsonArray()) original.getAsJsonArray().forEach(v -> selected.add(v.getAsString()));
            else selected.add(original.getAsString());
        }
        // Seeds the history with the starting state so the first undo can return to it.
        captureSelection();
        initialState=selected.toString();
    }
    @Override protected String pendingDraftState() {
        String current=selected.toString();
        return initialState.equals(current)?"":current;
    }
    @Override protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
        JsonElement data;
        // The pickers never mix a tag with ids, so a first entry starting with "#" means the
        // selection is one tag and is stored as a plain string, like the only id in single mode.
        if (!selected.isEmpty() && (single || selected.iterator().next().startsWith("#"))) data=new JsonPrimitive(selected.iterator().next());
        else { JsonArray array=new JsonArray(); selected.forEach(array::add); data=array; }
        // When a draft owner is known, the value goes into the object the snapshot returns for it;
        // otherwise the snapshot swaps out the original element.
        JsonObject owner=draftOwner==null?null:snapshot.target(draftOwner);
        if (owner != null) owner.add(draftField, data); else snapshot.replaceValue(originalValue, data);
    }
    @Override protected void init() {
        begin();
        button(left,contentTop,24,Component.literal("↶"),()->restoreSelection(-1)).setTooltip(Tooltip.create(DesignerFormScreen.tr("undo")));
        button(left+30,contentTop,24,Component.literal("↷"),()->restoreSelection(1)).setTooltip(Tooltip.create(DesignerFormScreen.tr("redo")));
        // Reserves the undo/redo row before the list rows are laid out.
        contentTop+=28;
        rows.add(new Row("", (x,y,w)->button(x,y,w,DesignerFormScreen.tr("add_biome"), ()->minecraft.setScreen(DesignerResourcePicker.open(this,"biome",picked->{
            // Picking a biome drops any tag, and in single mode it also drops the earlier id;
            // re-adding an id that is already present changes nothing, and captureSelection then
            // records no new state.
            if(single)selected.clear(); selected.removeIf(value->value.startsWith("#")); selected.add(picked.get("id").getAsString()); captureSelection();
        })))));
        if (tags) rows.add(new Row("", (x,y,w)->button(x,y,w,DesignerFormScreen.tr("use_biome_tag"), ()->minecraft.setScreen(DesignerResourcePicker.open(this,"biome_tag",picked->{
            // A tag replaces the whole selection.
            selected.clear(); selected.add("#"+picked.get("id").getAsString()); captureSelection();
        })))));
        for (String id:selected) rows.add(new Row("", (x,y,w)->button(x,y,w,Component.literal(id+"  ×"), ()->{selected.remove(id);captureSelection();rebuild();})));
        finishRows();
        button(left,footerY(),90,Component.translatable("gui.done"),()->{
            // An empty selection is refused with an error status unless allowEmpty is set, and the
            // screen stays open.
            if(selected.isEmpty()&&!allowEmpty){status="designer.error.empty_biomes";return;}
            if(!selected.isEmpty()&&(single||selected.iterator().next().startsWith("#"))) saved.accept(new JsonPrimitive(selected.iterator().next()));
            else{JsonArray array=new JsonArray();selected.forEach(array::add);saved.accept(array);} minecraft.setScreen(parent);
        });
        button(left+contentWidth-80,footerY(),80,Component.translatable("gui.cancel"),this::onClose);
    }
    private void captureSelection() {
        List<String> current=List.copyOf(selected);
        // Skips states equal to the current entry, so edits that change nothing add no undo steps.
        if(historyCursor>=0&&history.get(historyCursor).equals(current))return;
        while(history.size()>historyCursor+1)history.removeLast(); history.add(current);
        // Keeps at most 64 states: with 64 stored, a new capture makes 65, the oldest is dropped,
        // and the cursor ends at index 63.
        if(history.size()>64)history.removeFirst(); historyCursor=history.size()-1;
    }
    private void restoreSelection(int delta) {
        // Steps past either end are ignored, so undo at the oldest state and redo at the newest do
        // nothing.
        int to=historyCursor+delta; if(to<0||to>=history.size())return; historyCursor=to;
        // Restoring does not capture, so the history stays intact for redo; clearing status
        // removes a stale empty-selection error.
        selected.clear(); selected.addAll(history.get(to)); status=""; rebuild();
    }
    @Override protected boolean keyContent(int key,int scan,int mods) {
        // Keys are swallowed while leaving; Control and Shift count if either the screen's state
        // or the event's modifier bits report them.
        if(isLeaving())return true; boolean control=hasControlDown()||(mods&GLFW.GLFW_MOD_CONTROL)!=0,shift=hasShiftDown()||(mods&GLFW.GLFW_MOD_SHIFT)!=0;
        // Ctrl+Y and Ctrl+Shift+Z redo, and plain Ctrl+Z undoes.
        if(control&&(key==GLFW.GLFW_KEY_Z||key==GLFW.GLFW_KEY_Y)) {restoreSelection(key==GLFW.GLFW_KEY_Y||shift?1:-1);return true;}
        return super.keyContent(key,scan,mods);
    }
    @Override public void onClose(){minecraft.setScreen(parent);}
    @Override protected boolean prepareWindowClose() {
        // The confirmation has three outcomes: save then close, close without saving, or stay on
        // the page.
        minecraft.setScreen(new DesignerConfirmationScreen(DesignerFormScreen.tr("close_page_edits"), DesignerFormScreen.tr("close_page_edits_help"), () -> resumePage(() -> {
            if (selected.isEmpty() && !allowEmpty) {
                status = "designer.error.empty_biomes";
                // An empty selection that is not allowed stops the close and leaves the page
                // showing the error.
                return;
            }
            if (!selected.isEmpty() && (single || selected.iterator().next().startsWith("#"))) {
                saved.accept(new JsonPrimitive(selected.iterator().next()));
            } else {
                JsonArray array = new JsonArray();
                selected.forEach(array::add);
                saved.accept(array);
            }
            continueWindowClose();
        }), this::continueWindowClose, () -> resumePage(() -> {})));
        // Returning false holds the window close until the confirmation makes a choice.
        return false;
    }
}
