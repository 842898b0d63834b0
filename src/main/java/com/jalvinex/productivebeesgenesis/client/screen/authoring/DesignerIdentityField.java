/*
 * Edits a bee's id inline in the designer form. Text that differs from the document's id stays
 * pending in `input`. Each keystroke and each Enter press sends it through accept, which either
 * renames the document through the screen or stores an error key in `problem`. The box shows that
 * error key as its tooltip. snapshot saves pending text as an "id-input" draft recovery entry, and
 * restore reloads it as pending until accept runs again.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMyriad;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerIdentityField {
    /**
     * Null means no pending edit; otherwise it holds the raw typed text, which may still be
     * invalid.
     */
    private String input;
    /**
     * Status key of the current error; an empty value means no error, so the tooltip shows the
     * help text instead.
     */
    private String problem = "";

    void clear() {
        input = null;
        problem = "";
    }

    /**
     * Non-empty only when typed text differs from the stored id: with id "a:b" and input "a:c" it
     * returns "id_input\na:c", while a null input or "a:b" returns "".
     */
    String pending(JsonObject source) {
        return input != null && !input.equals(source.get("id").getAsString())
                ? "id_input\n" + input : "";
    }

    void snapshot(DesignerDraftSnapshot draft, JsonObject source) {
        // Any earlier id-input recovery is completed first, so an edit that was accepted or
        // reverted leaves no stale entry.
        draft.completeRecovery("id-input");
        String pending = pending(source);
        if (pending.isEmpty()) return;
        JsonObject recovery = new JsonObject();
        recovery.addProperty("kind", "id_input");
        recovery.addProperty("text", input);
        draft.recover(recovery, "id-input");
    }

    void restore(String input) {
        this.input = input;
        // Restored text has not been validated in this session, so it is flagged as pending.
        this.problem = "designer.identity_input_pending";
    }

    void add(BeeDesignerScreen screen) {
        JsonObject source = screen.editingDocument();
        screen.scope("");
        screen.anchor("id");
        // Recipe-only and deleted documents show the id as a read-only note instead of an input
        // box.
        if (BeeDesignerNativeBees.recipesOnly(source) || BeeDesignerMyriad.recipesOnly(source)
                || BeeDesignerLifecycle.deleted(source)) {
            screen.note("id", Component.literal(source.get("id").getAsString()));
            return;
        }
        String identity = source.get("id").getAsString();
        // Reserved name keys are computed once here and captured by the responder; key() computes
        // them again on Enter.
        Set<String> collisions = reserved(source);
        // A form rebuild refills the box with the unaccepted text rather than the stored id.
        String current = input == null ? identity : input;
        String help = help(source);

        screen.rows.add(new DesignerFormScreen.Row("id", (x, y, width) -> {
            DesignerTheme.Input box = new DesignerTheme.Input(DesignerFonts.body(), x + 4, y + 5,
                    width - 8, 20, DesignerFormScreen.tr("id"));
            box.bind(source, "id");
            box.setMaxLength(256);
            box.setValue(current);
            // Every change is validated at once, so a valid, collision-free value renames the
            // document while the user is still typing.
            box.setResponder(value -> {
                accept(screen, value, collisions);
                showProblem(box, help);
            });
            showProblem(box, help);
            screen.addRenderableWidget(box);
        }));
    }

    boolean key(BeeDesignerScreen screen, int keyCode) {
        // 257 and 335 are the GLFW Enter and keypad Enter codes; the id box is recognised by its
        // label, and any other key or focused widget returns false.
        if (keyCode != 257 && keyCode != 335
                || !(screen.getFocused() instanceof DesignerTheme.Input box)
                || !box.getMessage().equals(DesignerFormScreen.tr("id"))) return false;
        JsonObject source = screen.editingDocument();
        accept(screen, box.getValue(), reserved(source));
        showProblem(box, help(source));
        return true;
    }

    private String help(JsonObject source) {
        // Shows the draft help when text returns "new" for "baseline", and the migration help for
        // any other baseline.
        return BeeDesignerDocument.text(source, "baseline", "new").equals("new")
                ? "identity_draft_help" : "identity_migrate_help";
    }

    // Name keys of all other known bees and drafts, excluding this bee's current and migrated-from ids.
    private Set<String> reserved(JsonObject source) {
        Set<String> result = new HashSet<>();
        String identity = source.get("id").getAsString();
        // For a migrated bee, the id it came from is excluded as well, so renaming back to it is
        // not a collision.
        String original = source.has("identity_migration")
                ? source.getAsJsonObject("identity_migration").get("from").getAsString()
                : identity;
        // Installed egg bees and draft ids are merged into one set, so an id present in both is
        // checked once.
        Set<String> bees = new HashSet<>(BeeDesignerEggs.bees());
        bees.addAll(DesignerDraftIndex.allIds());
        for (String bee : bees) {
            // Ids are compared here, but the set holds translation keys, so two different ids with
            // the same name key still collide.
            if (!bee.equals(identity) && !bee.equals(original))
                result.add(BeeDesignerDocument.translationKey(bee));
        }
        return result;
    }

    private void showProblem(DesignerTheme.Input box, String help) {
        // The invalid style follows `problem`, so it clears as soon as a value is accepted.
        box.invalid(!problem.isEmpty());
        box.setTooltip(Tooltip.create(problem.isEmpty()
                ? DesignerFormScreen.tr(help) : DesignerFormScreen.statusMessage(problem)));
    }

    private void accept(BeeDesignerScreen screen, String value, Set<String> collisions) {
        JsonObject source = screen.editingDocument();
        // Stored before validation, so rejected text stays pending and is kept by snapshot.
        input = value;
        // Typing the current id back cancels the pending edit and clears any error.
        if (value.equals(source.get("id").getAsString())) {
            clear();
            screen.identityInputAccepted();
            return;
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        // Requires an explicit namespace before the path.
        if (parsed == null || value.indexOf(':') <= 0 || !parsed.getPath().matches("[a-z0-9_.-]{1,96}")) {
            // The same key is used for the screen status and for the box tooltip.
            problem = "designer.error.id";
            screen.status = problem;
            return;
        }
        // Rejects a value whose translation key belongs to another bee or draft, and any id
        // registered as an alias.
        if (collisions.contains(BeeDesignerDocument.translationKey(value))
                || BeeDesignerIdentity.isAlias(parsed)) {
            problem = "designer.error.name_collision";
            screen.status = problem;
            return;
        }
        screen.renameIdentityInline(value);
        // Cleared after the rename so the next build shows the document's new id rather than old
        // input.
        clear();
        screen.identityInputAccepted();
    }
}
