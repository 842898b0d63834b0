package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.Arrays;

import net.minecraft.world.level.Level;

/**
 * Per-machine runtime state of the ME push and pull paths: the backoffs of each kind of work, the
 * input lane rotation, the grid node state cached for the current game tick and when each output
 * tank last changed. Not saved.
 */
public final class Ae2PushStateHolder {
    /** Ticks without change after which an output tank is emptied into ME. */
    static final long FLUID_IDLE_TICKS = 20L;

    private final Ae2PushBackoff inputBackoff = new Ae2PushBackoff();
    private final Ae2PushBackoff energyBackoff = new Ae2PushBackoff();
    private final Ae2PushBackoff returnBackoff = new Ae2PushBackoff();
    private final Ae2PushBackoff itemPushBackoff = new Ae2PushBackoff();
    private final Ae2PushBackoff fluidPushBackoff = new Ae2PushBackoff();
    private int inputSlotRotation;
    private int cachedNodeState;
    private long cachedNodeTick = Long.MIN_VALUE;
    /** False until a fluid push was accepted; see {@link Ae2FluidFlushPolicy}. */
    private boolean fluidStoreAccepted;
    /** Per output tank: the amount last seen and the tick it was first seen at. */
    private long[] fluidSeenAmounts = new long[0];
    private long[] fluidSeenTicks = new long[0];

    public Ae2PushBackoff getInputBackoff() {
        return inputBackoff;
    }

    public Ae2PushBackoff getEnergyBackoff() {
        return energyBackoff;
    }

    public Ae2PushBackoff getReturnBackoff() {
        return returnBackoff;
    }

    Ae2PushBackoff getItemPushBackoff() {
        return itemPushBackoff;
    }

    Ae2PushBackoff getFluidPushBackoff() {
        return fluidPushBackoff;
    }

    /** The lane a pull starts at; advances by one each call. Example: 3 lanes give 0, 1, 2, 0, ... */
    int getAndAdvanceInputSlotRotation(int laneCount) {
        if (laneCount <= 0) {
            return 0;
        }
        int lane = Math.floorMod(inputSlotRotation, laneCount);
        inputSlotRotation = (lane + 1) % laneCount;
        return lane;
    }

    /** The node state last computed (see {@link Ae2GridNodeManager}), without refreshing it. */
    int peekCachedNodeState() {
        return cachedNodeState;
    }

    /** The host's node state, computed at most once per game tick. */
    int getCachedNodeState(IAe2OutputHostBase host) {
        Level level = host.productivebeesgenesis$getAe2Level();
        long now = level == null ? Long.MIN_VALUE : level.getGameTime();
        if (now == Long.MIN_VALUE || now != cachedNodeTick) {
            cachedNodeState = Ae2GridNodeManager.getGridNodeState(host);
            cachedNodeTick = now;
        }
        return cachedNodeState;
    }

    /** Forgets the cached node state, e.g. after the node joined or left a grid. */
    void invalidateNodeState() {
        cachedNodeTick = Long.MIN_VALUE;
        cachedNodeState = Ae2GridNodeManager.NODE_NONE;
    }

    boolean isFluidStoreAccepted() {
        return fluidStoreAccepted;
    }

    void setFluidStoreAccepted(boolean accepted) {
        fluidStoreAccepted = accepted;
    }

    /**
     * True when the tank has held the same amount for {@link #FLUID_IDLE_TICKS} ticks, i.e. no fluid
     * came in (or left) for that long. Example: 50 mB seen at tick 100 and still at tick 120 gives true.
     */
    boolean fluidArrivalStopped(int tank, long amount, long tick) {
        if (tank >= fluidSeenAmounts.length) {
            int known = fluidSeenAmounts.length;
            fluidSeenAmounts = Arrays.copyOf(fluidSeenAmounts, tank + 1);
            fluidSeenTicks = Arrays.copyOf(fluidSeenTicks, tank + 1);
            Arrays.fill(fluidSeenAmounts, known, tank + 1, -1L);
        }
        if (fluidSeenAmounts[tank] != amount || tick < fluidSeenTicks[tank]) {
            fluidSeenAmounts[tank] = amount;
            fluidSeenTicks[tank] = tick;
            return false;
        }
        return tick - fluidSeenTicks[tank] >= FLUID_IDLE_TICKS;
    }
}
