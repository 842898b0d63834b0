package com.jalvinex.productivebeesgenesis.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @TempDir
    Path world;

    @Test
    void crossFieldsAreMendedAndSaved() throws IOException {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, true);
        server.startServer();
        try {
            ModConfig.SERVER.produceOutputMin.set(9);
            ModConfig.SERVER.produceOutputMax.set(3);
            assertTrue(ModConfig.validateAndFixCrossFields());
            assertEquals(3, ModConfig.SERVER.produceOutputMin.get());
            assertEquals(9, ModConfig.SERVER.produceOutputMax.get());
            assertFalse(ModConfig.validateAndFixCrossFields());
            ModConfig.saveServerSpecs();
            String saved = Files.readString(world.resolve("serverconfig").resolve(ModConfig.GAMEPLAY_FILE));
            assertTrue(saved.contains("produceOutputMin = 3") && saved.contains("produceOutputMax = 9"), saved);
        } finally {
            server.shutdown();
        }
    }
}
