package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shares the work one ME network (or another scope, such as a server without storage) may take
 * per game tick between all workers that use it. Each scope has a time budget per tick; an
 * operation slower than its threshold also pauses the scope for some ticks, so a struggling network
 * is not hit again at once. Scopes are held weakly and dropped when their last worker leaves.
 */
final class Ae2NetworkWorkCoordinator {
    static final long SCOPE_TICK_BUDGET_NANOS = 2_000_000L;
    /** Longest pause after one slow operation, in ticks. */
    private static final long MAX_PAUSE_TICKS = 20L;

    private static final AtomicLong WORKERS = new AtomicLong();
    private static final Map<Object, State> STATES = new WeakHashMap<>();

    private Ae2NetworkWorkCoordinator() {
    }

    static long createWorkerId() {
        return WORKERS.incrementAndGet();
    }

    /** The shared state of a scope (created on first use), or null for a null scope. */
    static synchronized Object resolve(Object scope) {
        return scope == null ? null : STATES.computeIfAbsent(scope, ignored -> new State());
    }

    /** True when the worker may do work on the resolved scope in this tick. */
    static synchronized boolean tryAcquireResolved(Object resolved, long worker, long tick) {
        if (!(resolved instanceof State state)) {
            return false;
        }
        state.roll(tick);
        state.workers.add(worker);
        return tick >= state.pausedUntil && state.spentNanos < SCOPE_TICK_BUDGET_NANOS;
    }

    /**
     * Charges an operation to the scope. Example: threshold 150 us and a 3 ms insert pause the scope
     * for 2 ticks (one tick per ten thresholds, at least one, at most 20).
     */
    static synchronized void recordResolvedCost(Object resolved, long tick, long costNanos, long thresholdNanos) {
        if (!(resolved instanceof State state)) {
            return;
        }
        state.roll(tick);
        long cost = Math.max(0L, costNanos);
        state.spentNanos = SaturatingMath.saturatingAdd(state.spentNanos, cost);
        if (thresholdNanos > 0L && cost > thresholdNanos) {
            long pause = Math.min(MAX_PAUSE_TICKS, Math.max(1L, cost / SaturatingMath.saturatingMultiply(thresholdNanos, 10L)));
            state.pausedUntil = Math.max(state.pausedUntil, SaturatingMath.saturatingAdd(tick, pause + 1L));
        }
    }

    /** The worker stops using the scope; a scope without workers is forgotten. */
    static synchronized void release(Object scope, long worker) {
        State state = scope == null ? null : STATES.get(scope);
        if (state != null) {
            state.workers.remove(worker);
            if (state.workers.isEmpty()) {
                STATES.remove(scope);
            }
        }
    }

    /** The worker stops using every scope (its machine left the world). */
    static synchronized void releaseAll(long worker) {
        STATES.values().removeIf(state -> state.workers.remove(worker) && state.workers.isEmpty());
    }

    private static final class State {
        private final Set<Long> workers = new HashSet<>();
        private long tick = Long.MIN_VALUE;
        private long spentNanos;
        private long pausedUntil = Long.MIN_VALUE;

        private void roll(long gameTick) {
            if (tick != gameTick) {
                tick = gameTick;
                spentNanos = 0L;
            }
        }
    }
}
