/*
 * Checks that EMC from centrifuged combs goes to a player's ProjectE balance. EMC is credited
 * while the owner is online, waits exactly in the account while they are away, and is handed over
 * once they return. A second test adds FTB Teams. There, the owner's clicks on the EMC recipient
 * cycle the recipient through online party mates and back to the owner, passing over a player in
 * no party. Both tests build the host through emcHost, which writes the recipe before the server
 * starts.
 */
package com.jalvinex.productivebeesgenesis.resource.emc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceCommandsTest;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync.Request;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync.SelectEmcRecipient;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSyncTest;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import moze_intel.projecte.api.capabilities.PECapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceEmcPlayerOutputTest {
    /**
     * The recipe's EMC per comb. At about 1.2 × 10^29 it is far beyond a long, so amounts must
     * stay exact BigIntegers, read through availableExact.
     */
    private static final BigInteger COMB = new BigInteger("123456789012345678901234567890");

    @TempDir
    Path world;

    private String installed;

    /** ProjectE is installed and keeps every player's EMC balance. */
    @BeforeEach
    void installProjectE() {
        installed = System.getProperty("host.mods");
        // Keeps any existing list and adds projecte; restoreMods puts the old value back.
        System.setProperty("host.mods", installed == null ? "projecte" : installed + ",projecte");
    }

    @AfterEach
    void restoreMods() {
        if (installed == null) System.clearProperty("host.mods");
        else System.setProperty("host.mods", installed);
    }

    /** A server whose stone combs centrifuge into EMC. */
    private TestHost emcHost() throws IOException {
        // The datapack is written before the host is built so the recipe loads at startup; the
        // caller closes the returned host.
        Path recipes = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        Files.writeString(recipes.resolve("stone_emc.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "emc", "amount": "123456789012345678901234567890"}]}""");
        return new TestHost(world);
    }

    private static BigInteger emc(ServerPlayer player) {
        // Reads the EMC that ProjectE's knowledge capability holds for this player.
        return player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY).getEmc();
    }

    @Test
    void producedEmcGoesToTheOwnersProjectEBalanceWheneverTheyAreOnline() throws IOException {
        try (TestHost host = emcHost()) {
            ServerPlayer alex = host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = host.level().getBlockEntity(new BlockPos(1, 0, 1));
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            ResourceCommandsTest.centrifuge(host, 2);
            // Two combs credit 2 × COMB straight to the online owner, leaving the account empty.
            assertEquals(COMB.multiply(BigInteger.TWO), emc(alex));
            assertEquals(Map.of(), account.availableExact());

            // While the owner is away the EMC waits in the account.
            host.run("leave Alex");
            ResourceCommandsTest.centrifuge(host, 1);
            // With Alex offline, one comb's COMB waits in the account, still exact.
            assertEquals(Map.of(ResourceTypes.EMC, COMB), account.availableExact());
            // Rejoining gives a new player object, so alex is reassigned before its balance is
            // read.
            alex = host.join("Alex", 4);
            host.tick(20);
            // Twenty ticks after rejoining, the held comb is paid out: 2 × COMB earlier plus 1 ×
            // COMB now is 3 × COMB.
            assertEquals(COMB.multiply(BigInteger.valueOf(3)), emc(alex));
            assertEquals(Map.of(), account.availableExact());
        }
    }

    /** With FTB Teams, the owner's click on the panel's EMC recipient hands it to a party mate, never to a player in no party. */
    @Test
    void theOwnerHandsTheMachinesEmcToAnOnlinePartyMate() throws IOException {
        // Adds ftbteams to the list installProjectE set; restoreMods still puts back the value
        // saved before the test.
        System.setProperty("host.mods", System.getProperty("host.mods") + ",ftbteams");
        try (TestHost host = emcHost()) {
            ServerPlayer alex = host.join("Alex", 0);
            ServerPlayer bea = host.join("Bea", 0);
            host.join("Carl", 0);
            // Alex and Bea share the party crew; Carl joins none.
            host.runAs("Alex", "ftbteams party create crew");
            host.runAs("Bea", "ftbteams party join crew");
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            BlockPos pos = new BlockPos(1, 0, 1);
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(pos);
            ResourceHiveHost resources = ResourceHiveHost.existing(machine);
            int menu = ResourceMenuSyncTest.openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            // A bare request with sequence 1 opens the menu session before the selection.
            ResourceMenuSyncTest.send(alex, new Request(menu, pos, session, 1));
            // The click carries the machine's reference and the current recipient, Alex; the
            // server moves on to the next online party mate, Bea.
            ResourceMenuSyncTest.send(alex, new SelectEmcRecipient(new Request(menu, pos, session, 2),
                    resources.reference(), alex.getUUID()));
            assertEquals(bea.getUUID(), resources.emcRecipient(machine));
            ResourceCommandsTest.centrifuge(host, 1);
            // One comb's EMC lands with Bea rather than with the owner.
            assertEquals(COMB, emc(bea));

            // Carl is in no party: the turn after Bea's is Alex's own.
            ResourceMenuSyncTest.send(alex, new SelectEmcRecipient(new Request(menu, pos, session, 3),
                    resources.reference(), bea.getUUID()));
            // Clicking on from Bea wraps back to Alex, passing over Carl, who is in no party.
            assertEquals(alex.getUUID(), resources.emcRecipient(machine));
        }
    }
}
