/*
 * Drives the bee designer as a player would, on a headless client with its integrated server. Each
 * test gets a new DesignerClientHost from start, and stop closes it after every test, even a
 * failed one. A test opens the designer through the host, clicks and fills widgets found by their
 * translated labels (tr, option, DONE), then checks files under the game directory's bee-designer
 * folder or the server's bee data read through live. Each test waits until the screen or status
 * text it needs is shown before its next step.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.option;
import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bee designer as a player uses it: the headless client plays on its integrated server, the
 * designer item opens the designer, and every flow is driven by clicks and typing on its screens.
 */
@Tag("client")
class BeeDesignerClientTest {
    /**
     * Resolved from the vanilla gui.done key so that clicks by label match the client's language.
     */
    private static final String DONE = Component.translatable("gui.done").getString();
    /**
     * Set again before each test and closed after it, so no test sees another test's world or
     * files.
     */
    private DesignerClientHost host;

    @BeforeEach
    void start() {
        host = new DesignerClientHost();
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void usingTheDesignerItemOpensTheLibrary() {
        BeeDesignerScreen designer = host.open();
        // A null document means the designer opened on the library, not on a bee.
        assertNull(designer.editingDocument());
        // The library's toolbar and the server's catalog of registered bees.
        assertTrue(host.shown(tr("new")), host.describe());
        // The catalog comes from the server, so the test waits for a button for minecraft:bee
        // instead of expecting it on the first frame.
        host.until("the catalog", () -> !host.widgets(DesignerBeeButton.class, bee -> bee.beeId().equals("minecraft:bee")).isEmpty());
    }

    @Test
    void newBeeIsEditedSavedAsDraftCheckedAndApplied() throws IOException {
        host.open();
        host.newBee("custombees:ruby_bee", "Ruby Bee");
        host.fill(tr("primaryColor"), "#AA1133");
        host.click(tr("save_draft"));
        // Drafts are stored by namespace and path: custombees:ruby_bee goes to
        // bee-designer/drafts/custombees/ruby_bee.json.
        Path draft = host.gameDir().resolve("bee-designer/drafts/custombees/ruby_bee.json");
        host.until("the draft file", () -> Files.exists(draft));
        JsonObject saved = JsonParser.parseString(Files.readString(draft)).getAsJsonObject();
        // The saved draft nests the bee's fields under "definition", and the colour is kept as
        // typed.
        assertEquals("#AA1133", saved.getAsJsonObject("definition").get("primaryColor").getAsString());

        host.checkAndApply();
        // After apply, the server's bee data holds the same colour string.
        assertEquals("#AA1133", live("custombees:ruby_bee").getString("primaryColor"));
    }

    @Test
    void newBeeRefusesAnInvalidIdAndANameADraftAlreadyTakes() {
        host.open();
        host.newBee("custombees:pearl_bee", "Pearl Bee");
        host.click(tr("save_draft"));
        // Waiting for the saved status makes sure the draft exists before the name collision is
        // tried.
        host.untilShown(tr("status.draft_saved"));
        host.click(DONE);

        host.click(tr("new"));
        host.until(NewBeeScreen.class);
        // The test expects this id, with an upper-case letter and a space, to be refused with the
        // id error.
        host.fill(tr("id"), "custombees:Pearl Bee");
        host.click(tr("create"));
        host.untilShown(tr("error.id"));
        // Another namespace, but the same bee name (entity.productivebees.pearl_bee) as the draft.
        host.fill(tr("id"), "othermod:pearl");
        host.click(tr("create"));
        host.untilShown(tr("error.name_collision"));
        // Both errors leave the player on the new-bee screen, so no bee is created.
        assertTrue(host.minecraft.screen instanceof NewBeeScreen, host.describe());
    }

    @Test
    void draftReopensFromTheDraftsScreen() {
        host.open();
        host.newBee("custombees:amber_bee", "Amber Bee");
        host.fill(tr("primaryColor"), "#C08020");
        // Closing with unsaved edits offers to save the draft first.
        host.closeSavingDraft();

        BeeDesignerScreen designer = host.reopenDraft("custombees:amber_bee");
        // The reopened draft shows the colour that was saved on close.
        host.untilShown("#C08020");
        assertEquals("custombees:amber_bee", designer.editingDocument().get("id").getAsString());
    }

    @Test
    void beeIsExportedToAFile() throws IOException {
        host.open();
        host.newBee("custombees:opal_bee", "Opal Bee");
        host.click(option("review"));
        host.click(option("checks"));
        host.click(tr("collection_export"));
        host.until(DesignerCollectionScreen.class);
        // In both uses of choose here, the first label is the option shown now and the second is
        // the one to pick.
        host.choose(option("install_datapack"), option("portable"));
        host.fill(tr("credits.pack"), "Opal Pack");
        host.click(tr("collection_preview_export"));
        host.until(DesignerExportPreviewScreen.class);
        host.fill(tr("export_file_name"), "opal");
        // The button's label is built from the file name typed above plus ".zip", so the two must
        // agree.
        host.click(Component.translatable("designer.export_named", "opal.zip").getString());
        // Once written, the page shows where the file went.
        Path export = host.gameDir().resolve("bee-designer/collections/opal.zip");
        host.untilShown(export.toString());
        try (ZipFile zip = new ZipFile(export.toFile())) {
            // The archive must contain bee-collection.json, and that file must name the exported
            // bee.
            String collection = new String(zip.getInputStream(zip.getEntry("bee-collection.json")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(collection.contains("custombees:opal_bee"), collection);
        }
    }

    @Test
    void collectionImportsAsDraftsAndAppliesToTheWorld(@TempDir Path files) throws IOException {
        // The imported file is one JSON object keyed by bee id, with each value a designer
        // document from create.
        JsonObject collection = new JsonObject();
        for (String id : new String[] {"custombees:jade_bee", "custombees:onyx_bee"}) {
            collection.add(id, BeeDesignerDocument.create(id));
        }
        Path file = files.resolve("collection.json");
        Files.writeString(file, collection.toString());

        host.open();
        host.click(tr("import_project"));
        host.until(DesignerImportScreen.class);
        host.fill(tr("local_path"), file.toString());
        host.click(tr("import_action"));
        host.click(tr("batch_import"));
        host.until(DesignerBatchImportScreen.class);
        // Saving writes each imported bee as a draft file, and applying then puts both into the
        // server's bee data.
        host.click(tr("batch_import_save"));
        host.untilShown(tr("batch_import_saved"));
        assertTrue(Files.exists(host.gameDir().resolve("bee-designer/drafts/custombees/jade_bee.json")));
        assertTrue(Files.exists(host.gameDir().resolve("bee-designer/drafts/custombees/onyx_bee.json")));
        host.click(tr("batch_import_apply"));
        host.untilShown(tr("batch_import_applied"));
        // live returns null for a bee the server does not hold, so non-null means the apply
        // reached the world.
        assertNotNull(live("custombees:jade_bee"));
        assertNotNull(live("custombees:onyx_bee"));
    }

    @Test
    void historyListsTheAppliedRevision() {
        host.open();
        host.newBee("custombees:topaz_bee", "Topaz Bee");
        host.checkAndApply();

        host.click(DONE);
        host.choose(tr("catalog_manage"), option("history"));
        host.until(DesignerHistoryScreen.class);
        // The test treats any text containing " · " as a revision row, waits for one, then clicks
        // it to open that revision.
        host.until("a revision", () -> host.find(" · ").isPresent());
        host.click(" · ");
        host.until(DesignerRevisionScreen.class);
        host.untilShown("custombees:topaz_bee");
    }

    @Test
    void recycleBinListsTheArchivedDraft() {
        host.open();
        host.newBee("custombees:coral_bee", "Coral Bee");
        host.click(tr("save_draft"));
        host.untilShown(tr("status.draft_saved"));
        host.click(DONE);
        host.click(tr("catalog_drafts"));
        host.until(DesignerDraftsScreen.class);
        AbstractWidget card = host.widget("custombees:coral_bee");
        // The row's delete icon sits at the right end of the draft's card.
        host.click(host.widgets(AbstractWidget.class, icon -> icon.getMessage().getString().equals(tr("archive_draft"))
                && icon.getY() >= card.getY() && icon.getY() < card.getY() + card.getHeight()).getFirst());
        host.until(DesignerConfirmationScreen.class);
        host.click(tr("confirm_action"));
        host.until(DesignerDraftsScreen.class);
        // The list is refreshed after the confirmation, so the test waits for the id to disappear.
        host.until("the draft to leave the list", () -> host.find("custombees:coral_bee").isEmpty());

        host.click(tr("recycle_bin"));
        host.until(DesignerRecycleScreen.class);
        host.until("the archived draft", () -> host.find("custombees:coral_bee").isPresent());
    }

    @Test
    void settingsChangeTheTheme() throws IOException {
        host.open();
        String theme = DesignerPreferences.text("theme");
        // The test switches from whichever theme is stored now, so it works whether the stored
        // theme starts as dark or light.
        String next = theme.equals("dark") ? "light" : "dark";
        // The title colour is read before the change so that the check at the end can see it
        // differ.
        int titleColor = titleColor();
        host.click(tr("settings"));
        host.until(DesignerSettingsScreen.class);
        host.choose(option(theme), option(next));
        host.click(tr("settings_save"));
        host.untilShown(tr("status.preferences_saved"));
        JsonObject preferences = JsonParser.parseString(Files.readString(
                host.gameDir().resolve("bee-designer/preferences.json"))).getAsJsonObject();
        // The saved preferences file must record the new theme.
        assertEquals(next, preferences.get("theme").getAsString());
        host.click(DONE);
        host.until(BeeDesignerScreen.class);
        assertNotEquals(titleColor, titleColor());
    }

    // ---- steps ----

    /** The colour the open designer page draws its title in. */
    private int titleColor() {
        // A frame is drawn first so that the recorded draw calls come from the page as it is now.
        host.frame();
        return host.drawn(tr("title")).color();
    }

    /** The bee's data as the server's bee registry holds it now, or null. */
    private CompoundTag live(String id) {
        // The server is read through onServer, and the null from getData for an unknown id is
        // passed through.
        return host.onServer(() -> BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(id)));
    }
}
