package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.option;
import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.jalvinex.productivebeesgenesis.config.ModConfig;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The designer's library, recycle bin, deletion, Myriad and tour pages as a player clicks through
 * them: the headless client plays on its integrated server and every step is a click or typing.
 */
@Tag("client")
class BeeDesignerLibraryClientTest {
    private static final String DONE = Component.translatable("gui.done").getString();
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
    void libraryCopyTakesAFreeIdFromTheServerAndAppliesUnderIt() {
        host.open();
        host.newBee("custombees:garnet_bee", "Garnet Bee");
        host.fill(tr("primaryColor"), "#992233");
        host.checkAndApply();
        host.click(DONE);

        tileAction("custombees:garnet_bee", "copy");
        host.until(NewBeeScreen.class);
        // Create waits for the server's copy_id reply.
        clickWhenActive(tr("create"));
        BeeDesignerScreen designer = host.until(BeeDesignerScreen.class);
        assertEquals("custombees:garnet_bee_copy", designer.editingDocument().get("id").getAsString());
        host.checkAndApply();
        CompoundTag live = live("custombees:garnet_bee_copy");
        assertNotNull(live);
        assertEquals("#992233", live.getString("primaryColor"));
        assertNotNull(live("custombees:garnet_bee"));
    }

    @Test
    void draftOfAnAppliedBeeReopensOnTheServersCopy() {
        host.open();
        host.newBee("custombees:jasper_bee", "Jasper Bee");
        host.checkAndApply();
        host.click(option("basics"));
        host.fill(tr("primaryColor"), "#A03010");
        host.closeSavingDraft();

        // The draft of a bee the world has is merged onto the server's copy once its detail arrives.
        BeeDesignerScreen designer = host.reopenDraft("custombees:jasper_bee");
        host.untilShown("#A03010");
        assertEquals("custombees:jasper_bee", designer.editingDocument().get("id").getAsString());
    }

    @Test
    void publishedBeeIsDeletedThroughItsThreeConfirmationsAndApply() {
        host.open();
        host.newBee("custombees:basalt_bee", "Basalt Bee");
        host.checkAndApply();
        host.click(DONE);

        tileAction("custombees:basalt_bee", "delete_bee");
        // The last step needs the bee's id typed exactly.
        confirmDeletion("custombees:basalt");
        host.untilShown(tr("error.delete_phrase"));
        host.fill(tr("delete_identity"), "custombees:basalt_bee");
        host.click(tr("delete_stage"));
        host.until(BeeDesignerScreen.class);
        host.untilShown(tr("delete_pending"));
        assertFalse(deletedInWorld("custombees:basalt_bee"));

        applyDeletion();
        assertTrue(deletedInWorld("custombees:basalt_bee"));
    }

    @Test
    void recycleBinCopiesAndRestoresABeeRetiredInTheWorld() {
        host.open();
        host.newBee("custombees:flint_bee", "Flint Bee");
        host.checkAndApply();
        host.click(DONE);
        tileAction("custombees:flint_bee", "delete_bee");
        confirmDeletion("custombees:flint_bee");
        host.untilShown(tr("delete_pending"));
        applyDeletion();
        host.click(DONE);

        // The world's trash lists the bee with restore, copy and purge buttons in one row.
        trashAction(tr("copy_short"));
        host.until(NewBeeScreen.class);
        host.until("the copy's id", () -> host.find(tr("create")).map(create -> create.active).orElse(false));
        host.untilShown("custombees:flint_bee_copy");
        host.click(Component.translatable("gui.cancel").getString());
        host.until(BeeDesignerScreen.class);

        trashAction(tr("restore_bee"));
        BeeDesignerScreen designer = host.until(BeeDesignerScreen.class);
        host.until("the restored bee", () -> designer.editingDocument() != null
                && !BeeDesignerLifecycle.deleted(designer.editingDocument()));
        assertEquals("custombees:flint_bee", designer.editingDocument().get("id").getAsString());
        host.checkAndApply();
        assertFalse(deletedInWorld("custombees:flint_bee"));
    }

    @Test
    void myriadTabAndRandomFilterSaveTheServerConfig() {
        host.open();
        host.click(option("myriad"));
        host.until("the Myriad values", () -> host.find(tr("primaryColor")).isPresent());
        host.fill(tr("primaryColor"), "#335577");
        host.click(tr("save_myriad"));
        host.untilShown(tr("status.myriad_saved"));
        assertEquals("#335577", host.onServer(ModConfig.SERVER.primaryColor::get));

        host.click(tr("random_filter"));
        host.until(DesignerFilterScreen.class);
        host.untilShown(tr("filter_loaded"));
        host.click(option("filter.BLACKLIST"));
        host.click(tr("filter_manual"));
        host.fill(tr("id"), "productivebees:iron");
        host.click(tr("add"));
        host.click(tr("save"));
        host.untilShown(tr("filter_saved"));
        assertEquals(ModConfig.FilterMode.BLACKLIST, host.onServer(ModConfig.SERVER.myriadCreationsFilterMode::get));
        assertEquals(List.of("productivebees:iron"), host.onServer(ModConfig.SERVER.myriadCreationsFilteredBeeTypes::get));
    }

