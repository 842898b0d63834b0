/*
 * Checks how the Mekanism centrifuge's resource processor decides whether a comb may run. In each
 * test the machine is placed and bound by command, then fed stone combs and 20,000 J. The first
 * test shows that a comb goes back to the output when its result would overflow the machine's
 * per-kind capacity, and that it waits in the input while there is no power. The second shows that
 * combs whose recipe has an output of an unavailable kind are handed back untouched.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceCentrifugeProcessorTest {
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void aCombRunsOnlyWhileItsResultFitsTheAccountAndThereIsPower() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        Files.writeString(recipes.resolve("stone_energy.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "600000"}]}""");
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            ItemStack combs = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), 2);
            combs.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            machine.inputSlot(0).insertItem(combs, Action.EXECUTE, AutomationType.EXTERNAL);
            machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            // The same account object is read after each phase, so its available() reflects later
            // credits and the transfer.
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);

            // The machine holds 1,000,000 per kind: the second comb's 600,000 does not fit beside
            // the first, so the comb is handed back to the output instead of idling in the input.
            host.tick(100);
            // 600,000 fits under the 1,000,000 cap, but a second comb would make 1,200,000, so
            // that comb went to the output.
            assertEquals(Map.of(ResourceTypes.FE, 600_000L), account.available());
            assertTrue(machine.inputSlot(0).isEmpty());
            assertEquals(1, machine.primaryOutputSlot(0).getStack().getCount());

            // Once some is taken out the comb goes through, but only while there is power for it.
            assertEquals(300_000L, ResourceHostApi.transfer(machine, ResourceTypes.FE, 300_000L, offer -> offer.amount()));
            // The handed-back comb is moved out of the output and into the input again.
            ItemStack returned = machine.primaryOutputSlot(0).extractItem(1, Action.EXECUTE, AutomationType.EXTERNAL);
            machine.inputSlot(0).insertItem(returned, Action.EXECUTE, AutomationType.EXTERNAL);
            // The machine's energy is drained, so the next 100 ticks should leave both the account
            // and the comb unchanged.
            machine.energyContainer().extract(machine.energyContainer().getEnergy(), Action.EXECUTE, AutomationType.INTERNAL);
            host.tick(100);
            assertEquals(Map.of(ResourceTypes.FE, 300_000L), account.available());
            assertEquals(1, machine.inputSlot(0).getStack().getCount());
            machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            // With power back, 300,000 plus 600,000 makes 900,000, which is still under the cap,
            // so the comb runs.
            assertEquals(Map.of(ResourceTypes.FE, 900_000L), account.available());
            assertTrue(machine.inputSlot(0).isEmpty());
        }
    }

    @Test
    void aCombWhoseResultNeedsAMissingModIsHandedBackUntouched() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        // Source comes from Ars Nouveau, which is not installed.
        Files.writeString(recipes.resolve("stone_source.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "100"}, {"kind": "source", "amount": "50"}]}""");
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            ItemStack combs = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), 3);
            combs.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            machine.inputSlot(0).insertItem(combs, Action.EXECUTE, AutomationType.EXTERNAL);
            machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            // Nothing is credited, not even the 100 FE output, and the 20,000 J below is never
            // spent.
            assertEquals(Map.of(), ResourceHiveHost.existing(machine).account(machine).available());
            assertEquals(20_000L, machine.energyContainer().getEnergy());
            // ItemStack.matches compares item, count and components, so all three combs must reach
            // the output with their bee type intact.
            assertTrue(ItemStack.matches(combs, machine.primaryOutputSlot(0).getStack()));
        }
    }
}
