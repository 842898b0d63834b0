/*
 * Shows another mod turning the vanilla beehive into a resource host: a listener on
 * RegisterResourceHostsEvent registers an adapter for the beehive block entity type. The first
 * test then drives ResourceHostApi through binding, reserving, executing and transferring, using a
 * datapack recipe that gives the stone bee 2000 FE. The second test registers one type twice and
 * expects third-party hosts to be dropped, so the command reports not_hive and no adapter is
 * found. Each listener is removed in finally because the event bus is global and would otherwise
 * reach later tests.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another mod makes the vanilla beehive a resource host through the public API. */
class ResourceHostApiTest {
    /**
     * Prefix of the translation keys in pbgresources replies, matched against the "key [args]"
     * form TestHost.raw produces.
     */
    private static final String KEY = "command.productivebeesgenesis.resource.";
    private static final ResourceLocation STONE = ResourceLocation.parse("productivebees:stone");
    /**
     * Position of the beehive that each test places with "setblock 1 0 1".
     */
    private static final BlockPos HIVE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void anAdapterHostBindsReservesCommitsAndHandsOutItsAccount() throws IOException {
        // The datapack and its recipe are written before the host starts, so the recipe is loaded
        // when the world starts.
        Path folder = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        Files.writeString(folder.resolve("stone_bee.json"), """
                {"type": "productivebeesgenesis:resource_production", "bee": "productivebees:stone",
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "2000"}]}""");
        // In this adapter, only a player whose scoreboard name is Alex can access the hive, and
        // the host's capacity is 5000.
        Consumer<RegisterResourceHostsEvent> listener = event -> event.register(BlockEntityType.BEEHIVE, new ResourceHostAdapter() {
            @Override public boolean ready(BlockEntity host) { return true; }
            @Override public boolean canAccess(ServerPlayer player, BlockEntity host) { return player.getScoreboardName().equals("Alex"); }
            @Override public boolean hasLiveWork(BlockEntity host) { return false; }
            @Override public long capacity(BlockEntity host) { return 5000L; }
        });
        NeoForge.EVENT_BUS.addListener(listener);
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            ServerPlayer guest = host.join("Guest", 0);
            host.run("setblock 1 0 1 minecraft:beehive");
            BlockEntity hive = host.level().getBlockEntity(HIVE);
            // A fresh hive reports no source, nothing available, true and "unbound".
            assertEquals(new ResourceHostApi.Status(null, Map.of(), true, "unbound"), ResourceHostApi.status(hive));
            // Guest fails canAccess, so binding as Guest throws SecurityException instead of
            // creating a source.
            assertThrows(SecurityException.class, () -> ResourceHostApi.bind(guest, hive));
            var source = ResourceHostApi.bind(alex, hive);
            // The status reply carries the source id, 1, and the hive's dimension and block
            // position.
            assertEquals(List.of(KEY + "account [" + source.sourceId() + ", 1, minecraft:overworld 1, 0, 1]"),
                    host.runAs("Alex", "pbgresources status " + source.sourceId()));

            // Each reservation holds room for its largest result; the fourth would overflow 5000.
            var first = ResourceHostApi.reserve(hive, STONE, 1, 1.0, 0, new CompoundTag()).orElseThrow();
            // Executing the reservation yields the recipe's 2000 FE. The reservation is closed
            // only after execute.
            assertEquals(Map.of(ResourceTypes.FE, 2000L), first.execute(() -> { }));
            first.close();
            ResourceHostApi.reserve(hive, STONE, 1, 1.0, 0, new CompoundTag()).orElseThrow().execute(() -> { });
            // After two executions the account holds 4000 FE, so this reserve returns empty rather
            // than a reservation.
            var held = ResourceHostApi.reserve(hive, STONE, 1, 1.0, 0, new CompoundTag());
            assertEquals(java.util.Optional.empty(), held);
            // No recipe exists for the dirt bee, so nothing can be reserved for it.
            assertEquals(java.util.Optional.empty(), ResourceHostApi.reserve(hive, ResourceLocation.parse("productivebees:dirt"), 1, 1.0, 0, new CompoundTag()));

            // An output takes part of the offer; the rest stays in the account.
            assertEquals(1500L, ResourceHostApi.transfer(hive, ResourceTypes.FE, 2500, offer -> {
                assertEquals(2500L, offer.amount());
                return 1500L;
            }));
            assertEquals(Map.of(ResourceTypes.FE, 2500L), ResourceHostApi.status(hive).available());
            // An output that claims more than it was offered fences that resource until an operator settles it.
            assertThrows(IllegalArgumentException.class, () -> ResourceHostApi.transfer(hive, ResourceTypes.FE, 100, offer -> 101L));
            // The 100 offered to the over-claiming output is still taken: 2500 - 100 = 2400. The
            // status flag turns false with problem transfer_uncertain.
            assertEquals(new ResourceHostApi.Status(source, Map.of(ResourceTypes.FE, 2400L), false, "transfer_uncertain"), ResourceHostApi.status(hive));
            // While FE is fenced, a transfer moves nothing, even to an output that would accept
            // the whole offer.
            assertEquals(0L, ResourceHostApi.transfer(hive, ResourceTypes.FE, 100, offer -> 100L));
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void aFailingHostRegistrationDisablesThirdPartyHostsForTheSession() {
        // The same adapter is registered twice for one block entity type. The test expects this
        // registration to fail.
        Consumer<RegisterResourceHostsEvent> listener = event -> {
            ResourceHostAdapter adapter = new ResourceHostAdapter() {
                @Override public boolean ready(BlockEntity host) { return true; }
                @Override public boolean canAccess(ServerPlayer player, BlockEntity host) { return true; }
                @Override public boolean hasLiveWork(BlockEntity host) { return false; }
            };
            event.register(BlockEntityType.BEEHIVE, adapter);
            event.register(BlockEntityType.BEEHIVE, adapter);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try (TestHost host = new TestHost(world)) {
            // Alex joins at op level 4, so the pbgresources bind command is allowed and its reply
            // comes from the host check.
            host.join("Alex", 4);
            host.run("setblock 1 0 1 minecraft:beehive");
            assertEquals(List.of(KEY + "not_hive"), host.runAs("Alex", "pbgresources bind 1 0 1"));
            // After the failed registration, no adapter is returned even for the beehive type that
            // was registered first.
            assertTrue(ResourceHostApi.adapter(host.level().getBlockEntity(HIVE)) == null);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }
}
