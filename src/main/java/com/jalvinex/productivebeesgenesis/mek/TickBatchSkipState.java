package com.jalvinex.productivebeesgenesis.mek;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Makes a factory run at most one full tick per game time, whether that tick comes from the
 * level's ticker or from a flush of accelerated ticks, and turns the accelerated ticks waiting in
 * the {@link TickAccelTracker} into one batch of that tick.
 */
public final class TickBatchSkipState {
    /** Largest number of ticks one batch may cover. */
    public static final int MAX_BATCH = 64;

    public enum TickAction {
        /** A full tick with the batch multiplier. */
        RUN,
        /** Only the machine's base tick; the batched PB and AE2 work waits (no game time known). */
        SKIP,
        /** This game time already ran a full tick. */
        ALREADY_HANDLED
    }

    private long lastGameTick = Long.MIN_VALUE;
    private int batchMultiplier = 1;

    /** Decides what the level's tick of the machine does and sets the batch multiplier for it. */
    public TickAction decideAction(@Nullable TickAccelTracker tracker, @Nullable Level level) {
        if (level == null) {
            batchMultiplier = 1;
            return TickAction.SKIP;
        }
        long time = level.getGameTime();
        if (!tryBeginGameTick(time)) {
            return TickAction.ALREADY_HANDLED;
        }
        batchMultiplier = takeSharedBatchMultiplier(tracker, time);
        return TickAction.RUN;
    }

    /** The multiplier of the tick decided last: 1 plus the accelerated ticks folded into it. */
    public int getBatchMultiplier() {
        return batchMultiplier;
    }

    /** True the first time a full tick starts in this game time. */
    public boolean tryBeginGameTick(long gameTime) {
        if (gameTime == lastGameTick) {
            return false;
        }
        lastGameTick = gameTime;
        return true;
    }

    /** One regular tick plus the accelerated ticks waiting, capped at {@link #MAX_BATCH}. */
    public int takeSharedBatchMultiplier(@Nullable TickAccelTracker tracker, long gameTime) {
        int multiplier = 1 + (tracker == null ? 0 : tracker.takeVirtualTicks(MAX_BATCH - 1));
        batchMultiplier = multiplier;
        return multiplier;
    }
}
