/*
 * Checks that a Myriad Creations bee carrying nectar, stored in a Productive Bees advanced oak
 * beehive, leaves after its minimum stay and puts combs into the hive's output slots. With the
 * feature switched off in the gameplay server config, it puts nothing there. Both tests write the
 * BEES datapack files into the temporary world before the TestHost starts, so the two hive recipes
 * load with the world. The shared deliver helper places the hive, stores the bee and ticks it out,
 * then reads the output slots.
 */
package com.jalvinex.productivebeesgenesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Myriad Creations bee coming home to the bee mod's advanced beehive. */
public class MyriadCreationsHiveTest {
    /**
     * JUnit gives each test a fresh temporary directory as the world folder, so a config or
     * datapack written by one test never reaches another.
     */
    @TempDir
    Path world;

    @Test
    void theMyriadBeeBringsAnotherBeesCombBesideItsOwn() throws IOException {
        // The pack has to exist before the host is constructed, because the server loads the
        // world's datapacks while starting.
        MekApiaryTest.pack(world, BEES);
        try (TestHost host = new TestHost(world)) {
            List<ItemStack> delivered = deliver(host);

            // The list follows the order of OUTPUT_SLOTS. The bee's own powdery comb must come
            // first, then the vanilla honeycomb from the honey bee's recipe.
            assertEquals(List.of(ModItems.HONEYCOMB_POWDERY.get(), Items.HONEYCOMB), delivered.stream().map(ItemStack::getItem).toList());
        }
    }

    @Test
    void aMyriadBeeTurnedOffInTheConfigBringsNothing() throws IOException {
        MekApiaryTest.pack(world, BEES);
        // The config file is written before the host starts, so the server reads
        // myriadCreations.enabled = false on its first load.
        Path configs = Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(configs.resolve(ModConfig.GAMEPLAY_FILE), "[myriadCreations]\nenabled = false\n");
        try (TestHost host = new TestHost(world)) {
            assertTrue(deliver(host).isEmpty());
        }
    }

    /** A Myriad bee with nectar enters a hive and stays its minimum time; returns what the hive got. */
    private static List<ItemStack> deliver(TestHost host) {
        // Placing the block through the console command creates its block entity in the overworld
        // at the position read on the next line.
        host.run("setblock 0 64 0 productivebees:advanced_oak_beehive");
        var hive = (AdvancedBeehiveBlockEntity) host.level().getBlockEntity(new BlockPos(0, 64, 0));
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", PBConstants.MYRIADCREATIONS_TYPE_STRING);
        bee.putBoolean("HasNectar", true);
        // The occupant is built from the raw entity tag with 0 ticks already spent and a 20-tick
        // minimum stay. Ticking 21 times takes it one tick past that minimum.
        hive.storeBee(new BeehiveBlockEntity.Occupant(CustomData.of(bee), 0, 20));
        host.tick(21);
        // An empty hive proves the bee has left, so the output slots are read only after the
        // delivery has happened.
        assertTrue(hive.isEmpty());
        List<ItemStack> delivered = new ArrayList<>();
        // Only non-empty slots are collected, so a hive that delivered nothing yields an empty
        // list.
        for (int slot : AdvancedBeehiveBlockEntity.OUTPUT_SLOTS) {
            if (!hive.inventoryHandler.getStackInSlot(slot).isEmpty()) delivered.add(hive.inventoryHandler.getStackInSlot(slot));
        }
        return delivered;
    }

    /** The Myriad bee with a comb of its own, and a honey bee whose comb it can bring. */
    public static final Map<String, String> BEES = Map.of(
            "productivebees/productivebees/myriadcreations.json", "{\"flowerType\":\"blocks\"}",
            "productivebees/recipe/myriadcreations.json", """
                    {"type":"productivebees:advanced_beehive","ingredient":"productivebees:myriadcreations",
                     "results":[{"item":{"item":"productivebees:honeycomb_powdery"}}]}""",
            "test/productivebees/honey_bee.json", "{\"flowerType\":\"blocks\"}",
            "test/recipe/honey_bee.json", """
                    {"type":"productivebees:advanced_beehive","ingredient":"test:honey_bee",
                     "results":[{"item":{"item":"minecraft:honeycomb"}}]}""");
}
