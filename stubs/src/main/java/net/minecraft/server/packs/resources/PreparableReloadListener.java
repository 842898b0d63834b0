// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: reloads from the resource
// manager in two stages (prepare off-thread, wait at the barrier, apply on the game thread).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager, ProfilerFiller preparationsProfiler,
                                   ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Where every listener waits until all have prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
