package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * Keyed log throttling. Static calls print only the first message per key within the key's
 * window (5 s for {@code warn}/{@code error}, the given cooldown for the {@code *WithCooldown}
 * calls); the first message after a window names how many were held back. Formats are slf4j
 * {@code {}} formats, and a trailing Throwable argument is logged with its stack trace.
 * An instance throttles one message source by game time instead.
 */
public final class LogThrottle {
    private static final long DEFAULT_WINDOW_MS = 5_000L;
    /** Window of an instance, in game ticks: 5 s at 20 ticks per second. */
    static final long TICK_WINDOW = 100L;
    private static final ConcurrentHashMap<String, Window> WINDOWS = new ConcurrentHashMap<>();

    private final Window window = new Window();

    private enum Level { INFO, WARN, ERROR }

    public static void warn(String key, String fmt, Object... args) {
        log(Level.WARN, key, DEFAULT_WINDOW_MS, fmt, args);
    }

    public static void error(String key, String fmt, Object... args) {
        log(Level.ERROR, key, DEFAULT_WINDOW_MS, fmt, args);
    }

    public static void infoWithCooldown(String key, long cooldownMs, String fmt, Object... args) {
        log(Level.INFO, key, cooldownMs, fmt, args);
    }

    public static void warnWithCooldown(String key, long cooldownMs, String fmt, Object... args) {
        log(Level.WARN, key, cooldownMs, fmt, args);
    }

    public static void errorWithCooldown(String key, long cooldownMs, String fmt, Object... args) {
        log(Level.ERROR, key, cooldownMs, fmt, args);
    }

    /**
     * Runs {@code log} with the number of messages held back since the last one that passed, if
     * at least {@link #TICK_WINDOW} ticks went by since then (or the game time went backwards);
     * otherwise counts this message as held back.
     */
    public void tryLog(long gameTime, IntConsumer log) {
        int suppressed = window.pass(gameTime, TICK_WINDOW);
        if (suppressed >= 0) log.accept(suppressed);
    }

    private static void log(Level level, String key, long windowMs, String fmt, Object[] args) {
        // toNanos saturates instead of overflowing.
        long windowNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, windowMs));
        int suppressed = WINDOWS.computeIfAbsent(key, k -> new Window()).pass(System.nanoTime(), windowNanos);
        if (suppressed < 0) return;
        // The note holds no "{}", so the arguments still line up with the caller's format.
        String text = suppressed > 0 ? fmt + " (" + suppressed + " similar messages suppressed)" : fmt;
        switch (level) {
            case INFO -> ProductiveBeesGenesis.LOGGER.info(text, args);
            case WARN -> ProductiveBeesGenesis.LOGGER.warn(text, args);
            case ERROR -> ProductiveBeesGenesis.LOGGER.error(text, args);
        }
    }

    /** One throttled source: when the last message passed and how many were held back since. */
    private static final class Window {
        private boolean started;
        private long last;
        private int suppressed;

        /** Returns the held-back count when the message passes, or -1 when it is held back. */
        synchronized int pass(long now, long window) {
            long elapsed = now - last;
            if (started && elapsed >= 0L && elapsed < window) {
                if (suppressed < Integer.MAX_VALUE) suppressed++;
                return -1;
            }
            int held = suppressed;
            started = true;
            last = now;
            suppressed = 0;
            return held;
        }
    }
}
