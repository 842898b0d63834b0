/*
 * Starts the mod through the NeoForge loader as a dedicated server, then boots a server on a
 * temporary world whose gameplay config switches Myriad Creations off. After one tick, every
 * server config file must exist on disk and the event handler must report the feature disabled.
 * Stopping and shutting down must unload the server specs, after which the handler reports the
 * feature enabled again. This shows that the world's setting does not outlive the session.
 */
package com.jalvinex.productivebeesgenesis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductiveBeesGenesisTest {
    @TempDir
    Path world;

    @Test
    void modStartsThroughLoaderAndPublishesItsServerConfig() throws IOException {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        assertTrue(ModList.get().isLoaded(ProductiveBeesGenesis.MOD_ID));
        Path configs = Files.createDirectories(world.resolve("serverconfig"));
        // The config is written before the server exists, so its first load reads enabled = false.
        Files.writeString(configs.resolve(ModConfig.GAMEPLAY_FILE), "[myriadCreations]\nenabled = false\n");

        MinecraftServer server = new MinecraftServer(world, true);
        server.startServer();
        server.tickServer();
        for (String file : ModConfig.serverFileNames()) assertTrue(Files.isRegularFile(configs.resolve(file)), file);
        assertFalse(MyriadCreationsEventHandler.isMyriadCreationsEnabled());

        // The server is stopped through the console's stop command, the same path the console
        // uses. Only then does the explicit shutdown run.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "stop");
        assertFalse(server.isRunning());
        server.shutdown();
        assertFalse(ModConfig.areServerSpecsLoaded());
        assertTrue(MyriadCreationsEventHandler.isMyriadCreationsEnabled());
    }
}
