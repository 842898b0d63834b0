/*
 * Covers recipe-side resource production: a datapack gives the stone bee resource outputs, and
 * listeners on RegisterResourceRecipesEvent add recipes from code. ResourceProductionApi.snapshot
 * builds an index from the running server. plan turns a bee, a rate, a gene and a seed value into
 * maximum and sampled totals over a number of cycles. Other tests check that malformed datapack
 * recipes never reach the index. They also check that a listener that throws marks its bees
 * invalid_recipe_index until a reload moves the recipe version on. Datapack files must be written
 * before the TestHost starts, because its server loads them at startup.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceReloadTest;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceProductionApiTest {
    /**
     * Bee type shared by the datapack recipes and the code-registered ones.
     */
    private static final ResourceLocation STONE = ResourceLocation.parse("productivebees:stone");

    @TempDir
    Path world;

    @Test
    void codeRegisteredRecipesJoinDatapackRecipesAndPlanTheirOutputs() throws IOException {
        // The datapack recipe gives the stone bee 700 FE per cycle.
        recipe("stone_bee", """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700"}]}""");
        // One recipe has a fresh id and simply joins the index. The other reuses the datapack
        // recipe's id.
        Consumer<RegisterResourceRecipesEvent> listener = event -> {
            event.register(ResourceLocation.parse("other_mod:stone_source"), STONE,
                    List.of(new ResourceProductionRecipe.Output(ResourceTypes.SOURCE, 3, 1.0)));
            // The datapack recipe with this id replaces the mod's.
            event.register(ResourceLocation.parse("resource_test:stone_bee"), STONE,
                    List.of(new ResourceProductionRecipe.Output(ResourceTypes.SOUL, 9, 1.0)));
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try (TestHost host = new TestHost(world)) {
            // The index lists both ids once each. The plan below shows FE but no soul, which
            // proves the datapack version of resource_test:stone_bee won.
            var index = ResourceProductionApi.snapshot(host.server);
            assertEquals(List.of("other_mod:stone_source", "resource_test:stone_bee"),
                    index.forBee(STONE).stream().map(holder -> holder.id().toString()).toList());
            // Gene 1 doubles every output; a certain output over 3 cycles gives 3 times that.
            assertEquals(Map.of(ResourceTypes.FE, 4200L, ResourceTypes.SOURCE, 18L),
                    ResourceProductionApi.plan(index, STONE, 1.0, 1, 7L).maximum(3));
            // Every output here has chance 1.0, so a sample must equal the maximum. Worked: 700 FE
            // doubled by gene 1 is 1400, times 3 cycles is 4200. 3 source doubled is 6, times 3 is
            // 18.
            assertEquals(Map.of(ResourceTypes.FE, 4200L, ResourceTypes.SOURCE, 18L),
                    ResourceProductionApi.plan(index, STONE, 1.0, 1, 7L).sample(3));
            // The dirt bee has no recipe in the index, so planning for it throws.
            assertThrows(IllegalArgumentException.class,
                    () -> ResourceProductionApi.plan(index, ResourceLocation.parse("productivebees:dirt"), 1.0, 0, 7L));
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void chanceOutputsOverManyCyclesAreSampledBinomiallyAndReproducibly() throws IOException {
        // One roll succeeds with chance 0.25 and gives 1 FE.
        recipe("stone_bee", """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "1", "chance": 0.25}]}""");
        try (TestHost host = new TestHost(world)) {
            var index = ResourceProductionApi.snapshot(host.server);
            // 2.5 rolls per cycle: 2, plus a third half the time.
            var plan = ResourceProductionApi.plan(index, STONE, 2.5, 0, 42L);
            // The maximum counts every possible roll as a success: 3 rolls per cycle at most,
            // times 10,000 cycles, times 1 FE is 30,000. Gene 0 doubles nothing.
            assertEquals(Map.of(ResourceTypes.FE, 30_000L), plan.maximum(10_000));
            var sample = plan.sampleWithRolls(10_000);
            // Sampling the same plan twice must give identical results, so a sample is
            // reproducible from the plan.
            assertEquals(sample, plan.sampleWithRolls(10_000));
            // Total rolls ~ 20,000 + Binomial(10,000, 0.5); successes ~ Binomial(rolls, 0.25); both within 6 sigma.
            assertTrue(Math.abs(sample.rolls() - 25_000) < 300, "rolls " + sample.rolls());
            long energy = sample.amounts().get(ResourceTypes.FE);
            // Per-roll variance is 0.25 × 0.75 = 0.1875, which gives the success count a standard
            // deviation of sqrt(rolls × 0.1875).
            assertTrue(Math.abs(energy - sample.rolls() / 4.0) < 6 * Math.sqrt(sample.rolls() * 0.1875), "energy " + energy);
        }
    }

    @Test
    void datapackRecipesAreCheckedBeforeTheyLoad() throws IOException {
        // Every recipe below shares this head and differs only in its outputs, or in the
        // centrifuging case, its type.
        String head = "{\"type\": \"productivebeesgenesis:resource_production\", \"bee\": \"productivebees:stone\", \"outputs\": ";
        // The EMC amount lies beyond the long range but is still valid; it is kept exactly as a
        // BigInteger.
        recipe("emc_past_long", head + "[{\"kind\": \"emc\", \"amount\": \"123456789012345678901234567890\"}]}");
        recipe("chance_half", head + "[{\"kind\": \"lightning\", \"tier\": \"high_voltage\", \"amount\": \"2\", \"chance\": 0.5}]}");
        // The rejected cases follow: a zero amount, a leading zero, a soul amount past the long
        // range, chance above 1, energy type RF, an unknown kind, an unknown tier, no outputs,
        // seventeen outputs, and a centrifuging recipe with processing time 0.
        recipe("zero_amount", head + "[{\"kind\": \"energy\", \"energy_type\": \"FE\", \"amount\": \"0\"}]}");
        recipe("leading_zero", head + "[{\"kind\": \"soul\", \"amount\": \"07\"}]}");
        recipe("long_overflow", head + "[{\"kind\": \"soul\", \"amount\": \"9999999999999999999\"}]}");
        recipe("chance_over_one", head + "[{\"kind\": \"source\", \"amount\": \"5\", \"chance\": 1.5}]}");
        recipe("not_fe", head + "[{\"kind\": \"energy\", \"energy_type\": \"RF\", \"amount\": \"5\"}]}");
        recipe("unknown_kind", head + "[{\"kind\": \"mana\", \"amount\": \"5\"}]}");
        recipe("bad_tier", head + "[{\"kind\": \"lightning\", \"tier\": \"low_voltage\", \"amount\": \"5\"}]}");
        recipe("no_outputs", head + "[]}");
        recipe("seventeen", head + "[" + String.join(",", java.util.Collections.nCopies(17,
                "{\"kind\": \"air\", \"amount\": \"1\"}")) + "]}");
        recipe("no_time", """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 0,
                 "outputs": [{"kind": "air", "amount": "1"}]}""");
        try (TestHost host = new TestHost(world)) {
            var index = ResourceProductionApi.snapshot(host.server);
            // Only the two valid production recipes load, and the centrifuging list stays empty.
            assertEquals(List.of("resource_test:chance_half", "resource_test:emc_past_long"),
                    index.forBee(STONE).stream().map(holder -> holder.id().toString()).toList());
            assertEquals(List.of(), index.centrifugeRecipes());
            // Index 1 is resource_test:emc_past_long in the order asserted above.
            var emc = index.forBee(STONE).get(1).value().outputs().getFirst();
            assertEquals(new BigInteger("123456789012345678901234567890"), emc.exactAmount());
        }
    }

    @Test
    void aFailingRegistrationPausesItsBeesUntilTheNextRecipeVersion() throws IOException {
        recipe("stone_bee", """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700"}]}""");
        // This listener registers a dirt recipe and then throws, which simulates another mod
        // failing partway through.
        Consumer<RegisterResourceRecipesEvent> broken = event -> {
            event.register(ResourceLocation.parse("other_mod:dirt"), ResourceLocation.parse("productivebees:dirt"),
                    List.of(new ResourceProductionRecipe.Output(ResourceTypes.SOURCE, 3, 1.0)));
            throw new IllegalStateException("other mod failed");
        };
        NeoForge.EVENT_BUS.addListener(broken);
        try (TestHost host = new TestHost(world)) {
            var failure = assertThrows(IllegalStateException.class, () -> ResourceProductionApi.snapshot(host.server));
            // The exception's cause reports the bee types affected. Here they are stone and dirt.
            var report = (ResourceProductionApi.RegistrationFailure) failure.getCause();
            assertEquals(java.util.Set.of(STONE, ResourceLocation.parse("productivebees:dirt")), report.beeTypes());
            // Hives pause every bee the failed registration declared.
            assertEquals("invalid_recipe_index", ResourceRuntime.pbCatalog(host.level()).get(STONE).problem());
            assertEquals("invalid_recipe_index", ResourceRuntime.pbCatalog(host.level()).get(ResourceLocation.parse("productivebees:dirt")).problem());
            // Removing the broken listener is not enough. The snapshot keeps failing for the
            // current recipe version.
            NeoForge.EVENT_BUS.unregister(broken);
            assertThrows(IllegalStateException.class, () -> ResourceProductionApi.snapshot(host.server));
            // A finished reload moves the recipe version on.
            ResourceReloadTest.reload(host);
            // After the reload, the index is built afresh and holds the single stone recipe from
            // the datapack.
            assertEquals(1, ResourceProductionApi.snapshot(host.server).forBee(STONE).size());
            assertNotEquals("invalid_recipe_index", ResourceRuntime.pbCatalog(host.level()).get(STONE).problem());
        } finally {
            NeoForge.EVENT_BUS.unregister(broken);
        }
    }

    /**
     * The helper creates the pack folder and rewrites pack.mcmeta on each call, then adds one
     * recipe file under resource_test:name. It must run before the TestHost is built.
     */
    private void recipe(String name, String json) throws IOException {
        Path folder = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"),
                "{\"pack\":{\"pack_format\":48,\"description\":\"resource test\"}}");
        Files.writeString(folder.resolve(name + ".json"), json);
    }
}
