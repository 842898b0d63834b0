package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.option;
import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The bee designer's editor tools as a player uses them on the headless client: edit history,
 * change list and preview, the runtime data viewer, auto-save with recovery of unfinished
 * sub-page input, and installs through the export preview.
 */
@Tag("client")
class BeeDesignerEditorToolsClientTest {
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
    void changeListLeadsToTheFieldAndEditHistoryRestoresAnEarlierState() {
        BeeDesignerScreen designer = host.open();
        host.newBee("custombees:history_bee", "History Bee");
        String original = primaryColor(designer);
        host.fill(tr("primaryColor"), "#AA1133");
        // From another tab, the status line opens the list of changes; a change leads back to its field.
        host.click(option("review"));
        host.clickText(tr("status.draft"));
        host.until(DesignerChangesScreen.class);
        host.click("#AA1133");
        host.until(BeeDesignerScreen.class);
        host.untilShown(Component.translatable("designer.located", option("basics") + " › " + tr("primaryColor")).getString());

        host.click(tr("edit_history"));
        host.until(DesignerEditHistoryScreen.class);
        host.untilShown(tr("primaryColor") + ": " + original + " → #AA1133");
        host.click(tr("history_initial"));
        host.until(BeeDesignerScreen.class);
        // The entry is put back once the history page has left.
        host.until("the original colour back", () -> original.equals(primaryColor(designer)));
    }

    @Test
    void previewToolDrawsTheEditedDefinition() {
        host.open();
        host.newBee("custombees:preview_bee", "Preview Bee");
        host.click(tr("advanced"));
        host.fill(tr("beeTexture"), "custombees:textures/entity/preview_bee");
        host.click(tr("preview"));
        host.until(DesignerPreviewScreen.class);
        // The preview bee reads the unapplied definition: its texture is looked up (and, headless, missing).
        host.untilShown(Component.translatable("designer.error.preview_resource",
                "custombees:textures/entity/preview_bee.png").getString());
    }

    @Test
    void runtimeDataShowsTheServersDataForTheBee() {
        host.open();
        host.newBee("custombees:runtime_bee", "Runtime Bee");
        host.fill(tr("primaryColor"), "#11AA33");
        host.click(option("review"));
        host.click(option("checks"));
        host.click(option("review_more"));
        // A bee never applied has no runtime data yet.
        host.click(tr("runtime_data"));
        host.untilShown(tr("draft_only"));

        host.checkAndApply();
        host.click(tr("runtime_data"));
        host.until(DesignerJsonScreen.class);
        host.untilShown("\"runtime\": {");
        assertTrue(host.shown("\"primaryColor\": \"#11AA33\","), host.describe());
    }

    @Test
    void unfinishedJsonEditIsAutoSavedAndOfferedBackAfterTheGameQuit() throws IOException {
        host.open();
        // The shortest auto-save interval the settings offer (the designer reads its preferences on opening).
        double interval = DesignerPreferences.number("auto_save_ms");
        DesignerPreferences.set("auto_save_ms", 15_000);
        try {
            host.newBee("custombees:recovery_bee", "Recovery Bee");
            host.click(tr("advanced"));
            host.click(tr("edit_definition"));
            host.until(DesignerJsonScreen.class);
            host.click(tr("edit_json"));
            host.type("unfinished");
            Path draft = host.gameDir().resolve("bee-designer/drafts/custombees/recovery_bee.json");
            host.until("the auto-saved draft", () -> Files.exists(draft));
            JsonObject saved = JsonParser.parseString(Files.readString(draft)).getAsJsonObject();
            assertTrue(String.valueOf(saved.get("_editor_recovery")).contains("unfinished"), saved.toString());
        } finally {
            DesignerPreferences.set("auto_save_ms", interval);
        }
        // The game quits with the JSON page still open, then the player plays again.
        host.close();
        host = new DesignerClientHost();
        host.open();
        host.click(tr("catalog_drafts"));
        host.until(DesignerDraftsScreen.class);
        host.click("custombees:recovery_bee");
        host.until(DesignerJsonScreen.class);
        host.untilShown(tr("recovered_json_help"));
        assertTrue(host.shown("unfinished"), host.describe());
    }

    @Test
    void installWritesThePlannedFilesUnderTheGameFolder() {
        host.open();
        host.newBee("custombees:install_bee", "Install Bee");
        host.click(option("review"));
        host.click(option("checks"));
        host.click(tr("collection_export"));
        host.until(DesignerCollectionScreen.class);
        host.fill(tr("credits.pack"), "Install Pack");
        Path datapack = host.gameDir().resolve("datapacks/bee-designer");
        install(datapack);
        assertTrue(Files.exists(datapack.resolve("pack.mcmeta")));
        assertTrue(Files.exists(datapack.resolve("data/custombees/productivebees/install_bee.json")));

        host.click(tr("back"));
        host.until(DesignerCollectionScreen.class);
        host.choose(option("install_datapack"), option("install_kubejs"));
        Path kubejs = host.gameDir().resolve("kubejs");
        install(kubejs);
        assertTrue(Files.exists(kubejs.resolve("data/custombees/productivebees/install_bee.json")));
        assertTrue(Files.exists(kubejs.resolve("server_scripts/bee_designer/recipes/custombees/bee_designer/install_bee/production/main/comb.js")));
    }

    // ---- steps ----

    /** From the collection page: the install preview plans the bee's file as new under the target, and Install writes it. */
    private void install(Path target) {
        host.click(tr("install_preview"));
        host.until(DesignerExportPreviewScreen.class);
        host.untilShown(Component.translatable("designer.install_target", target.toString()).getString());
        host.untilShown(tr("install_operation.create") + " · " + tr("export_list_type_bee"));
        host.click(tr("install_confirm"));
        host.untilShown(Component.translatable("designer.install_complete", target.toString()).getString());
    }

    private static String primaryColor(BeeDesignerScreen designer) {
        return designer.editingDocument().getAsJsonObject("definition").get("primaryColor").getAsString();
    }
}
