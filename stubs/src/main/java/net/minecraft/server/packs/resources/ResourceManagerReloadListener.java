// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a reload listener that
// does all its work on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
                                           ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Both profilers go unused here, while Minecraft records this listener's work on the
        // reload profiler.
        return barrier.wait(Boolean.TRUE).thenRunAsync(() -> onResourceManagerReload(resourceManager), gameExecutor);
    }
}