    @Test
    void tourStepsThroughTheEditorAndIsMarkedSeen() throws IOException {
        // A player who has not taken the tour yet (other tests share the client's preferences):
        // the library offers it.
        DesignerPreferences.load();
        DesignerPreferences.set("tutorial_seen", false);
        Files.deleteIfExists(host.gameDir().resolve("bee-designer/preferences.json"));
        BeeDesignerScreen designer = host.open();
        host.newBee("custombees:mica_bee", "Mica Bee");
        host.click(DONE);
        host.click(tr("catalog_tutorial"));
        host.untilShown(tr("tutorial.live.workspace.title"));
        // Alt+Right is Next; the twelfth step hands over to Apply, and Next there ends the tour.
        for (int step = 1; step < 12; step++) {
            host.key(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT_ALT);
        }
        host.untilShown(tr("tutorial.live.deliver.title"));
        host.key(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT_ALT);
        host.until("the tour to end", () -> designer.tutorial == null);
        host.until("the saved preferences", this::seenInPreferencesFile);
    }

    @Test
    void appliedNamesReachTheClientLanguage() {
        host.open();
        host.newBee("custombees:quartz_bee", "Quartz Bee");
        host.checkAndApply();
        String key = BeeDesignerDocument.translationKey("custombees:quartz_bee");
        host.until("the registered name", () -> Language.getInstance().getOrDefault(key, "").equals("Quartz Bee"));
    }

    // ---- steps ----

    /** On the delete page: Next through the server's two reviews, then the typed id and Delete. */
    private void confirmDeletion(String typed) {
        host.until(DesignerDeleteScreen.class);
        for (int step = 2; step <= 3; step++) {
            // Next works once the server's review of the step has arrived.
            clickWhenActive(tr("delete_next"));
            host.untilShown(Component.translatable("designer.delete_step", step, 3).getString());
        }
        host.fill(tr("delete_identity"), typed);
        clickWhenActive(tr("delete_stage"));
    }

    /** On the staged deletion: applies it to the world. */
    private void applyDeletion() {
        host.click(tr("apply"));
        host.until(DesignerConfirmationScreen.class);
        host.click(tr("confirm_action"));
        host.untilShown(tr("status.delete_applied"));
    }

    /** In the library: searches for the bee, opens its tile's menu and picks the action. */
    private void tileAction(String id, String action) {
        host.fill(tr("search"), id);
        host.until("the library tile of " + id,
                () -> !host.widgets(DesignerBeeButton.class, bee -> bee.beeId().equals(id)).isEmpty());
        host.pick(() -> {
            DesignerBeeButton tile = host.widgets(DesignerBeeButton.class, bee -> bee.beeId().equals(id)).getFirst();
            return host.widgets(AbstractWidget.class, menu -> DesignerClientHost.label(menu).equals("⋯")
                    && menu.getY() >= tile.getY() && menu.getY() < tile.getY() + tile.getHeight()
                    && menu.getX() > tile.getX()).getFirst();
        }, option(action));
    }

    /** Opens the recycle bin from the library and clicks a button of the (only) bee in the world's trash. */
    private void trashAction(String action) {
        host.choose(tr("catalog_manage"), option("recycle_bin"));
        host.until(DesignerRecycleScreen.class);
        host.until("the world's trash", () -> host.find(tr("recycle_purge_world")).isPresent());
        AbstractWidget purge = host.widget(tr("recycle_purge_world"));
        host.click(host.widgets(AbstractWidget.class, button -> DesignerClientHost.label(button).equals(action)
                && button.getY() == purge.getY()).getFirst());
    }

    /** Waits until the widget labelled with this text is active, then clicks it. */
    private void clickWhenActive(String text) {
        host.until("\"" + text + "\" to be active", () -> host.find(text).map(widget -> widget.active).orElse(false));
        host.click(text);
    }

    /** The bee's data as the server's bee registry holds it now, or null. */
    private CompoundTag live(String id) {
        return host.onServer(() -> BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(id)));
    }

    private boolean seenInPreferencesFile() {
        try {
            return JsonParser.parseString(Files.readString(host.gameDir().resolve("bee-designer/preferences.json")))
                    .getAsJsonObject().get("tutorial_seen").getAsBoolean();
        } catch (IOException missing) {
            return false;
        }
    }

    private boolean deletedInWorld(String id) {
        return host.onServer(() -> BeeDesignerLifecycle.deleted(ResourceLocation.parse(id)));
    }
}
