package com.jalvinex.productivebeesgenesis.network;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player, per-key flood guard for client-to-server payloads: at most {@code maxPerSecond}
 * payloads of one key are accepted from one player in each one-second window. Players are
 * forgotten once nothing else holds them.
 */
public final class PayloadRateLimiter {
    private static final long WINDOW_NANOS = 1_000_000_000L;
    private static final Map<ServerPlayer, Map<String, Window>> WINDOWS = new WeakHashMap<>();

    private PayloadRateLimiter() {}

    public static synchronized boolean tryAccept(ServerPlayer player, String key, int maxPerSecond) {
        long now = System.nanoTime();
        Window window = WINDOWS.computeIfAbsent(player, p -> new HashMap<>()).computeIfAbsent(key, k -> new Window(now));
        if (now - window.start >= WINDOW_NANOS) {
            window.start = now;
            window.accepted = 0;
        }
        if (window.accepted >= maxPerSecond) return false;
        window.accepted++;
        return true;
    }

    private static final class Window {
        long start;
        int accepted;

        Window(long start) {
            this.start = start;
        }
    }
}
