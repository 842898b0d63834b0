/*
 * Drives the designer's project pages on a headless client that plays on its integrated server,
 * one host per test. Each test builds its own DesignerClientHost, sometimes with a world setup,
 * and then clicks and types through the pages. The test then checks either text drawn on screen or
 * JSON files the pages wrote under the game directory. The step helpers move between pages and
 * find widgets by label and screen position. The file helpers prepare what the pages read: a mod
 * jar, datapack files and collection files.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.option;
import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's project pages as a player clicks through them: other game instances, where a
 * bee's files come from, the designer's folders, machine recipe scripts, batch imports and recipe
 * templates. The headless client plays on its integrated server; every step is a click or typing.
 */
@Tag("client")
class BeeDesignerProjectClientTest {
    private DesignerClientHost host;

    @AfterEach
    void stop() {
        // The null check covers a test whose host constructor threw before the field was set.
        if (host != null) host.close();
    }

    @Test
    void otherInstanceListsItsBeesAndOneComesInAsADraft() throws IOException {
        // Made first because the sibling instance path below is derived from the host's game
        // directory.
        host = new DesignerClientHost();
        // Another game instance beside this one: a mod jar with a bee, its name and a broken recipe
        // file (one problem, not a failed catalog), and a datapack with another bee.
        Path instance = host.gameDir().resolveSibling(host.gameDir().getFileName() + "-other");
        // The finally removes the sibling instance folder whether or not the assertions pass.
        try {
            jar(instance.resolve("mods/otherbees.jar"), Map.of(
                    "META-INF/mods.toml", "modLoader=\"javafml\"\n[[mods]]\nmodId=\"otherbees\"\n",
                    "data/otherbees/productivebees/marble_bee.json", "{\"flowerType\":\"blocks\"}",
                    "assets/otherbees/lang/en_us.json", "{\"entity.productivebees.marble_bee\":\"Marble Bee\"}",
                    "data/otherbees/recipe/broken.json", "{"));
            write(instance.resolve("datapacks/slate/data/otherbees/productivebees/slate_bee.json"),
                    "{\"flowerType\":\"blocks\",\"primaryColor\":\"#556677\"}");

            host.open();
            host.click(tr("catalog_instances"));
            host.until(DesignerInstanceScreen.class);
            host.until("the other instance", () -> host.find(instance.getFileName().toString()).isPresent());
            host.click(instance.getFileName().toString());
            host.until(DesignerInstanceBeesScreen.class);
            // Two matches the bees planted here, marble_bee in the jar and slate_bee in the
            // datapack.
            host.untilShown(Component.translatable("designer.instance_bee_count", 2, 0).getString());
            assertTrue(host.shown("Marble Bee"), host.describe());
            assertTrue(host.shown(tr("origin.mod")), host.describe());
            assertTrue(host.shown(tr("instance_pack_resource")), host.describe());

            // Only the slate tile is selected before the batch import, which is why no marble_bee
            // draft may appear afterwards.
            host.click(host.widgets(DesignerBeeButton.class, bee -> bee.beeId().equals("otherbees:slate_bee")).getFirst());
            host.click(tr("batch_import"));
            host.until(DesignerBatchImportScreen.class);
            host.click(tr("batch_import_save"));
            host.untilShown(tr("batch_import_saved"));
            // Drafts are stored as drafts/<namespace>/<path>.json under bee-designer, so
            // otherbees:slate_bee lands at otherbees/slate_bee.json.
            JsonObject draft = json(host.gameDir().resolve("bee-designer/drafts/otherbees/slate_bee.json"));
            assertEquals("#556677", draft.getAsJsonObject("definition").get("primaryColor").getAsString());
            // The draft keeps where it came from: the datapack folder name prefixed with
            // file/datapacks.
            assertEquals("file/datapacks/slate", draft.getAsJsonObject("_editor_origin").get("source_pack").getAsString());
            assertFalse(Files.exists(host.gameDir().resolve("bee-designer/drafts/otherbees/marble_bee.json")));
        } finally {
            delete(instance);
        }
    }

