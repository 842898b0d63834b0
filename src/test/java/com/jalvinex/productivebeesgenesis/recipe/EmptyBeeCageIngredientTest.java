/*
 * Checks the custom empty_bee_cage ingredient through a data pack written into the world before
 * the host starts. A shaped recipe with the ingredient above stone takes a bee cage with no entity
 * data and yields a honeycomb. The same cage with a bee stored in it matches no recipe. A second
 * recipe, whose ingredient names stone instead of a cage, is absent from the recipe manager.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A data pack's crafting recipe whose ingredient is the mod's {@code productivebeesgenesis:empty_bee_cage}. */
class EmptyBeeCageIngredientTest {
    @TempDir
    Path world;

    @Test
    void aRecipeTakesAnEmptyCageButNotAFilledOne() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/cages/data/test/recipe"));
        // The pack.mcmeta file makes the folder a loadable data pack.
        Files.writeString(world.resolve("datapacks/cages/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(recipes.resolve("cage_comb.json"), recipe("productivebees:bee_cage"));
        // Only a bee cage may be named: a recipe naming another item is refused when the pack loads.
        Files.writeString(recipes.resolve("stone_comb.json"), recipe("minecraft:stone"));
        try (TestHost host = new TestHost(world)) {
            // A fresh cage carries no ENTITY_DATA component, so it counts as empty.
            ItemStack cage = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("productivebees:bee_cage")));
            var crafted = host.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid(cage), host.level()).orElseThrow();
            // The id is the pack's "test" namespace plus the recipe's file name.
            assertEquals("test:cage_comb", crafted.id().toString());
            // The JSON result gives no count, so the assembled stack holds one honeycomb.
            assertEquals("1 minecraft:honeycomb", crafted.value().assemble(grid(cage), host.level().registryAccess()).toString());

            CompoundTag bee = new CompoundTag();
            bee.putString("id", "productivebees:configurable_bee");
            // Storing a bee compound in ENTITY_DATA turns the cage into a filled one; the
            // unchanged grid then finds no matching recipe.
            cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee));
            assertTrue(host.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid(cage), host.level()).isEmpty());
            assertTrue(host.server.getRecipeManager().byKey(ResourceLocation.parse("test:stone_comb")).isEmpty());
        }
    }

    private static String recipe(String cage) {
        // Pattern "C" over "S" fits a one-wide, two-high grid; %s fills the item field of the cage
        // ingredient.
        return """
                {"type":"minecraft:crafting_shaped","pattern":["C","S"],
                 "key":{"C":{"type":"productivebeesgenesis:empty_bee_cage","item":"%s"},"S":{"item":"minecraft:stone"}},
                 "result":{"id":"minecraft:honeycomb"}}""".formatted(cage);
    }

    /** A crafting grid with the cage above a stone. */
    private static CraftingInput grid(ItemStack cage) {
        // One column and two rows, filled top to bottom: the cage above, the stone below.
        return CraftingInput.of(1, 2, List.of(cage, new ItemStack(Items.STONE)));
    }
}
