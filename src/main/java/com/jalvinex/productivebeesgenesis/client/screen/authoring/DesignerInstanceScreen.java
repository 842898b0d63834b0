/*
 * Lets the user pick a directory, lists the game instances that DesignerProjectFiles.instances
 * finds there, and opens DesignerInstanceBeesScreen for the one clicked. The directory starts as
 * the parent of the running game's directory. Each refresh takes a new generation number, and
 * callbacks carrying an older number are dropped, so only the latest lookup updates the list. The
 * first init starts one refresh, and onClose bumps the generation so pending results are ignored.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class DesignerInstanceScreen extends DesignerFormScreen {
    private final BeeDesignerScreen editor;
    private final JsonObject options = new JsonObject();
    private List<Path> instances = List.of();
    private boolean reading;
    private boolean started;
    /**
     * Counts refresh requests; a callback applies its result only if no newer refresh or close has
     * happened since.
     */
    private long generation;

    DesignerInstanceScreen(BeeDesignerScreen editor) {
        super(tr("browse_instances"));
        this.editor = editor;
        this.editorParent = editor;
        Path current = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
        Path parent = current.getParent();
        // A game directory of /games/a/.minecraft gives /games/a; a root directory with no parent
        // is used as it is.
        options.addProperty("path", parent == null ? current.toString() : parent.toString());
    }

    @Override protected void init() {
        begin();
        note("", tr("instance_browser_help"));
        field("instance_directory", options, "path", "");
        rows.add(new Row("", (x, y, width) -> {
            int first = (width - 6) / 2;
            button(x, y, first, tr("browse_folder"), () -> minecraft.setScreen(new DesignerFileBrowserScreen(
                    this, options.get("path").getAsString(), DesignerFileBrowserScreen.Mode.DIRECTORY, selected -> {
                // Picking a folder stores its path and refreshes the list right away.
                options.addProperty("path", selected.toString()); refresh(); }))).active = !reading;
            button(x + first + 6, y, first, tr("refresh"), this::refresh).active = !reading;
        }));
        for (Path path : instances) rows.add(new Row("", (x, y, width) -> button(x, y, width,
                Component.literal(path.getFileName().toString()), () -> minecraft.setScreen(
                        new DesignerInstanceBeesScreen(editor, this, path)))));
        if (reading) note("", tr("status.loading"));
        finishRows();
        button(left, footerY(), 90, tr("back"), this::onClose);
        // The refresh runs after the widgets are built, and its own rebuild then shows the loading
        // note and the disabled buttons.
        if (!started) { started = true; refresh(); }
    }

    private void refresh() {
        try {
            // Path.of runs before any state changes, so malformed path text throws into the catch
            // below without touching generation or reading.
            Path directory = Path.of(options.get("path").getAsString());
            reading = true;
            long current = ++generation;
            DesignerProjectFiles.instances(directory, result -> {
                // Drops a result from an older refresh that was superseded or closed.
                if (current != generation) return;
                instances = result;
                reading = false;
                if (minecraft.screen == this) rebuild();
            }, message -> {
                if (current != generation) return;
                reading = false;
                status = message;
                if (minecraft.screen == this) rebuild();
            });
            if (minecraft.screen == this) rebuild();
        } catch (RuntimeException exception) {
            reading = false;
            // The exception message becomes the status and appears on the next rebuild.
            status = exception.getMessage();
        }
    }
    @Override public void onClose() { generation++; minecraft.setScreen(editor); }
}
