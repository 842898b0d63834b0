/*
 * Checks that a stone configurable comb gives both its resource output and the bee mod's
 * centrifuge outputs. The datapack adds 5000 FE per comb, with bee-mod outputs included, and a
 * bee-mod recipe of 2 stone plus 50 mB water. While every item output slot is full, nothing runs
 * and the bound account stays empty. Once the primary slot is cleared, both combs run: 2 × 5000 =
 * 10,000 FE, 2 × 2 = 4 stone, 2 × 50 = 100 mB water.
 */
package com.jalvinex.productivebeesgenesis.mek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A resource comb that also has a centrifuge recipe of the bee mod gives both results in the Mekanism centrifuge. */
class MekCentrifugeMixedOutputTest {
    private static final BlockPos POS = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void aCombWithItemAndResourceOutputsRunsOnlyWhileTheItemsFitAndThenGivesBoth() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/mixed/data/mixed/recipe"));
        Files.writeString(world.resolve("datapacks/mixed/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        // With `include_pb_outputs` set to true, the bee-mod recipe's item and fluid outputs come
        // alongside the 5000 FE.
        Files.writeString(recipes.resolve("stone_energy.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "include_pb_outputs": true, "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "5000"}]}""");
        Files.writeString(recipes.resolve("stone_comb.json"), """
                {"type": "productivebees:centrifuge", "ingredient": {"type": "neoforge:components",
                 "items": "productivebees:configurable_honeycomb", "components": {"productivebees:bee_type": "productivebees:stone"}},
                 "outputs": [{"item": {"item": "minecraft:stone"}, "min": 2, "max": 2}], "fluid": {"fluid": "minecraft:water", "amount": 50}}""");
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            // Binding as Alex links the machine to the account whose balance is checked below.
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(POS);
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            // The item outputs are full: neither part of the comb may run.
            for (var output : List.of(machine.primaryOutputSlot(0), machine.secondaryOutputSlot(0), machine.tertiaryOutputSlot(0))) {
                // With 64 chests in all three output slots, no stone can fit anywhere.
                output.setStack(new ItemStack(Items.CHEST, 64));
            }
            ItemStack combs = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), 2);
            combs.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            assertTrue(machine.inputSlot(0).insertItem(combs.copy(), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            // 20,000 energy is loaded up front, with no top-up afterwards.
            machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            // 60 ticks is three times the 20-tick processing time. Afterwards the account is empty
            // and the input matches the two combs, so the resource part did not run on its own
            // either.
            host.tick(60);
            assertEquals(Map.of(), account.available());
            assertTrue(ItemStack.matches(combs, machine.inputSlot(0).getStack()));

            // Only the primary slot is cleared, because stone is the recipe's only item output.
            machine.primaryOutputSlot(0).setStack(ItemStack.EMPTY);
            host.tick(60);
            assertTrue(machine.inputSlot(0).isEmpty());
            // Both combs ran: 2 × 5000 FE = 10,000 credited.
            assertEquals(Map.of(ResourceTypes.FE, 10_000L), account.available());
            assertEquals("4 minecraft:stone", machine.primaryOutputSlot(0).getStack().toString());
            // The fluid tank got 50 mB of water per comb, 100 in total.
            assertEquals("100 minecraft:water", machine.getFluidOutputTank().getFluid().toString());
        }
    }
}
