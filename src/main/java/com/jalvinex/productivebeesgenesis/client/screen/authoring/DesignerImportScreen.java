/*
 * Picks a project file by typed path, file browser or drag-and-drop, then reads it asynchronously
 * into a map from bee id to JSON text. Each bee is listed and opens the review screen. When more
 * than one bee was read, a batch import screen is offered as well. `reading` stops overlapping
 * reads and disables the buttons while a read runs.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class DesignerImportScreen extends DesignerFormScreen {
    private final BeeDesignerScreen parent;
    private final JsonObject options = new JsonObject();
    /**
     * Keys are passed to each bee button as its id; values are JSON text that is parsed again on
     * every init.
     */
    private Map<String, String> projects = Map.of();
    private boolean reading;

    DesignerImportScreen(BeeDesignerScreen parent) {
        super(tr("import_project"));
        this.parent = parent;
        this.editorParent = parent;
        options.addProperty("path", "");
    }

    @Override
    protected void init() {
        begin();
        note("", tr("import_help"));
        field("local_path", options, "path", "");
        rows.add(new DesignerFormScreen.Row("", (x, y, width) ->
                button(x, y, width, tr("browse_file"), () -> minecraft.setScreen(
                        new DesignerFileBrowserScreen(this, options.get("path").getAsString(),
                                false, path -> options.addProperty("path", path.toString()))))
                        .active = !reading));
        rows.add(new DesignerFormScreen.Row("", (x, y, width) ->
                button(x, y, width, tr("import_action"), () -> {
                    try {
                        // A malformed path string makes Path.of throw, and the exception message
                        // becomes the status.
                        read(Path.of(options.get("path").getAsString()));
                    } catch (RuntimeException exception) {
                        status = exception.getMessage();
                    }
                }).active = !reading));
        // The batch option appears only when the file held two or more bees.
        if (projects.size() > 1) {
            rows.add(new DesignerFormScreen.Row("", (x, y, width) ->
                    primaryButton(x, y, width, tr("batch_import"), () -> minecraft.setScreen(
                            new DesignerBatchImportScreen(parent, this, projects)))
                            .active = !reading));
        }
        // Sorted by key, so rows keep the same order across rebuilds.
        for (Map.Entry<String, String> entry : projects.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            JsonObject bee = JsonParser.parseString(entry.getValue()).getAsJsonObject();
            rows.add(new DesignerFormScreen.Row("", (x, y, width) -> addRenderableWidget(
                    new DesignerBeeButton(x, y, width, entry.getKey(),
                            DesignerCollectionScreen.localizedName(bee), false,
                            () -> minecraft.setScreen(
                                    new DesignerImportReviewScreen(parent, this, bee))))));
            DesignerCollectionScreen.addCredits(this, bee);
        }
        finishRows();
        button(left, footerY(), 90, Component.translatable("gui.cancel"), this::onClose);
    }

    private void read(Path path) {
        // A second request is ignored while a read is running.
        if (reading) return;
        reading = true;
        status = "designer.status.loading";
        DesignerProjectFiles.read(path, result -> {
            reading = false;
            projects = result;
            // Results are stored even after the user leaves; the screen is rebuilt only while it
            // is shown.
            if (minecraft.screen == this) rebuild();
        }, message -> {
            reading = false;
            status = message;
            if (minecraft.screen == this) rebuild();
        });
        // Rebuilds at once to show the loading status and disable the buttons.
        rebuild();
    }

    public void onFilesDrop(List<Path> paths) {
        // Exactly one dropped path starts a read; any other count only sets an error status.
        if (paths.size() == 1) {
            options.addProperty("path", paths.getFirst().toString());
            read(paths.getFirst());
        } else {
            status = "designer.error.one_import";
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
