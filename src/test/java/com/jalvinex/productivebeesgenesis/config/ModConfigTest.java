/*
 * Checks that a gameplay config read at server start with produceOutputMin above produceOutputMax
 * has the two swapped and written back to its file.
 */
package com.jalvinex.productivebeesgenesis.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @TempDir
    Path world;

    @Test
    void crossFieldsReadAtServerStartAreMendedAndSaved() throws IOException {
        Path file = Files.createDirectories(world.resolve("serverconfig")).resolve(ModConfig.GAMEPLAY_FILE);
        // Min 9 and max 3 are inverted on purpose.
        Files.writeString(file, "[myriadCreations.bee.recipes]\nproduceOutputMin = 9\nproduceOutputMax = 3\n");
        try (TestHost host = new TestHost(world)) {
            host.tick(1);
            assertEquals(3, ModConfig.SERVER.produceOutputMin.get());
            assertEquals(9, ModConfig.SERVER.produceOutputMax.get());
            String saved = Files.readString(file);
            // The file text is checked too, so the mended pair must have been saved and not only
            // held in memory.
            assertTrue(saved.contains("produceOutputMin = 3") && saved.contains("produceOutputMax = 9"), saved);
        }
    }
}