    @Test
    void sourceFilesShowTheDatapackFileOfABeesDefinition() {
        // The world gets a datapack holding shale_bee's definition; the path below expects it
        // under datapacks/apiary in the world folder.
        host = new DesignerClientHost(world -> MekApiaryTest.pack(world,
                Map.of("custombees/productivebees/shale_bee.json", "{\"flowerType\":\"blocks\"}")));
        // Absolute and normalized so the string matches the path text the origins page draws.
        Path file = host.server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .resolve("datapacks/apiary/data/custombees/productivebees/shale_bee.json");
        host.open();
        host.fill(tr("search"), "custombees:shale_bee");
        // The tile shows up only once the search has filtered the library, so the click waits for
        // it.
        host.until("the bee's tile", () -> !host.widgets(DesignerBeeButton.class,
                bee -> bee.beeId().equals("custombees:shale_bee")).isEmpty());
        host.click(host.widgets(DesignerBeeButton.class, bee -> bee.beeId().equals("custombees:shale_bee")).getFirst());
        BeeDesignerScreen designer = host.until(BeeDesignerScreen.class);
        // The bee's document arrives after the editor opens; the source files page is opened only
        // once it is there.
        host.until("the bee's document", () -> designer.editingDocument() != null);
        host.click(tr("source_files"));
        host.until(DesignerOriginsScreen.class);
        host.untilShown(file.toString());
    }

    @Test
    void fileLocationsListTheDesignersFoldersUnderTheGameDirectory() throws IOException {
        host = new DesignerClientHost();
        // Normalized the same way as the paths the file locations page draws, so the text lookups
        // below match.
        Path workspace = host.gameDir().toAbsolutePath().normalize().resolve("bee-designer");
        Path world = host.server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path themes = workspace.resolve("themes");
        // Removing themes first means the folder can only exist later if the Open folder button
        // created it.
        delete(themes);
        host.open();
        host.click(tr("catalog_drafts"));
        host.until(DesignerDraftsScreen.class);
        host.click("i");
        host.until(DesignerFileLocationsScreen.class);
        // Each expected folder is looked up by its full path text, scrolling the list to reach it.
        for (Path folder : List.of(workspace.resolve("drafts"), workspace.resolve("collections"),
                workspace.resolve("machine-exports"), host.gameDir().toAbsolutePath().normalize().resolve("datapacks/bee-designer"),
                world.resolve("datapacks"), themes)) {
            host.scrollToText(folder.toString());
        }
        // The Open folder button under a workspace folder creates it first.
        host.click(below(themes.toString(), tr("open_folder")));
        host.until("the themes folder", () -> Files.isDirectory(themes));
    }

    @Test
    void machineScriptRecipeIsImportedIntoTheBeeAndExportedAgain(@TempDir Path files) throws IOException {
        host = new DesignerClientHost();
        // Two recipe chains: a literal centrifuge chain, and a mixer chain inside an if block.
        Path script = files.resolve("machines.js");
        write(script, """
                ServerEvents.recipes(event => {
                  event.recipes.modern_industrialization.centrifuge(8, 200)
                    .itemIn('minecraft:honeycomb')
                    .itemOut('productivebees:spawn_egg_configurable_bee[minecraft:entity_data={id:"productivebees:configurable_bee",type:"custombees:cobalt_bee"}]')
                    .id('custombees:cobalt_from_comb')
                  if (event) { event.recipes.modern_industrialization.mixer(2, 100).itemIn('minecraft:sand') }
                })
                """);
        host.open();
        host.newBee("custombees:cobalt_bee", "Cobalt Bee");
        host.click(option("acquisition"));
        host.click(tr("machine_import"));
        host.until(DesignerMachineImportScreen.class);
        host.fill(tr("local_path"), script.toString());
        host.click(tr("machine_read_source"));
        // The literal chain is read; the one inside the if is kept unread, with its line.
        host.untilShown("machines.js · 2");
        // L6 is the if line of the script, counting the ServerEvents line as L1.
        host.untilShown("L6 · Conditional or function body preserved without evaluation");
        // Picks the import button in the row at or below the recipe id, so the right recipe is
        // imported.
        host.click(below("custombees:cobalt_from_comb", tr("machine_import_one")));
        host.until(DesignerMachineRecipeScreen.class);
        host.click(Component.translatable("gui.done").getString());
        BeeDesignerScreen designer = host.until(BeeDesignerScreen.class);
        JsonObject document = designer.editingDocument();
        // The recipe type comes from the chain's namespace and machine name,
        // modern_industrialization plus centrifuge.
        assertEquals("modern_industrialization:centrifuge",
                document.getAsJsonObject("recipes").getAsJsonObject("custombees:cobalt_from_comb").get("type").getAsString());
        // Only the script's file name is kept as the source, not the temporary folder it was read
        // from.
        assertEquals("machines.js", document.getAsJsonObject("machine_sources")
                .getAsJsonObject("custombees:cobalt_from_comb").get("source_file").getAsString());

        // Export writes the bee's machine recipes as a script of its own.
        host.click(tr("machine_export"));
        // The status text names the written script; its path is found by its machine-exports
        // folder prefix.
        String exports = host.gameDir().resolve("bee-designer/machine-exports").toString();
        host.until("the exported script", () -> host.shown(exports));
        String shown = host.texts().stream().filter(text -> text.contains(exports)).findFirst().orElseThrow();
        // Cutting the shown text from the folder prefix onward yields the file path, e.g.
        // "Exported /g/bee-designer/machine-exports/a.js" gives
        // "/g/bee-designer/machine-exports/a.js".
        String exported = Files.readString(Path.of(shown.substring(shown.indexOf(exports))));
        assertTrue(exported.contains("event.custom(") && exported.contains("custombees:cobalt_from_comb"), exported);
    }

