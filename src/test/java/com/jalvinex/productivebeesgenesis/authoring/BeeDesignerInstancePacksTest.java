/*
 * Builds an installed bee-designer datapack folder inside a temporary game directory, points FML's
 * global game-dir paths at it, and starts a server on a world there. The first run checks that the
 * folder becomes the last selected pack, cannot be removed, and supplies its bee's data. The
 * folder is then moved and replaced by a symbolic link, and a second server run checks that the
 * pack is not available and the bee is not loaded. The real game directory is captured when the
 * test instance is built and restored after each test, because loadAbsolutePaths changes state
 * that later tests share.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bees installed for the whole game instance, in {@code <game dir>/datapacks/bee-designer}, load in every world. */
class BeeDesignerInstancePacksTest {
    private static final ResourceLocation RUBY = ResourceLocation.parse("productivebeesgenesis:ruby_bee");

    @TempDir
    Path game;
    /**
     * Read before any test changes FMLPaths, so restoreGameDir can put the global paths back
     * afterwards.
     */
    private final Path gameDir = FMLPaths.GAMEDIR.get();

    @AfterEach
    void restoreGameDir() {
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    @Test
    void theInstalledBeesFolderIsARequiredPackOnTopOfEveryWorld() throws IOException {
        Path installed = game.resolve("datapacks/bee-designer");
        Files.createDirectories(installed.resolve("data/productivebeesgenesis/productivebees"));
        Files.writeString(installed.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"installed bees\"}}");
        Files.writeString(installed.resolve("data/productivebeesgenesis/productivebees/ruby_bee.json"), "{\"primaryColor\":\"#112233\"}");
        // Repoints FML's game directory at the temporary one after the folder is written and
        // before the server starts, so the server finds the installed folder.
        FMLPaths.loadAbsolutePaths(game);

        try (TestHost host = new TestHost(game.resolve("world"))) {
            List<String> selected = List.copyOf(host.server.getPackRepository().getSelectedIds());
            // Being last among the selected ids places the installed pack above the world's own
            // packs.
            assertEquals("bee-designer/installed", selected.getLast());
            assertEquals("#112233", BeeReloadListener.INSTANCE.getData(RUBY).getString("primaryColor"));
            // removePack answers false, so the pack cannot be deselected and stays required.
            assertFalse(host.server.getPackRepository().removePack("bee-designer/installed"));
        }

        // A folder reached through a link is refused.
        Path elsewhere = Files.move(installed, game.resolve("elsewhere"));
        // The link sits at the same path the real folder used, so only the link itself separates
        // this run from the first.
        Files.createSymbolicLink(installed, elsewhere);
        try (TestHost host = new TestHost(game.resolve("world"))) {
            assertFalse(host.server.getPackRepository().isAvailable("bee-designer/installed"));
            // A null result also shows that the bee loaded by the first server run did not carry
            // over into this one.
            assertNull(BeeReloadListener.INSTANCE.getData(RUBY));
        }
    }
}
