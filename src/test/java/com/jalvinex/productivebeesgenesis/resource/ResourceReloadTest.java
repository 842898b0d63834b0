package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.TestHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceReloadTest {
    @TempDir
    Path world;

    @Test
    void aReloadIsHeldAsInFlightUntilItsRecipesAreTakenOn() {
        try (TestHost host = new TestHost(world)) {
            long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
            reload(host);
            // Once done, the reload is closed as succeeded and its recipes were taken on.
            assertFalse(ResourceRuntime.reloadBlocked(host.server));
            assertTrue(ProductiveBeesGenesis.RECIPE_VERSION.get() > version);
        }
    }

    /** The console's /reload; the server runs its queued tasks, as between ticks, until the reload is done. */
    public static void reload(TestHost host) {
        assertEquals(List.of("commands.reload.success"), host.run("reload"));
        // The woven reloadResources marks the reload in flight before it starts.
        assertTrue(ResourceRuntime.reloadInProgress(host.server));
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (ResourceRuntime.reloadInProgress(host.server) && System.nanoTime() < deadline) {
            host.server.runAllTasks();
            Thread.onSpinWait();
        }
        assertFalse(ResourceRuntime.reloadInProgress(host.server));
    }
}
