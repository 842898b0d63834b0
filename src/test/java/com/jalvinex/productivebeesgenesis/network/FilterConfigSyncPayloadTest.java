package com.jalvinex.productivebeesgenesis.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The designer's filter page reads and saves the Myriad Creations filter through these payloads. */
class FilterConfigSyncPayloadTest {
    @TempDir
    Path world;

    private final List<FilterConfigResultPayload> results = new ArrayList<>();

    @AfterEach
    void dropReceiver() {
        FilterConfigResultPayload.receiver = payload -> { };
    }

    @Test
    void anOperatorInCreativeReadsAndSavesTheFilterAgainstItsBaseline() throws Exception {
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 2);
            ServerPlayer guest = host.join("Guest", 0);
            alex.setGameMode(GameType.CREATIVE);
            // The designer screen installs the receiver of the results.
            FilterConfigResultPayload.receiver = results::add;

            UUID read = UUID.randomUUID();
            send(alex, new FilterConfigSyncPayload("", List.of(), read, "", false));
            FilterConfigResultPayload loaded = results.removeFirst();
            assertEquals(List.of(read, true, "designer.filter_loaded"), List.of(loaded.request(), loaded.success(), loaded.message()));
            JsonObject filter = JsonParser.parseString(loaded.snapshot()).getAsJsonObject();
            String baseline = filter.get("baseline").getAsString();

            send(alex, new FilterConfigSyncPayload("BLACKLIST", List.of("productivebees:stone", "stone"), UUID.randomUUID(), baseline, true));
            assertEquals("designer.filter_invalid", results.removeFirst().message());
            send(alex, new FilterConfigSyncPayload("BLACKLIST", List.of("productivebees:stone"), UUID.randomUUID(), "stale", true));
            FilterConfigResultPayload conflict = results.removeFirst();
            assertEquals(List.of(false, "designer.filter_conflict", filter.toString()),
                    List.of(conflict.success(), conflict.message(), conflict.snapshot()));
            send(guest, new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false));
            assertEquals("designer.error.permission", results.removeFirst().message());

            // The first save of a session starts the designer's file checks and is answered "busy"; the page retries.
            String answer = "designer.error.busy";
            for (int attempt = 0; attempt < 5 && answer.equals("designer.error.busy"); attempt++) {
                for (int tick = 0; tick < 20; tick++) {
                    host.tick(1);
                    Thread.sleep(10);
                }
                send(alex, new FilterConfigSyncPayload("BLACKLIST", List.of("productivebees:stone"), UUID.randomUUID(), baseline, true));
                for (int tick = 0; tick < 200 && results.isEmpty(); tick++) {
                    host.tick(1);
                    Thread.sleep(5);
                }
                answer = results.getFirst().message();
                if (answer.equals("designer.error.busy")) results.removeFirst();
            }
            FilterConfigResultPayload saved = results.removeFirst();
            assertEquals(List.of(true, "designer.filter_saved"), List.of(saved.success(), saved.message()));
            assertEquals(List.of("productivebees:stone"), ModConfig.SERVER.myriadCreationsFilteredBeeTypes.get());
            assertEquals(ModConfig.FilterMode.BLACKLIST, ModConfig.SERVER.myriadCreationsFilterMode.get());
            assertTrue(Files.readString(world.resolve("serverconfig").resolve(ModConfig.GAMEPLAY_FILE)).contains("productivebees:stone"));
        }
    }

    /** The client sends the payload; the server handles it at once, and the client runs its result handler at once. */
    private static void send(ServerPlayer player, FilterConfigSyncPayload payload) {
        NetworkRegistry.connect(player, player, Runnable::run);
        PacketDistributor.sendToServer(payload);
    }
}
