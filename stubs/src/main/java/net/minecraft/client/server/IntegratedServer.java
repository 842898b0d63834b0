// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the server a singleplayer client runs in its own process.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class IntegratedServer extends MinecraftServer {
    @Nullable
    private volatile Throwable failure;

    public IntegratedServer(Path worldDir) {
        super(worldDir, false);
    }

    /** Runs the server on a thread of its own, as singleplayer does: returns that thread once the server has started; it ticks until halted, then stops. */
    public Thread startOnThread() {
        CompletableFuture<Void> started = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                startServer();
                started.complete(null);
            } catch (Throwable error) {
                failure = error;
                halt(false);
                started.completeExceptionally(error);
            }
            try {
                runServer();
            } catch (Throwable error) {
                if (failure == null) failure = error;
            }
        }, "Server thread");
        thread.start();
        started.join();
        return thread;
    }

    /** What made the server thread fail, if anything did. */
    @Nullable
    public Throwable failure() {
        return failure;
    }
}
