/*
 * Checks that an advanced beehive bound to an account credits it when a stone bee carrying nectar
 * leaves after its stay. The class also holds helpers shared with the other resource tests.
 * stoneBee writes the data pack before a host starts. boundEarlier gives an already placed machine
 * an account through its saved attachments and returns the account's source id, which the status
 * command takes.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PbResourceProductionTest {
    /**
     * Translation key prefix of the resource command replies, shared with the other resource
     * tests.
     */
    static final String KEY = "command.productivebeesgenesis.resource.";
    private static final BlockPos HIVE = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void anAdvancedBeehiveCreditsItsAccountWhenAResourceBeeComesHomeWithNectar() throws IOException {
        stoneBee(world, "stone_bee", """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700"}]}""");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            host.run("setblock 0 64 0 productivebees:advanced_oak_beehive");
            var hive = (AdvancedBeehiveBlockEntity) host.level().getBlockEntity(HIVE);
            UUID source = boundEarlier(host, alex, hive);

            CompoundTag bee = new CompoundTag();
            bee.putString("id", "productivebees:configurable_bee");
            bee.putString("type", "productivebees:stone");
            bee.putBoolean("HasNectar", true);
            // The occupant enters with 0 ticks spent and a minimum stay of 20, so the 25 ticks
            // after it are enough for the bee to leave.
            hive.storeBee(new BeehiveBlockEntity.Occupant(CustomData.of(bee), 0, 20));
            host.tick(25);

            // The bee left with its nectar, and the woven release hooks booked its production.
            assertTrue(hive.isEmpty());
            // One release books the recipe's single 700 FE output.
            assertEquals(KEY + "available [productivebeesgenesis:energy, 700]",
                    host.runAs("Alex", "pbgresources status " + source).getLast());
        }
    }

    /** A datapack with the stone bee (flowers: stone) and one recipe for it. */
    static void stoneBee(Path world, String recipe, String json) throws IOException {
        // Callers pass different recipe names, so one pack can carry the bee with a production or
        // a centrifuging recipe.
        Path pack = world.resolve("datapacks/bee_test");
        Files.createDirectories(pack.resolve("data/bee_test/recipe"));
        Files.createDirectories(pack.resolve("data/productivebees/productivebees"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"bee test\"}}");
        // This file defines the productivebees:stone bee type, whose flower block is stone.
        Files.writeString(pack.resolve("data/productivebees/productivebees/stone.json"),
                "{\"flowerType\": \"blocks\", \"flowerBlock\": \"minecraft:stone\"}");
        Files.writeString(pack.resolve("data/bee_test/recipe/" + recipe + ".json"), json);
    }

    /**
     * The bee mod's own machines no longer bind to accounts (ResourceHiveHost.ready); one bound by an earlier
     * version keeps the account in its saved data, which the machine loads here. Returns the account's id.
     */
    static UUID boundEarlier(TestHost host, ServerPlayer owner, BlockEntity machine) {
        // The binding records the machine's dimension, its packed position and its block entity
        // type id.
        ResourceAccount account = ResourceRuntime.accounts(host.server).accounts().create(owner.getUUID(),
                new ResourceAccount.Binding(host.level().dimension().location(), machine.getBlockPos().asLong(),
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(machine.getType())));
        // Built by hand in the attachment layout: version 1, the account reference's source and
        // generation, and a capacity of 1,000,000.
        CompoundTag resourceHost = new CompoundTag();
        resourceHost.putInt("version", 1);
        resourceHost.putUUID("source", account.reference().sourceId());
        resourceHost.putLong("generation", account.reference().generation());
        resourceHost.putLong("capacity", 1_000_000L);
        CompoundTag attachments = new CompoundTag();
        attachments.put("productivebeesgenesis:resource_host", resourceHost);
        // The current state is saved, the attachments key is added (replacing any already there),
        // and the tag is loaded back, so the machine reads the account as if from disk.
        CompoundTag saved = machine.saveWithoutMetadata(host.server.registryAccess());
        saved.put("neoforge:attachments", attachments);
        machine.loadWithComponents(saved, host.server.registryAccess());
        return account.reference().sourceId();
    }
}
