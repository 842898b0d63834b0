/*
 * Builds the review page of the bee designer form. A check step shows whether the last validation
 * still matches the document and lists its issues as buttons that jump to the field at fault. A
 * delivery step offers apply, reconcile, export and generated-file views. Nothing is run here:
 * choices go by name, such as "check", "confirm_apply" or "reconcile", to the action and edit
 * callbacks. The instance caches compiled files and a compatibility report, which refreshGenerated
 * recomputes only when the document differs from the copy last compiled.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerFormScreen.tr;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerCompatibility;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerCompiler;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerFormScreen.Row;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class DesignerReviewPage {
    /**
     * Copy of the document last compiled, compared by content to skip recompiling.
     */
    private JsonObject generatedSource;
    /**
     * Generated file contents by path; empty after a failed compile.
     */
    private Map<String, String> generated = Map.of();
    private String generatedProblem = "";
    /**
     * Null after a failed compile, in which case a check-first note is shown instead.
     */
    private BeeDesignerCompatibility.Report compatibility;

    void add(
        DesignerFormScreen owner,
        JsonObject document,
        JsonObject validation,
        JsonObject publication,
        boolean apply,
        boolean busy,
        Consumer<String> action,
        Consumer<String> edit
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // A validation counts only if its fingerprint matches the current document, so after any
        // edit it is stale and valid is false.
        boolean fresh = validation != null
            && BeeDesignerDocument.fingerprint(document).equals(validation.get("fingerprint").getAsString());
        boolean valid = fresh && validation.get("valid").getAsBoolean();
        // An uncertain publication disables Apply and shows the reconcile button.
        boolean uncertain = publication != null && publication.get("uncertain").getAsBoolean();
        owner.section("review_check_step");
        owner.rows.add(new Row("", (x, y, width) -> owner.addRenderableWidget(new DesignerBeeButton(x, y, width,
            document.get("id").getAsString(), DesignerCollectionScreen.localizedName(document), false,
            () -> edit.accept("definition")))));
        String status = "check_not_run";
        if (validation != null) {
            // Status key: check_not_run without a validation, check_stale after edits, otherwise
            // valid or failed.
            status = !fresh ? "check_stale" : valid ? "status.valid" : "check_failed";
        }
        owner.note("check_result", tr(status));
        owner.anchor("review_check_action");
        owner.rows.add(new Row("", (x, y, width) -> owner.primaryButton(x, y, Math.min(230, width), tr("check_generate"),
            () -> action.accept("check")).active = !busy));
        if (validation != null) {
            // Issues are listed even when the validation is stale.
            for (JsonElement element : validation.getAsJsonArray("issues")) {
                JsonObject issue = element.getAsJsonObject();
                String path = issue.get("path").getAsString();
                Component message = DesignerFormScreen.statusMessage(issue.get("message").getAsString());
                Component breadcrumb = DesignerFieldNavigation.breadcrumb(document, path);
                // Each issue row is labelled by its severity and calls edit with the issue's path;
                // the tooltip adds the raw path under the message.
                owner.rows.add(new Row(issue.get("severity").getAsString(), (x, y, width) ->
                    owner.addRenderableWidget(new DesignerTheme.Action(x, y, width,
                        message.copy().append("  ·  ").append(breadcrumb), (Runnable) () -> edit.accept(path)))
                        .setTooltip(Tooltip.create(message.copy().append("\n").append(breadcrumb).append("\n" + path))),
                    24, true));
            }
        }
        owner.section("review_deliver_step");
        // Compiling here makes sure the compatibility notes match the current document.
        refreshGenerated(document);
        if (compatibility != null) {
            DesignerCompatibilityNotes.add(owner, compatibility);
        } else {
            owner.note("", tr("compat.check_first"));
        }
        owner.note("", tr("review_delivery_help"));
        // The publish phase is shown only while busy or uncertain, and it defaults to idle.
        if (publication != null && (busy || uncertain)) {
            owner.note("publish_phase", tr("phase." + BeeDesignerDocument.text(publication, "phase", "idle")));
        }
        if (uncertain) {
            owner.note("error", tr("unknown_publish_help"));
            owner.rows.add(new Row("", (x, y, width) -> owner.primaryButton(x, y, width, tr("reconcile"),
                () -> action.accept("reconcile")).active = apply && !busy));
        }
        owner.anchor("review_apply");
        // Apply needs permission, no running action and no uncertain publication.
        owner.rows.add(new Row("review_world", (x, y, width) -> owner.primaryButton(x, y, width, tr("apply"),
            () -> action.accept("confirm_apply")).active = !busy && apply && !uncertain, 20, false, 140));
        // Pending batch imports and collection export exist only on the full designer screen.
        if (owner instanceof BeeDesignerScreen screen) {
            DesignerBatchImportScreen.addPending(screen);
            owner.anchor("review_local_export");
            owner.anchor("review_portable");
            owner.rows.add(new Row("review_portable", (x, y, width) -> owner.button(x, y, width,
                tr("collection_export"), () -> minecraft.setScreen(
                    new DesignerCollectionScreen(screen, List.of(document.get("id").getAsString()), document))).active = !busy,
                20, false, 140));
            owner.note("", tr("runtime_export_help"));
        }
        if (!apply) {
            owner.note("permission", tr("error.permission"));
        }
        owner.group("review_more", true, () -> {
            owner.note("", tr("files_export_choice_help"));
            if (owner instanceof BeeDesignerScreen screen) {
                actions(owner, "runtime_data", screen::runtimeData, "history", () ->
                    minecraft.setScreen(new DesignerHistoryScreen(screen)));
            }
            actions(owner, "open_exports_folder", () -> DesignerProjectFiles.openFolder(true,
                message -> owner.status = message), "file_locations", () ->
                    minecraft.setScreen(new DesignerFileLocationsScreen(owner)));
        });
        owner.group("generated_files", true, () -> {
            // Calling this again costs nothing when the document is unchanged, since
            // refreshGenerated returns early.
            refreshGenerated(document);
            if (!generatedProblem.isBlank()) {
                owner.note("error", DesignerFormScreen.statusMessage(generatedProblem));
            }
            // Files are listed by path, and each one opens the JSON viewer on the whole sorted
            // list at its own index.
            List<Map.Entry<String, String>> files = generated.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList();
            for (int index = 0; index < files.size(); index++) {
                final int selectedIndex = index;
                final var entry = files.get(index);
                owner.rows.add(new Row("", (x, y, width) -> owner.addRenderableWidget(new DesignerTheme.Action(
                    x, y, width, Component.literal(entry.getKey()),
                    (Runnable) () -> minecraft.setScreen(new DesignerJsonScreen(owner, files, selectedIndex))))));
            }
            owner.rows.add(new Row("advanced", (x, y, width) -> owner.button(x, y, width, tr("edit_project"),
                () -> minecraft.setScreen(new DesignerJsonScreen(owner, document, "Bee Designer project")))));
        });
    }

    private void refreshGenerated(JsonObject document) {
        // JsonObject equality compares content, so only a real change recompiles.
        if (document.equals(generatedSource)) {
            return;
        }
        // The cache copy is stored and the old results cleared before compiling, so a failed
        // compile is not retried until the document changes.
        generatedSource = document.deepCopy();
        generated = Map.of();
        generatedProblem = "";
        compatibility = null;
        try {
            JsonObject project = document.deepCopy();
            // A project without a definition_path gets its id as the path.
            if (!project.has("definition_path")) {
                project.add("definition_path", project.get("id"));
            }
            // The compiler and the compatibility check each take a map of id to project JSON text,
            // here with a single entry.
            generated = Map.copyOf(BeeDesignerCompiler.files(
                Map.of(project.get("id").getAsString(), project.toString())));
            compatibility = BeeDesignerCompatibility.describe(
                Map.of(project.get("id").getAsString(), project.toString()));
        } catch (RuntimeException exception) {
            // A null exception message falls back to a generic invalid-project key.
            generatedProblem = exception.getMessage() == null
                ? "designer.error.invalid_project" : exception.getMessage();
        }
    }

    private static void actions(
        DesignerFormScreen owner,
        String runtimeLabel,
        Runnable runtimeAction,
        String historyLabel,
        Runnable historyAction
    ) {
        owner.rows.add(new Row("", (x, y, width) -> {
            // Two buttons split the width with a 6 px gap: at width 206 each one is 100 px.
            int button = (width - 6) / 2;
            owner.button(x, y, button, tr(runtimeLabel), runtimeAction);
            owner.button(x + button + 6, y, button, tr(historyLabel), historyAction);
        }));
    }
}
