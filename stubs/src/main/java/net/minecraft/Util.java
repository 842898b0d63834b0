// Stand-in for Minecraft's net.minecraft.Util: the millisecond clock, the background worker pool and the platform.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            });

    private Util() {}

    /** Monotonic milliseconds (not wall-clock time). */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : OS.LINUX;
    }

    public enum OS {
        LINUX, WINDOWS, OSX;

        /** Shows a folder in the system file manager; the headless host has none, so nothing happens. */
        public void openPath(java.nio.file.Path path) {
        }
    }
}
