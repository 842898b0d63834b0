/*
 * Checks that the bee mod's own centrifuge runs configurable stone combs through the
 * resource_centrifuging recipe and credits the machine's account. The machine receives its account
 * from saved data through boundEarlier. Two combs are set directly into the machine's slot 1.
 * Progress is sampled during the first cycle, and then the account is read through the status
 * command.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PbResourceCentrifugeTest {
    /**
     * Matches the setblock command below.
     */
    private static final BlockPos CENTRIFUGE = new BlockPos(2, 64, 0);

    @TempDir
    Path world;

    @Test
    void theBeeModsCentrifugeWorksResourceCombsIntoItsAccount() throws IOException {
        PbResourceProductionTest.stoneBee(world, "stone_energy", """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "5000"}]}""");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            host.run("setblock 2 64 0 productivebees:centrifuge");
            var centrifuge = (CentrifugeBlockEntity) host.level().getBlockEntity(CENTRIFUGE);
            // The account is loaded in through the machine's saved data.
            UUID source = PbResourceProductionTest.boundEarlier(host, alex, centrifuge);

            ItemStack combs = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), 2);
            // The BEE_TYPE component marks the combs as the stone bee's, which is the bee the
            // recipe names.
            combs.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            ((IItemHandlerModifiable) centrifuge.getItemHandler()).setStackInSlot(1, combs);
            // Samples taken at 5 and 10 ticks both fall inside the first 20-tick cycle, so
            // progress should have grown and still be under 20.
            host.tick(5);
            int early = centrifuge.recipeProgress;
            host.tick(5);
            // The bee mod's progress counts the cycle's ticks up towards its processing time.
            assertTrue(early > 0 && centrifuge.recipeProgress > early && centrifuge.recipeProgress < 20,
                    early + " then " + centrifuge.recipeProgress);
            // Sixty ticks in all leave room for two 20-tick cycles, one per comb.
            host.tick(50);

            // The combs have no recipe of the bee mod's; the woven tick ran them through the resource processor.
            assertTrue(centrifuge.getItemHandler().getStackInSlot(1).isEmpty());
            // Two combs at 5,000 FE each make the 10,000 shown.
            assertEquals(PbResourceProductionTest.KEY + "available [productivebeesgenesis:energy, 10000]",
                    host.runAs("Alex", "pbgresources status " + source).getLast());
        }
    }
}
