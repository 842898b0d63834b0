/*
 * Checks that a /reload counts as in progress while its reload listeners apply, and that it
 * afterwards closes as succeeded with a higher recipe version. A listener added through
 * AddReloadListenerEvent records reloadInProgress when its apply step runs and is removed once the
 * reload ends. The static reload helper is shared with other tests that need a complete reload.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceReloadTest {
    @TempDir
    Path world;

    @Test
    void aReloadIsHeldAsInFlightUntilItsRecipesAreTakenOn() {
        try (TestHost host = new TestHost(world)) {
            // Recipe version before the reload, compared with the version afterwards.
            long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
            // A reload listener of the reload sees it in flight while the new resources apply.
            List<Boolean> inFlight = new ArrayList<>();
            Consumer<AddReloadListenerEvent> listener = event -> event.addListener(new SimplePreparableReloadListener<Void>() {
                @Override
                protected Void prepare(ResourceManager resources, ProfilerFiller profiler) {
                    // Nothing needs preparing; only apply, which runs during the reload, matters
                    // here.
                    return null;
                }

                @Override
                protected void apply(Void prepared, ResourceManager resources, ProfilerFiller profiler) {
                    inFlight.add(ResourceRuntime.reloadInProgress(host.server));
                }
            });
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                reload(host);
            } finally {
                // Removed in finally so the listener cannot join reloads in later tests on the
                // shared event bus.
                NeoForge.EVENT_BUS.unregister(listener);
            }
            // Exactly one entry: the listener ran once, and saw the reload still in flight.
            assertEquals(List.of(true), inFlight);
            // Once done, the reload is closed as succeeded and its recipes were taken on.
            assertFalse(ResourceRuntime.reloadBlocked(host.server));
            assertTrue(ProductiveBeesGenesis.RECIPE_VERSION.get() > version);
        }
    }

    /** The console's /reload; the server runs its queued tasks, as between ticks, until the reload is done. */
    public static void reload(TestHost host) {
        assertEquals(List.of("commands.reload.success"), host.run("reload"));
        // A ten-second deadline, 10,000,000,000 ns, so a reload that never finishes fails the test
        // instead of hanging.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (ResourceRuntime.reloadInProgress(host.server) && System.nanoTime() < deadline) {
            // Runs the server's queued tasks on this thread, as the server does between ticks, so
            // the reload can finish.
            host.server.runAllTasks();
            Thread.onSpinWait();
        }
        // Fails if the loop stopped on the deadline rather than on completion.
        assertFalse(ResourceRuntime.reloadInProgress(host.server));
    }
}
