/*
 * Wraps another MEStorage and times each insert with an injectable clock. The cost goes to the
 * global budget, the resolved network state and an optional tracker. One instance is reused:
 * prepare must set the target before inserting, and clear drops the references afterwards.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;

final class Ae2MeasuredStorage implements MEStorage {
    private final LongSupplier clock;
    private MEStorage target;
    private Object networkState;
    private Ae2InsertCostTracker tracker;
    private long gameTick;
    private long lastCostNanos;

    Ae2MeasuredStorage() {
        this(System::nanoTime);
    }

    Ae2MeasuredStorage(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Wrapping itself would make insert recurse forever. The network state is resolved again only
     * when the target changes, and lastCostNanos is reset for every prepare.
     */
    Ae2MeasuredStorage prepare(MEStorage target, long gameTick, Ae2InsertCostTracker tracker) {
        if (target == this) {
            throw new IllegalArgumentException("Recursive measured storage");
        }
        if (this.target != target) {
            this.target = target;
            this.networkState = Ae2NetworkWorkCoordinator.resolve(target);
        }
        this.gameTick = gameTick;
        this.tracker = tracker;
        if (tracker != null) {
            tracker.useNetwork(target);
        }
        lastCostNanos = 0L;
        return this;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return insert(what, amount, mode, source, true);
    }

    long insertShared(AEKey what, long amount, IActionSource source) {
        return insert(what, amount, Actionable.MODULATE, source, false);
    }

    /**
     * The fields are copied to locals before the call. The finally block then reports against the
     * target, tracker and tick that the insert started with, even if prepare or clear runs during
     * it.
     */
    private long insert(AEKey what, long amount, Actionable mode, IActionSource source,
            boolean accountNetwork) {
        MEStorage storage = target;
        Ae2InsertCostTracker activeTracker = tracker;
        Object activeNetworkState = networkState;
        long tick = gameTick;
        long start = clock.getAsLong();
        try {
            return storage.insert(what, amount, mode, source);
        } finally {
            // A clock that steps backwards would give a negative duration, so the cost is floored
            // at zero.
            lastCostNanos = Math.max(0L, clock.getAsLong() - start);
            Ae2GlobalInsertBudget.recordCost(tick, lastCostNanos);
            Ae2NetworkWorkCoordinator.recordResolvedCost(activeNetworkState, tick, lastCostNanos,
                    150_000L);
            if (activeTracker != null) {
                // Normal inserts are charged to the storage's network in the tracker. insertShared
                // inserts always modulate and are charged to the shared total instead.
                if (accountNetwork) {
                    activeTracker.recordForNetwork(storage, tick, lastCostNanos);
                } else {
                    activeTracker.recordSharedTotal(tick, lastCostNanos);
                }
            }
        }
    }

    long lastCostNanos() {
        return lastCostNanos;
    }

    void clear() {
        target = null;
        networkState = null;
        tracker = null;
        lastCostNanos = 0L;
    }

    @Override
    public Component getDescription() {
        return target.getDescription();
    }
}