    @Test
    void batchImportCopiesOrSkipsBeesThatConflictWithLocalDrafts(@TempDir Path files) throws IOException {
        host = new DesignerClientHost();
        Path file = collection(files, BeeDesignerDocument.create("custombees:beryl_bee"),
                BeeDesignerDocument.create("custombees:zircon_bee"));
        host.open();
        // The first import saves both bees as drafts, so the second import below meets two
        // conflicts.
        batchImport(file);
        host.click(tr("batch_import_save"));
        host.untilShown(tr("batch_import_saved"));
        backToLibrary();

        // The same collection again: both bees now have local drafts.
        batchImport(file);
        // A conflicting bee is offered under its id with a _copy suffix.
        host.untilShown("custombees:beryl_bee → custombees:beryl_bee_copy");
        host.untilShown("custombees:zircon_bee → custombees:zircon_bee_copy");
        // With skip chosen the count is built from 0 and 2, matching both bees skipped.
        pick("copy_conflicts", "skip_conflicts");
        host.untilShown(Component.translatable("designer.batch_import_count", 0, 2).getString());
        host.untilShown(Component.translatable("designer.import_skipped_bee", "custombees:beryl_bee").getString());
        // Back to copying before saving, so the copies below get written.
        pick("skip_conflicts", "copy_conflicts");
        host.click(tr("batch_import_save"));
        host.untilShown(tr("batch_import_saved"));
        JsonObject copy = json(host.gameDir().resolve("bee-designer/drafts/custombees/beryl_bee_copy.json"));
        assertEquals("custombees:beryl_bee_copy", copy.get("id").getAsString());
        // A copied draft records the id it was copied from.
        assertEquals("custombees:beryl_bee", copy.getAsJsonObject("_editor_migration").get("source_id").getAsString());
    }

    @Test
    void recipeTemplateIsCopiedToTheOtherSelectedDrafts(@TempDir Path files) throws IOException {
        host = new DesignerClientHost();
        JsonObject lapis = BeeDesignerDocument.create("custombees:lapis_bee");
        lapis.getAsJsonObject("names").addProperty("en_us", "Lapis Bee");
        // addRecipe returns the new recipe's id; it is used below as the shown text and to build
        // the copied recipe's key.
        String breeding = BeeDesignerDocument.addRecipe(lapis, "productivebees:bee_breeding");
        JsonObject agate = BeeDesignerDocument.create("custombees:agate_bee");
        agate.getAsJsonObject("names").addProperty("en_us", "Agate Bee");
        host.open();
        batchImport(collection(files, lapis, agate));
        host.click(tr("batch_import_save"));
        host.untilShown(tr("batch_import_saved"));
        backToLibrary();

        host.click(tr("catalog_drafts"));
        host.until(DesignerDraftsScreen.class);
        for (String name : new String[] {"Lapis Bee", "Agate Bee"}) {
            // Each bee's select control is waited for by its name before it is clicked.
            host.until(name, () -> host.find(Component.translatable("designer.collection_select_named", name).getString()).isPresent());
            host.click(Component.translatable("designer.collection_select_named", name).getString());
        }
        host.click(tr("drafts_export_short"));
        host.until(DesignerCollectionScreen.class);
        // The page shows progress built from 2, 2 and 0 once both selected drafts are in the
        // collection.
        host.untilShown(Component.translatable("designer.collection_progress", 2, 2, 0).getString());
        host.click(tr("recipe_batch"));
        host.until(DesignerRecipeBatchScreen.class);
        host.untilShown(breeding);
        host.click(tr("recipe_batch_save"));
        // The saved count is built from 2 and 0 for the two selected drafts.
        host.untilShown(Component.translatable("designer.recipe_batch_saved", 2, 0).getString());
        // Agate's draft gets a copy under its own recipe folder, breeding Agate instead of Lapis.
        JsonObject copy = json(host.gameDir().resolve("bee-designer/drafts/custombees/agate_bee.json"))
                .getAsJsonObject("recipes").getAsJsonObject("custombees:bee_designer/agate_bee/template/" + breeding.replace(':', '/'));
        // The copy's key puts the template id, with ':' turned into '/', under agate_bee's
        // template folder, and its offspring is switched to agate_bee.
        assertEquals("custombees:agate_bee", copy.get("offspring").getAsString());
    }

