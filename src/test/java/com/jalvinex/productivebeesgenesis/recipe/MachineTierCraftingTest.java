/*
 * Runs a full upgrade cycle on one machine position. A powered centrifuge partly works two milky
 * combs. Alex sneaks and uses a wrench-tagged barrier on it, which puts the machine into his
 * inventory as an item. That item is crafted into the basic and then the advanced factory. The
 * factory item is placed back at the same spot, and the test checks that items, fluid, energy and
 * in-progress work carried over and that the started comb finishes. pack must run before the host
 * is created so the recipe and tags load. craft checks which recipe matched. use right-clicks the
 * top face of POS.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeContainerRegistrar;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifugeFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's tier-upgrade crafting recipes (data/productivebeesgenesis/recipe): a machine in the
 * middle of the grid, four circuits of the next tier around it. Circuits are Mekanism's items,
 * absent from the stand-in: the test's data pack tags a poppy as the basic circuit and a
 * honeycomb as the advanced one.
 */
class MachineTierCraftingTest {
    /**
     * POS is the same block as the setblock command and the hit result in use.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void craftingTurnsAWorkingCentrifugeIntoTheNextTiersKeepingItsContentsAndPaidWork() throws IOException {
        pack();
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            alex.setPos(0.5, 64, 2.5);
            host.run("setblock 0 64 0 productivebeesgenesis:mek_centrifuge");
            TileEntityMekCentrifuge centrifuge = (TileEntityMekCentrifuge) host.level().getBlockEntity(POS);
            // insertItem returns the remainder, so an empty result means both combs went into the
            // input.
            assertTrue(centrifuge.inputSlot(0).insertItem(stack("productivebees:honeycomb_milky", 2), Action.EXECUTE,
                    AutomationType.EXTERNAL).isEmpty());
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            // 20,000 J minus 15,000 J for one and a half combs leaves the 5,000 J that the factory
            // is later checked to hold.
            host.tick(300);
            // One comb done, the second half paid; 5000 J left.
            assertEquals("2 minecraft:stone", centrifuge.primaryOutputSlot(0).getStack().toString());

            // Sneaking with the barrier, which the pack tags as a wrench, turns the machine into
            // an item; the stream below finds it among Alex's inventory items.
            alex.setShiftKeyDown(true);
            alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BARRIER));
            assertEquals(InteractionResult.SUCCESS, use(alex));
            ItemStack machine = alex.getInventory().items.stream()
                    .filter(stack -> stack.is(MekCentrifugeContainerRegistrar.MEK_CENTRIFUGE_ITEM.get())).findFirst().orElseThrow();

            // The poppy fills the basic circuit tag and the honeycomb fills the advanced one, so
            // each craft goes up one tier.
            ItemStack basic = craft(host, machine, Items.POPPY, "basic_mek_centrifuge_factory");
            ItemStack advanced = craft(host, basic, Items.HONEYCOMB, "advanced_mek_centrifuge_factory");
            assertEquals("1 productivebeesgenesis:advanced_mek_centrifuge_factory", advanced.toString());

            // Without sneaking, using the factory item on the block places it at POS.
            alex.setShiftKeyDown(false);
            alex.setItemInHand(InteractionHand.MAIN_HAND, advanced);
            assertEquals(InteractionResult.SUCCESS, use(alex));
            TileEntityMekCentrifugeFactory factory = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(POS);
            assertEquals(5, factory.processes());
            // The second comb, half paid, is still in the input; the stone and 50 mB of water come
            // from the finished first comb.
            assertEquals("1 productivebees:honeycomb_milky", factory.inputSlot(0).getStack().toString());
            assertEquals("2 minecraft:stone", factory.primaryOutputSlot(0).getStack().toString());
            assertEquals("50 minecraft:water", factory.getFluidTanks().getFirst().getFluid().toString());
            assertEquals(5_000L, factory.energyContainer().getEnergy());
            // Progress 100 on process 0 is the half-done second comb, brought over from the
            // centrifuge.
            assertEquals(100, factory.productivebeesgenesis$getPbProcessor().progress(0));
            // The energy it brought pays the rest of the comb it had started.
            host.tick(100);
            assertTrue(factory.inputSlot(0).isEmpty());
            // Four stone: the two from before plus two from the comb the carried 5,000 J finished.
            assertEquals("4 minecraft:stone", factory.primaryOutputSlot(0).getStack().toString());
        }
    }

    /** A crafting table's grid: the machine in the middle, the circuit above, below and at its sides. */
    private static ItemStack craft(TestHost host, ItemStack machine, Item circuit, String expected) {
        List<ItemStack> grid = new ArrayList<>();
        // Cells run row by row from 0 to 8: cell 4 is the centre, and the odd cells 1, 3, 5 and 7
        // are above, left, right and below it; the corners stay empty.
        for (int cell = 0; cell < 9; cell++) {
            grid.add(cell == 4 ? machine : cell % 2 == 1 ? new ItemStack(circuit) : ItemStack.EMPTY);
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        RecipeHolder<CraftingRecipe> recipe = host.server.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, host.level()).orElseThrow();
        assertEquals("productivebeesgenesis:" + expected, recipe.id().toString());
        // assemble builds the result from this grid; the placement checks above show that the
        // machine's contents travel with it through both crafts.
        return recipe.value().assemble(input, host.level().registryAccess());
    }

    /** The milky comb's centrifuge recipe, the circuit tags and the barrier as wrench. */
    private void pack() throws IOException {
        Path data = world.resolve("datapacks/crafting/data");
        // The pack.mcmeta file makes the folder a loadable data pack.
        write(world.resolve("datapacks/crafting/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        write(data.resolve("test/recipe/milky.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
                 "fluid":{"fluid":"minecraft:water","amount":50}}""");
        // Files under c/tags/item fill the common circuit and wrench item tags with vanilla items.
        write(data.resolve("c/tags/item/circuits/basic.json"), "{\"values\":[\"minecraft:poppy\"]}");
        write(data.resolve("c/tags/item/circuits/advanced.json"), "{\"values\":[\"minecraft:honeycomb\"]}");
        write(data.resolve("c/tags/item/tools/wrench.json"), "{\"values\":[\"minecraft:barrier\"]}");
    }

    private static void write(Path file, String text) throws IOException {
        // Tag files sit in nested folders that do not exist yet, so the parents are created first.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** The player uses the held item on the machine's position, from above. */
    private static InteractionResult use(ServerPlayer player) {
        // The hit is the centre of POS's top face (y 65), the face the player clicks from above.
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5, 65, 0.5), Direction.UP, POS, false));
    }
}
