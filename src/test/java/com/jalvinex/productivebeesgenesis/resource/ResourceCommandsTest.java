/*
 * Tests the /pbgresources command on a real server built by TestHost over a temporary world
 * folder, reading each reply as a translation key plus its arguments. Tests that need production
 * first write a datapack recipe with energyRecipe before opening the host, then place a
 * centrifuge, bind it with an operator and feed it combs through centrifuge. The commands are then
 * checked for balances, permission checks, account generations, settling lost transfers and
 * productions, and saving the accounts file. The helpers energyRecipe, centrifuge and asPlayer are
 * public static because other resource tests call them.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.IOUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceCommandsTest {
    /**
     * Prefix of every reply key the resource commands send, so an expected reply reads KEY + name
     * followed by its bracketed arguments.
     */
    private static final String KEY = "command.productivebeesgenesis.resource.";
    /**
     * The one block position where the tests place the centrifuge, matching the "1 0 1"
     * coordinates typed in the commands.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    /**
     * A bound centrifuge turns four stone combs into 4 × 5000 = 20000 FE on its account, and list
     * and status both show that account to its owner.
     */
    @Test
    void centrifugedCombsCreditTheBoundAccountShownByListAndStatus() throws IOException {
        // The recipe must be on disk before TestHost starts, because the host loads the world's
        // datapacks folder from this path.
        energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            // Binding answers with the new account's id and generation 1, the first generation of
            // a fresh binding.
            String bound = host.runAs("Alex", "pbgresources bind 1 0 1").getFirst();
            // The machine now carries a resource host; its reference gives the account id the
            // status and retire commands name.
            ResourceAccount.Reference source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference();
            assertEquals(KEY + "bound [" + source.sourceId() + ", 1]", bound);
            // The account line holds id, generation, dimension and block position, and it opens
            // every status reply for this account.
            String account = KEY + "account [" + source.sourceId() + ", 1, minecraft:overworld 1, 0, 1]";
            // An empty account shows only its summary line.
            assertEquals(List.of(account), host.runAs("Alex", "pbgresources status " + source.sourceId()));

            // Four combs at 5000 FE each, per the recipe from energyRecipe, give the 20000 FE that
            // status reports below.
            centrifuge(host, 4);
            // list gives two summary lines before the account lines; capacity's first figure
            // counts the one open account and drops to 0 once it is retired, as the other test
            // shows.
            assertEquals(List.of(KEY + "list [1, 1, 1]", KEY + "capacity [1, 512]", account), host.runAs("Alex", "pbgresources list"));
            assertEquals(List.of(account, KEY + "available [productivebeesgenesis:energy, 20000]"),
                    host.runAs("Alex", "pbgresources status " + source.sourceId()));
            // An id that no account has gives the same account_access reply as another player's
            // account, so a status command cannot tell whether an id exists.
            assertEquals(List.of(KEY + "account_access"), host.runAs("Alex", "pbgresources status " + UUID.randomUUID()));
            // The account still holds 20000 FE, so retire-empty refuses it even with the current
            // generation.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources retire-empty " + source.sourceId() + " 1"));
        }
    }

    @Test
    void accountFileSurvivesARestart() throws IOException {
        // Two combs, so the balance to survive the restart is 10000 FE.
        energyRecipe(world);
        UUID source;
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();
            // The host closes at the end of this block, which saves the world and must write the
            // accounts file checked next.
            centrifuge(host, 2);
        }
        // Accounts are kept in one file in the world's data folder, separate from chunk data.
        assertTrue(Files.isRegularFile(world.resolve("data/productivebeesgenesis_resource_accounts.dat")));
        // A second server on the same folder must read the account back from that file alone.
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            // The generation and the 10000 FE balance come back unchanged after the reload.
            assertEquals(List.of(KEY + "account [" + source + ", 1, minecraft:overworld 1, 0, 1]",
                    KEY + "available [productivebeesgenesis:energy, 10000]"), host.runAs("Alex", "pbgresources status " + source));
        }
    }

    @Test
    void playersSeeAndMoveOnlyTheirOwnAccounts() {
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            ServerPlayer guest = host.join("Guest", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.run("setblock 2 0 2 minecraft:stone");
            // Every subcommand needs a player, so the console does not even see the root.
            assertTrue(host.run("pbgresources list").getFirst().contains("Unknown"), "console reached /pbgresources");
            // A stone block has no resource host, so binding it is refused with not_hive.
            assertEquals(List.of(KEY + "not_hive"), host.runAs("Alex", "pbgresources bind 2 0 2"));
            // This position is away from the placed blocks, and the reply is host_access rather
            // than not_hive.
            assertEquals(List.of(KEY + "host_access"), host.runAs("Alex", "pbgresources bind 1 0 40"));
            host.runAs("Alex", "pbgresources bind 1 0 1");
            UUID source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();

            // The guest, with no account of their own, gets only the summary line and its last
            // figure is 0.
            assertEquals(List.of(KEY + "list [1, 1, 0]"), asPlayer(host, guest, "pbgresources list"));
            assertEquals(List.of(KEY + "account_access"), asPlayer(host, guest, "pbgresources status " + source));
            // detach checks ownership before the generation, so the guest gets account_access even
            // naming the current generation 1.
            assertEquals(List.of(KEY + "account_access"), asPlayer(host, guest, "pbgresources detach " + source + " 1"));
            // Permission level 0 does not reach the bind branch, so Brigadier reports an incorrect
            // argument instead of a resource reply.
            assertTrue(asPlayer(host, guest, "pbgresources bind 1 0 1").getFirst().contains("Incorrect argument"),
                    "bind is for operators");

            // The owner moves the empty account off the machine, back on, off again, and retires it.
            assertEquals(List.of(KEY + "unbound [" + source + ", 2]"), host.runAs("Alex", "pbgresources detach " + source + " 1"));
            // Each change bumps the generation: detach took it from 1 to 2, and claim, which must
            // name 2, takes it to 3.
            assertEquals(List.of(KEY + "bound [" + source + ", 3]"), host.runAs("Alex", "pbgresources claim " + source + " 2 1 0 1"));
            // Generation 2 is no longer current after the claim, so the detach is refused as stale
            // and nothing changes.
            assertEquals(List.of(KEY + "stale"), host.runAs("Alex", "pbgresources detach " + source + " 2"));
            // This detach names the current generation 3 and moves the account to 4, the
            // generation retire-empty must then name.
            host.runAs("Alex", "pbgresources detach " + source + " 3");
            assertEquals(List.of(KEY + "retired"), host.runAs("Alex", "pbgresources retire-empty " + source + " 4"));
            // With the account retired, capacity's first figure falls from 1 to 0 and no account
            // line remains.
            assertEquals(List.of(KEY + "list [1, 1, 0]", KEY + "capacity [0, 512]"), host.runAs("Alex", "pbgresources list"));
        }
    }

    @Test
    void operatorSettlesOutputsWhoseOutcomeWasLost() throws IOException {
        energyRecipe(world);
        // A second recipe for the same bee, of type resource_production, worth 700 FE per
        // production; it sits in the pack energyRecipe made.
        Files.writeString(world.resolve("datapacks/resource_test/data/resource_test/recipe/stone_bee.json"), """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "700"}]}""");
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            centrifuge(host, 2);
            var machine = host.level().getBlockEntity(MACHINE);
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            // Prefix of the settling commands: account id, then the current generation 1, then the
            // sequence number of the transfer or production.
            String source = account.reference().sourceId() + " 1 ";

            // Another mod's output crashes after taking 4000 FE: the amount is fenced, not lost.
            assertThrows(IllegalStateException.class, () -> ResourceHostApi.transfer(machine, ResourceTypes.FE, 4000,
                    offer -> { throw new IllegalStateException("receiver crashed"); }));
            // The failed transfer left a request entry, and its sequence number is what
            // resolve-transfer must name.
            long transfer = account.requestSequences().getFirst();
            assertTrue(host.runAs("Alex", "pbgresources status " + account.reference().sourceId())
                    .contains(KEY + "uncertain [productivebeesgenesis:energy, 4000]"));
            // An operator cannot settle more than was fenced: 4001 is above the 4000 FE that was
            // taken.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources resolve-transfer " + source + transfer + " 4001"));
            // 1500 is taken as delivered to the receiver; the other 2500 of the fenced 4000 go
            // back to the balance.
            assertEquals(List.of(KEY + "resolved"), host.runAs("Alex", "pbgresources resolve-transfer " + source + transfer + " 1500"));
            // 10000 from two combs minus the 1500 recorded as delivered leaves 8500 FE.
            assertEquals(Map.of(ResourceTypes.FE, 8500L), account.available());

            // A third-party production whose commit step fails freezes its result until confirmed.
            var reservation = ResourceHostApi.reserve(machine, ResourceLocation.parse("productivebees:stone"), 1, 1.0, 0,
                    new CompoundTag()).orElseThrow();
            assertThrows(IllegalStateException.class, () -> reservation.executeExact(() -> {
                throw new IllegalStateException("lost");
            }));
            // The failed commit leaves the account's production ticket in place, and its sequence
            // number is what request and resolve-production name.
            long production = account.productionTicket().sequence();
            assertTrue(host.runAs("Alex", "pbgresources status " + account.reference().sourceId()).containsAll(List.of(
                    KEY + "frozen [productivebeesgenesis:energy, 700]", KEY + "suspended",
                    KEY + "production [" + production + ", " + KEY + "phase.frozen]")));
            // request with the ticket's sequence describes it; only the start of the reply is
            // checked, up to its fixed fields.
            assertTrue(host.runAs("Alex", "pbgresources request " + source + production).getFirst()
                    .startsWith(KEY + "request [" + production + ", 1, 1, "));
            // The same request with an extra trailing argument is refused.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources request " + source + production + " 2"));
            assertEquals(List.of(KEY + "resolved"),
                    host.runAs("Alex", "pbgresources resolve-production " + source + production + " confirm-completed"));
            // Confirming completion releases the frozen 700 FE into the balance: 8500 + 700 =
            // 9200.
            assertEquals(Map.of(ResourceTypes.FE, 9200L), account.available());
            // The production is already settled, so a second, different outcome for it is refused.
            assertEquals(List.of(KEY + "rejected"),
                    host.runAs("Alex", "pbgresources resolve-production " + source + production + " confirm-no-output"));
        }
    }

    @Test
    void persistenceFailuresFenceEveryAccountChange() throws IOException {
        // An account file this version cannot read stays untouched for the whole session.
        Path file = Files.createDirectories(world.resolve("data")).resolve("productivebeesgenesis_resource_accounts.dat");
        CompoundTag data = new CompoundTag();
        // Writes a file that holds only a version field, 2, so the accounts store finds an
        // unreadable file on startup.
        data.putInt("version", 2);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        NbtIo.writeCompressed(root, file);
        // The exact bytes are kept so the end of the test can prove that nothing, not even an
        // autosave, rewrote the file.
        byte[] unreadable = Files.readAllBytes(file);
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            // With the accounts file unreadable, even a first bind, which would create an account,
            // is refused.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources bind 1 0 1"));
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources retry-save"));
            // A full autosave interval passes, so an autosave runs while the file is unreadable.
            host.tick(MinecraftServer.AUTOSAVE_INTERVAL);
        }
        // Byte-for-byte equal: neither the autosave nor closing the host overwrote the unreadable
        // file.
        assertArrayEquals(unreadable, Files.readAllBytes(file));

        // A failed world save isolates the session: no change, and retrying the account file alone does not help.
        Files.delete(file);
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            UUID source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();
            // Reports a chunk write failure to the server as a world save would, for chunk 0, 0,
            // the chunk of block 1, 0, 1.
            host.server.reportChunkSaveFailure(new IOException("disk full"), new ChunkPos(0, 0));
            host.tick(1);
            // One tick later status reports the session as isolated.
            assertTrue(host.runAs("Alex", "pbgresources status " + source).contains(KEY + "session_isolated"));
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources detach " + source + " 1"));
            // retry-save retries only the accounts file, so it is refused while the whole world
            // save has failed.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources retry-save"));
        }
    }

    @Test
    void aFailedAccountWriteFencesChangesUntilAnOperatorRetriesIt() throws IOException {
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            UUID source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();
            // Something else occupies the account file's place, so the autosave cannot replace it.
            Path file = world.resolve("data/productivebeesgenesis_resource_accounts.dat");
            // A directory now stands where the accounts file goes, and the lock file inside it
            // keeps the directory from being removed, so writing the accounts file there fails.
            Files.writeString(Files.createDirectories(file).resolve("lock"), "");
            save(host);
            // The failed write fences account changes, so a detach with the current generation 1
            // is refused.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources detach " + source + " 1"));
            // After the failed write a retry is accepted; it writes on the next save, which fails again here.
            assertEquals(List.of(KEY + "save_requested"), host.runAs("Alex", "pbgresources retry-save"));
            save(host);
            // The second save also fails, so changes stay fenced.
            assertEquals(List.of(KEY + "rejected"), host.runAs("Alex", "pbgresources detach " + source + " 1"));

            // Removing the lock, then the empty directory, frees the path for a regular file.
            Files.delete(file.resolve("lock"));
            Files.delete(file);
            host.runAs("Alex", "pbgresources retry-save");
            save(host);
            // The retried save has now written a regular file at the path.
            assertTrue(Files.isRegularFile(file));
            // Changes are allowed again, and this detach is the first change since binding:
            // generation 1 becomes 2.
            assertEquals(List.of(KEY + "unbound [" + source + ", 2]"), host.runAs("Alex", "pbgresources detach " + source + " 1"));
        }
    }

    /** The autosave, then the next tick that picks up the account file's write result. */
    private static void save(TestHost host) {
        host.server.saveAllLevels();
        // Blocks until the queued disk writes of saveAllLevels have finished, so the tick that
        // follows sees their result.
        IOUtilities.waitUntilIOWorkerComplete();
        host.tick(1);
    }

    /** A resource_centrifuging recipe in the world's datapacks folder: a stone-bee comb gives 5000 FE. */
    public static void energyRecipe(Path world) throws IOException {
        // Creates the folders down to the recipe directory, and this datapack under the world's
        // datapacks folder is loaded when the host starts.
        Path pack = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        // Three parents up from the recipe folder is the pack root, datapacks/resource_test, where
        // its pack.mcmeta must sit.
        Files.writeString(pack.getParent().getParent().getParent().resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":48,\"description\":\"resource test\"}}");
        Files.writeString(pack.resolve("stone_energy.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "5000"}]}""");
    }

    /** Pipes stone-bee combs and power into the centrifuge at MACHINE, then lets it work them all. */
    public static void centrifuge(TestHost host, int combs) {
        var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
        // A Productive Bees configurable comb with its bee type set to stone, which the
        // stone_energy recipe matches.
        ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), combs);
        comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
        assertTrue(machine.inputSlot(0).insertItem(comb, Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
        // 20000 J is inserted; one comb costs 20 ticks at 50 J, 1000 J, so up to twenty combs are
        // covered.
        machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
        // 30 ticks per comb leaves a margin over the recipe's 20 ticks of processing per comb.
        host.tick(30 * combs);
        // Fails the test if any comb was left unworked, for example when the machine has no bound
        // account or owner.
        assertTrue(machine.inputSlot(0).isEmpty());
    }

    /** A command typed by the player, with the permission level the op list gives them. */
    public static List<String> asPlayer(TestHost host, ServerPlayer player, String command) {
        List<String> replies = new ArrayList<>();
        // Builds a command source from the player, so permission checks and the player-only root
        // see a player, and sends each reply through TestHost.raw into the list.
        host.server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> replies.add(TestHost.raw(message)),
                player.getPermissionLevel(), player.getScoreboardName(), host.server, player, player.serverLevel(),
                player.position()), command);
        // Replies are gathered in order, one entry per message sent back to the source.
        return replies;
    }
}
