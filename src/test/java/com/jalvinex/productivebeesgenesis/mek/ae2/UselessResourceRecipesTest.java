/*
 * Checks how this mod's resource centrifuging recipes reach the Useless Mod's advanced alloy
 * furnace, and the operator command for furnace outputs that were paid for. The first test takes
 * this mod's adapter from the furnace's compat API. It turns the generated recipe into furnace
 * recipes and checks their ids, ME key outputs, inputs, time and mold. It then runs the adapter's
 * matching search with and without the mold. The second test places a furnace block entity by hand
 * and drives the pbguseless command through status and resolve.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceCommandsTest;
import com.sorrowmist.useless.api.recipe.AlloyFurnaceCompatApi;
import com.sorrowmist.useless.api.recipe.IRecipeAdapter;
import com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity;
import com.sorrowmist.useless.content.recipe.AdvancedAlloyFurnaceRecipe;

import appeng.api.stacks.GenericStack;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the Useless Mod installed (tag "ae2": host.mods names AE2, Applied Flux and the Useless Mod), the mod hands its
 * resource centrifuging recipes to the advanced alloy furnace through the furnace's recipe adapter API; the test asks
 * the adapter as the furnace does when it loads its recipes and when it looks for one to run.
 */
@Tag("ae2")
class UselessResourceRecipesTest {
    @TempDir
    Path world;

    @Test
    void resourceCentrifugingRecipesBecomeAlloyFurnaceRecipesWithMeKeyOutputs() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            ServerLevel level = host.level();
            // The first adapter registered under this mod's id is cast to the recipe type it is
            // used with.
            @SuppressWarnings("unchecked")
            IRecipeAdapter<ResourceCentrifugeRecipe> adapter = (IRecipeAdapter<ResourceCentrifugeRecipe>)
                    AlloyFurnaceCompatApi.getAdapters().get("productivebeesgenesis").getFirst();
            List<RecipeHolder<ResourceCentrifugeRecipe>> generated = adapter.getGeneratedRecipes(level);
            // The datapack written above yields exactly one generated centrifuging recipe.
            assertEquals(1, generated.size());
            ResourceCentrifugeRecipe source = generated.getFirst().value();

            // One furnace recipe for a comb, one for a comb block (4 combs), in the centrifuge mold.
            List<AdvancedAlloyFurnaceRecipe> recipes = adapter.convertAll(generated.getFirst(), level);
            assertEquals(List.of("productivebeesgenesis:useless_centrifuging/resource_test/stone_energy/comb",
                            "productivebeesgenesis:useless_centrifuging/resource_test/stone_energy/block"),
                    recipes.stream().map(recipe -> recipe.id().toString()).toList());
            assertEquals(List.of(new GenericStack(FluxKey.of(EnergyType.FE), 5000)), recipes.get(0).keyOutputs());
            // The block recipe pays for four combs: 4 × 5000 = 20,000 FE.
            assertEquals(List.of(new GenericStack(FluxKey.of(EnergyType.FE), 20_000)), recipes.get(1).keyOutputs());
            // The block recipe accepts the input from input(true) and rejects the one from
            // input(false), so the two recipes cannot both take the same stack.
            assertTrue(recipes.get(1).inputs().getFirst().ingredient().test(source.input(true)));
            assertFalse(recipes.get(1).inputs().getFirst().ingredient().test(source.input(false)));
            assertEquals(20, recipes.get(0).processTime());
            // The comb recipe's mold accepts the adapter's own mold item.
            assertTrue(recipes.get(0).mold().test(adapter.getMoldItem()));

            // The furnace holding stone-bee combs finds the recipe only with the centrifuge mold in place.
            Map<Ingredient, Long> items = Map.of(Ingredient.of(source.input(false)), 3L);
            // A match returns the generated centrifuging recipe holders, not the converted furnace
            // recipes.
            assertEquals(generated, adapter.findMatchingRecipes(level, items, Map.of(), Map.of(), adapter.getMoldItem()));
            // A stone item in the mold slot gives no match even with the same items.
            assertEquals(List.of(), adapter.findMatchingRecipes(level, items, Map.of(), Map.of(), new ItemStack(Items.STONE)));
        }
    }

    @Test
    void anOperatorSettlesAFurnaceOutputThatWasPaidForButNotDelivered() {
        // No datapack recipe is written, since only the command and the furnace's paid-output
        // record are checked.
        try (TestHost host = new TestHost(world)) {
            // The furnace's block entity, placed as its block places it.
            host.run("setblock 2 0 2 minecraft:stone");
            BlockPos pos = new BlockPos(2, 0, 2);
            // The type's factory returns null and only stone is listed as a valid block, so the
            // entity can sit on the stone placed above.
            var furnace = new AdvancedAlloyFurnaceBlockEntity(new BlockEntityType<>((at, state) -> null, Set.of(Blocks.STONE)),
                    pos, host.level().getBlockState(pos));
            host.level().setBlockEntity(furnace);
            // Each command reply is this translation-key prefix plus its arguments in brackets.
            String key = "command.productivebeesgenesis.useless.";
            // Slot 0 has nothing recorded yet, so it reports none.
            assertEquals(List.of(key + "none [0]"), host.run("pbguseless 2 0 2 status 0"));
            // No furnace entity sits at 1 0 1, so the command fails there.
            assertEquals(List.of(key + "failed [Not an advanced alloy furnace]"), host.run("pbguseless 1 0 1 status 0"));

            UUID request = UUID.randomUUID();
            // Records slot 0 as paid under this request id, expecting 5000 to be delivered.
            furnace.recordPaidOutput(0, request, 5000);
            assertEquals(List.of(key + "status [0, request " + request + ", expected 5000]"), host.run("pbguseless 2 0 2 status 0"));
            // A fresh random id does not match the recorded request, so resolve refuses it.
            assertEquals(List.of(key + "failed [Stale or invalid paid output request]"),
                    host.run("pbguseless 2 0 2 resolve 0 " + UUID.randomUUID() + " 3000 5000"));
            // Delivering 6000 against an expected 5000 is refused.
            assertEquals(List.of(key + "failed [Delivered exceeds expected]"), host.run("pbguseless 2 0 2 resolve 0 " + request + " 6000 5000"));
            // A valid resolve of 3000 of 5000 replies resolved, then reports slot 0 as none, so
            // the record is cleared.
            assertEquals(List.of(key + "resolved [0, " + request + ", 3000, 5000]", key + "none [0]"),
                    host.run("pbguseless 2 0 2 resolve 0 " + request + " 3000 5000"));
        }
    }
}