    // ---- steps ----

    /** From the library: imports the collection file and opens its batch import. */
    private void batchImport(Path file) {
        // Loads the file through the import page, whose batch import button then opens the batch
        // page for it.
        host.click(tr("import_project"));
        host.until(DesignerImportScreen.class);
        host.fill(tr("local_path"), file.toString());
        host.click(tr("import_action"));
        host.click(tr("batch_import"));
        host.until(DesignerBatchImportScreen.class);
    }

    /** From the batch import: back through the import page to the library. */
    private void backToLibrary() {
        host.click(tr("back"));
        host.until(DesignerImportScreen.class);
        host.click(Component.translatable("gui.cancel").getString());
        host.until(BeeDesignerScreen.class);
    }

    /** Switches a choice from its current value to the next, as segments or as a dropdown. */
    private void pick(String current, String next) {
        // A choice shown as segments offers the next option as its own button; otherwise it is a
        // dropdown labelled with the current option.
        if (host.find(option(next)).isPresent()) host.click(option(next));
        else host.choose(option(current), option(next));
    }

    /**
     * The first widget labelled {@code label} in the rows at or below the drawn {@code text},
     * scrolled into view.
     */
    private AbstractWidget below(String text, String label) {
        // The text is scrolled into view first so its drawn y is current.
        host.scrollToText(text);
        int y = host.drawn(text).y();
        DesignerFormScreen form = (DesignerFormScreen) host.minecraft.screen;
        // The 4-pixel slack admits a button on the same row that starts slightly above the text;
        // the lowest qualifying top wins, i.e. the nearest row.
        AbstractWidget widget = host.widgets(AbstractWidget.class, candidate -> candidate.visible
                        && DesignerClientHost.label(candidate).equals(label) && top(form, candidate) >= y - 4)
                .stream().min(Comparator.comparingInt(candidate -> top(form, candidate)))
                .orElseGet(() -> fail("no \"" + label + "\" below \"" + text + "\" on " + host.describe()));
        // A widget still hidden by the form's scrolling gets one wheel step down, and the search
        // starts over from the scrolled text.
        if (DesignerClientHost.hidden(form, widget)) {
            host.wheel(form, true);
            return below(text, label);
        }
        return widget;
    }

    private static int top(DesignerFormScreen form, AbstractWidget widget) {
        // The widget's rectangle goes through screenArea, and its y is compared with the drawn
        // text's y.
        return form.screenArea(new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight())).getY();
    }

    // ---- files ----

    /** A collection file holding the documents by id. */
    private static Path collection(Path folder, JsonObject... documents) throws IOException {
        JsonObject collection = new JsonObject();
        // Keyed by id; documents sharing an id leave only the last, since JsonObject.add replaces
        // an existing member.
        for (JsonObject document : documents) collection.add(document.get("id").getAsString(), document);
        // Always named collection.json, so a second call in the same folder overwrites the first
        // file.
        Path file = folder.resolve("collection.json");
        write(file, collection.toString());
        return file;
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static void write(Path file, String text) throws IOException {
        // Creates missing parent folders so callers can write deep datapack paths directly.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static void jar(Path file, Map<String, String> entries) throws IOException {
        Files.createDirectories(file.getParent());
        // Resources close in reverse order, so the zip stream finishes its directory before the
        // file stream closes.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var entry : entries.entrySet()) {
                // Each entry's text is stored as UTF-8 bytes under its path inside the jar.
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    private static void delete(Path root) throws IOException {
        // A missing root is a no-op, so cleanup works for folders that were never created.
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order deletes children before their parents, e.g. a/b/c.json, then a/b,
            // then a; the list is collected before any delete.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
