package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jdte.common.blockentities.BioFactoryBE;

import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with JDTE 0.6.1.0 installed (surefire execution "jdte"), so the bio factory mixin is woven. */
@Tag("jdte")
class JdteResourceIntegrationTest {
    private static final String KEY = "command.productivebeesgenesis.resource.";
    private static final String ENERGY = KEY + "available [productivebeesgenesis:energy, 700]";

    @TempDir
    Path world;

    @Test
    void aBioFactoryWorkingAResourceBeeCreditsItsBoundAccountAndPaysTheCycle() throws IOException {
        stoneBee();
        try (TestHost host = new TestHost(world)) {
            var factory = factory(host);
            // Time fluid only: without life fluid the cycle has no life bonus, so it yields exactly one roll.
            factory.getTimeFluidTank().fill(new FluidStack(Fluids.WATER, 120), IFluidHandler.FluidAction.EXECUTE);
            String source = bind(host);

            // A cycle takes 200 ticks; the woven completion books the bee's production and debits the factory.
            host.tick(200);
            assertEquals(ENERGY, host.runAs("Alex", "pbgresources status " + source).getLast());
            assertEquals(3000, factory.getEnergyStored());
            assertEquals(70, factory.getTimeFluidTank().getFluidAmount());
        }
    }

    @Test
    void aMixedBeePutsItsCombsInTheOutputSlotsAndWaitsUnpaidWhenTheyAreFull() throws IOException {
        stoneBee();
        Files.writeString(world.resolve("datapacks/bee_test/data/bee_test/recipe/stone_hive.json"), """
                {"type": "productivebees:advanced_beehive", "ingredient": "productivebees:stone",
                 "results": [{"item": {"item": "productivebees:honeycomb_milky"}, "min": 2, "max": 2}]}""");
        try (TestHost host = new TestHost(world)) {
            var factory = factory(host);
            String source = bind(host);
            host.tick(200);
            assertEquals(ENERGY, host.runAs("Alex", "pbgresources status " + source).getLast());
            assertEquals("2 productivebees:honeycomb_milky", factory.getMachineHandler().getStackInSlot(2).toString());
            assertEquals(3000, factory.getEnergyStored());

            // Full output slots: nothing is reserved, credited or paid, and the host says why.
            for (int slot = 2; slot < 10; slot++) factory.getMachineHandler().setStackInSlot(slot, new ItemStack(Items.STONE, 64));
            host.tick(200);
            assertEquals(ENERGY, host.runAs("Alex", "pbgresources status " + source).getLast());
            assertEquals(3000, factory.getEnergyStored());
            assertEquals("mixed_item_output_full", ResourceHiveHost.existing(factory).status());
        }
    }

    private void stoneBee() throws IOException {
        PbResourceProductionTest.stoneBee(world, "stone_bee", """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700"}]}""");
    }

    /** Alex (op) joins; a bio factory is placed with a caged stone bee as its specimen and 5000 FE. */
    private static BioFactoryBE factory(TestHost host) {
        host.join("Alex", 2);
        host.run("setblock 1 0 1 jdte:bio_factory");
        var factory = (BioFactoryBE) host.level().getBlockEntity(new BlockPos(1, 0, 1));
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", "productivebees:stone");
        ItemStack cage = new ItemStack(ModItems.BEE_CAGE.get());
        cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee));
        factory.getMachineHandler().setStackInSlot(0, cage);
        factory.getEnergyStorage().receiveEnergy(5000, false);
        return factory;
    }

    /** Alex binds the factory to a new account; the factory is a resource host only through the woven mixin. */
    private static String bind(TestHost host) {
        String bound = host.runAs("Alex", "pbgresources bind 1 0 1").getFirst();
        assertTrue(bound.startsWith(KEY + "bound ["), bound);
        return bound.substring(bound.indexOf('[') + 1, bound.indexOf(','));
    }
}
