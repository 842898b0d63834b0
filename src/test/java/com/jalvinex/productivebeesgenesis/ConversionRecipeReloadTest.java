/*
 * Writes a datapack into the temporary world folder holding a stone bee type and a block
 * conversion recipe for it, opens a test host on that folder and asks the bee mod which block a
 * stone bee turns pollinated stone into. It then rewrites only the recipe file, reloads through
 * the resource test's helper and asks again with the same bee, expecting the new target block.
 */
package com.jalvinex.productivebeesgenesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.resource.ResourceReloadTest;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.util.BeeHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bee mod keeps its block conversion recipes per bee type; a /reload with changed recipes must reach a pollinating bee. */
class ConversionRecipeReloadTest {
    @TempDir
    Path world;

    @Test
    void aBeeConvertsBlocksByTheRecipeOfTheLatestReload() throws IOException {
        // All pack files are written before the host opens on this folder, so the first assertion
        // sees the honeycomb-block recipe.
        Path recipe = Files.createDirectories(world.resolve("datapacks/bee_test/data/bee_test/recipe")).resolve("stone_bee.json");
        Files.writeString(world.resolve("datapacks/bee_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"bee test\"}}");
        Files.writeString(recipe, conversion("minecraft:honeycomb_block"));
        Path bees = Files.createDirectories(world.resolve("datapacks/bee_test/data/productivebees/productivebees"));
        // The file name gives the bee type productivebees:stone, the id that setBeeType uses and
        // that the recipe's bees list names.
        Files.writeString(bees.resolve("stone.json"), "{\"flowerBlock\": \"minecraft:stone\"}");
        try (TestHost host = new TestHost(world)) {
            ConfigurableBee bee = ModEntities.CONFIGURABLE_BEE.get().create(host.level());
            bee.setBeeType("productivebees:stone");
            // The bee mod looks the recipe up when the bee has pollinated the stone.
            assertEquals(Blocks.HONEYCOMB_BLOCK, BeeHelper.getBlockConversionRecipe(bee, Blocks.STONE.defaultBlockState()).value().to.getBlock());

            // The same bee entity is queried after the reload, so the check fails if the lookup
            // keeps answering with the recipe of the first load.
            Files.writeString(recipe, conversion("minecraft:poppy"));
            ResourceReloadTest.reload(host);

            assertEquals(Blocks.POPPY, BeeHelper.getBlockConversionRecipe(bee, Blocks.STONE.defaultBlockState()).value().to.getBlock());
        }
    }

    /**
     * The target name is joined into the JSON unescaped, so it must be a plain block id such as
     * minecraft:poppy.
     */
    private static String conversion(String to) {
        return "{\"type\":\"productivebees:block_conversion\",\"bees\":[\"productivebees:stone\"],"
                + "\"from\":{\"Name\":\"minecraft:stone\"},\"to\":{\"Name\":\"" + to + "\"}}";
    }
}
