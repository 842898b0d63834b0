/*
 * Checks the catalog of resource recipes that the server sends players as pages, on join and after
 * a reload. Each page carries an index, a total, one recipe and the catalog revision. pages
 * collects the payloads recorded for a player, keeping only catalog pages. The second call sees
 * only the pages sent after the reload.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceCatalogSyncTest {
    @TempDir
    Path world;

    @Test
    void playersGetTheRecipeCatalogOnJoinAndAfterEveryReload() throws IOException {
        // Writes the resource_test pack with its stone_energy recipe; the stone_bee recipe is then
        // added to the same folder.
        ResourceCommandsTest.energyRecipe(world);
        Path recipes = world.resolve("datapacks/resource_test/data/resource_test/recipe");
        Files.writeString(recipes.resolve("stone_bee.json"), """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700", "chance": 0.25}]}""");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            // The revision read after Alex joins is the one the join pages must carry.
            long revision = ProductiveBeesGenesis.RECIPE_VERSION.get();
            List<ResourceCatalogSync.Page> pages = pages(alex);
            // Pages come ordered by recipe id; the production recipe has processing time 0, and
            // stone_energy has 20.
            assertEquals(List.of("0/2 resource_test:stone_bee 0", "1/2 resource_test:stone_energy 20"),
                    pages.stream().map(page -> page.index() + "/" + page.total() + " " + page.recipe().id() + " "
                            + page.recipe().processingTime()).toList());
            pages.forEach(page -> assertEquals(revision, page.revision()));
            // The 0.25 chance from the JSON output reaches the client unchanged.
            assertEquals(0.25, pages.getFirst().recipe().outputs().getFirst().chance());

            Files.delete(recipes.resolve("stone_bee.json"));
            Files.delete(recipes.resolve("stone_energy.json"));
            ResourceReloadTest.reload(host);
            List<ResourceCatalogSync.Page> after = pages(alex);
            // With both recipes deleted, the catalog still goes out as a single page whose total
            // is 0.
            assertEquals(1, after.size());
            assertEquals(0, after.getFirst().total());
            // Clients drop pages older than the catalog they hold, so the new one must carry a newer revision.
            assertTrue(after.getFirst().revision() > revision);
        }
    }

    private static List<ResourceCatalogSync.Page> pages(ServerPlayer player) {
        // Only the payloads of the catalog page type are kept; any other payloads sent to the
        // player are dropped from the result.
        return NetworkRegistry.takeSent(player).stream()
                .filter(ResourceCatalogSync.Page.class::isInstance).map(ResourceCatalogSync.Page.class::cast).toList();
    }
}
