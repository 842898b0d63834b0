/*
 * Loads machine recipe candidates from a local script file, lists them under a text filter, and
 * lets the user open, view the raw source of, or import each one into the bee document. Reading,
 * viewing and importing go through callback-based DesignerProjectFiles calls that share the single
 * reading flag. The flag disables the buttons and blocks a second request until a callback or
 * failed clears it. Loaded results are kept in imported, and refresh rebuilds the rows only while
 * this screen is shown. Importing can retarget a recipe to the document's bee before merging, then
 * opens the recipe editor over the parent screen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRuntime;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineScripts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineSources;
import com.google.gson.JsonObject;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerMachineImportScreen extends DesignerFormScreen {
    private final Screen parent;
    private final JsonObject document;
    /**
     * Holds the form values by key so the shared field, toggle and file browser helpers can edit
     * path and retarget in place.
     */
    private final JsonObject options = new JsonObject();
    private BeeDesignerMachineSources.Import imported;
    private String query = "";
    /**
     * Deadline in milliseconds for a delayed rebuild after typing; 0 means nothing is pending, and
     * tick checks it.
     */
    private long searchAt;
    /**
     * True while a read, view or import request is in flight; it guards re-entry and disables the
     * buttons.
     */
    private boolean reading;

    DesignerMachineImportScreen(Screen parent, JsonObject document) {
        super(tr("machine_import"));
        this.parent = parent;
        editorParent = parent;
        this.document = document;
        options.addProperty("path", "");
        options.addProperty("retarget", false);
    }

    @Override
    protected void init() {
        begin();
        searchField(frameTop + 32, query, value -> {
            query = value;
            // The rebuild is put off by 200 ms so each keystroke does not rebuild the rows: typing
            // at 1000 sets 1200, and another key at 1100 moves it to 1300.
            searchAt = System.currentTimeMillis() + 200L;
        });
        contentTop = frameTop + 56;
        field("local_path", options, "path", "");
        rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("browse_file"),
                () -> minecraft.setScreen(new DesignerFileBrowserScreen(this, options.get("path").getAsString(),
                        true, path -> options.addProperty("path", path.toString())))).active = !reading));
        rows.add(new Row("", (x, y, width) -> button(x, y, width, tr("machine_read_source"),
                () -> {
                    try {
                        // Path.of throws InvalidPathException for malformed text, which is then
                        // shown as the status.
                        read(Path.of(options.get("path").getAsString()));
                    } catch (InvalidPathException exception) {
                        failed(exception.getMessage());
                    }
                }).active = !reading));
        toggle("machine_retarget", options, "retarget", false);
        if (imported == null) {
            note("", tr("machine_import_help"));
        } else {
            note("", Component.literal(imported.name() + " · " + imported.candidates().size()));
            for (var candidate : imported.candidates()) {
                String search = (candidate.id() + " " + candidate.error() + " "
                        + candidate.recipe()).toLowerCase(Locale.ROOT);
                // Matching is case-insensitive over the id, error and recipe text joined together,
                // so an empty query keeps every candidate.
                if (!search.contains(query.toLowerCase(Locale.ROOT))) continue;
                boolean owned = candidate.parsed()
                        && BeeDesignerMachineRecipes.belongs(candidate.recipe(), document.get("id").getAsString());
                // Only parsed candidates can import: an owned one imports as-is, and any other
                // needs the retarget toggle on. An owned recipe is never retargeted, because the
                // import button passes !owned.
                boolean allowed = candidate.parsed() && (owned || options.get("retarget").getAsBoolean());
                rows.add(new Row("", (x, y, width) -> {
                    String label = candidate.parsed() ? candidate.id()
                            : "L" + candidate.line() + " · " + candidate.error();
                    // The label is cut to width-120 inside a button width-110 wide; the two right
                    // buttons, 48 and 54 wide with 4 px gaps, end exactly at x+width.
                    button(x, y, width - 110, Component.literal(font.plainSubstrByWidth(label, width - 120)), () -> {
                        // A parsed candidate opens in the recipe editor with its file name and
                        // line as the source; an unparsed one shows its raw text instead.
                        if (candidate.parsed()) {
                            var source = new JsonObject();
                            source.addProperty("source_file", imported.name());
                            source.addProperty("line", candidate.line());
                            minecraft.setScreen(new DesignerMachineRecipeScreen(
                                    this, candidate.recipe(), candidate.id(), source));
                        }
                        else view(candidate);
                    }).active = !reading;
                    button(x + width - 106, y, 48, tr("machine_original"), () -> view(candidate))
                            .active = !reading;
                    button(x + width - 54, y, 54, tr("machine_import_one"),
                            () -> importCandidate(candidate, !owned)).active = !reading && allowed;
                }));
            }
        }
        finishRows();
        button(left, footerY(), 72, Component.translatable("gui.done"), this::onClose);
    }

    private void read(Path path) {
        if (reading) return;
        reading = true;
        status = "designer.status.loading";
        DesignerProjectFiles.readMachines(path, result -> {
            reading = false;
            imported = result;
            status = result.candidates().isEmpty() ? "designer.machine_no_candidates" : "";
            refresh();
        }, this::failed);
        // Rebuilds right away so the loading status and the disabled buttons appear while the read
        // runs.
        rebuild();
    }

    private void view(BeeDesignerMachineScripts.Candidate candidate) {
        if (reading) return;
        reading = true;
        DesignerProjectFiles.machineSource(imported, candidate, source -> {
            reading = false;
            // If the user has left this screen by the time the source arrives, the result is
            // dropped instead of replacing the other screen.
            if (minecraft.screen != this) return;
            minecraft.setScreen(new DesignerJsonScreen(this, source,
                    imported.name() + ":" + candidate.line()));
        }, this::failed);
    }

    private void importCandidate(BeeDesignerMachineScripts.Candidate candidate, boolean retarget) {
        if (reading) return;
        reading = true;
        // The import runs only inside the success callback of verifyMachines; errors from it go to
        // failed.
        DesignerProjectFiles.verifyMachines(imported, () -> {
            reading = false;
            if (minecraft.screen != this) return;
            try {
                var prepared = candidate;
                if (retarget) {
                    // Works on a deep copy so the listed candidate stays unchanged for later
                    // imports.
                    var converted = candidate.recipe().deepCopy();
                    String bee = document.get("id").getAsString();
                    BeeDesignerMachineRecipes.retargetOutputs(converted, null, bee);
                    var resource = ResourceLocation.parse(bee);
                    // For bee "ns:foo" this gives "ns:bee_designer/foo/machine_import/" plus the
                    // first 16 characters of the hash of the original id.
                    String id = resource.getNamespace() + ":bee_designer/" + resource.getPath()
                            + "/machine_import/" + BeeDesignerMachineScripts.hash(candidate.id()).substring(0, 16);
                    // Only recipes hosted by MBD2 get the new id written into the recipe body as
                    // well.
                    if (BeeDesignerMachineRecipes.host(converted) == BeeDesignerMachineRecipes.Host.MBD2)
                        converted.addProperty("id", id);
                    prepared = new BeeDesignerMachineScripts.Candidate(id, converted, "",
                            candidate.line(), candidate.start(), candidate.end());
                }
                // If a recipe with this id already exists, the editor opens on it instead of
                // merging it a second time.
                if (document.getAsJsonObject("recipes").has(prepared.id())) {
                    var recipe = document.getAsJsonObject("recipes").getAsJsonObject(prepared.id());
                    // The editor opens over the parent, so leaving it skips this import screen.
                    minecraft.setScreen(new DesignerMachineRecipeScreen(parent, recipe, prepared.id(),
                            source(prepared.id())));
                    return;
                }
                var host = BeeDesignerMachineRecipes.host(prepared.recipe());
                BeeDesignerMachineSources.merge(document, imported, prepared,
                        BeeDesignerMachineRuntime.version(host));
                minecraft.setScreen(new DesignerMachineRecipeScreen(parent,
                        document.getAsJsonObject("recipes").getAsJsonObject(prepared.id()), prepared.id(),
                        source(prepared.id())));
            } catch (RuntimeException exception) {
                // Errors from parsing the id, reading the JSON or merging show up as the status
                // instead of escaping the callback.
                failed(exception.getMessage());
            }
        }, this::failed);
    }

    /**
     * Returns null when the document has no machine_sources, or no entry for the id.
     */
    private JsonObject source(String id) {
        return document.has("machine_sources")
                ? document.getAsJsonObject("machine_sources").getAsJsonObject(id) : null;
    }

    private void failed(String error) {
        // Clears the flag too, so the controls work again after an error.
        reading = false;
        status = error;
        refresh();
    }

    private void refresh() {
        // Callbacks can arrive after the user has moved to another screen, and that screen must
        // not be disturbed.
        if (minecraft.screen == this) rebuild();
    }

    @Override
    public void tick() {
        super.tick();
        if (searchAt != 0L && System.currentTimeMillis() >= searchAt) {
            searchAt = 0L;
            rebuild();
        }
    }

    public void onFilesDrop(List<Path> paths) {
        // Only a single dropped file is accepted; the status is set without a rebuild.
        if (paths.size() != 1) {
            status = "designer.error.one_import";
            return;
        }
        // The path is stored so the path field shows the dropped file once the rows are rebuilt.
        options.addProperty("path", paths.getFirst().toString());
        read(paths.getFirst());
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
