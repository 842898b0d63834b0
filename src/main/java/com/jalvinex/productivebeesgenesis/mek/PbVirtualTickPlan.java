package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

/**
 * Plans a run of virtual work ticks on one centrifuge lane.
 *
 * <p>Work advances one tick at a time. Every tick of a cycle costs {@code energyPerTick} for each
 * operation of that cycle; a cycle runs {@code parallel} operations, fewer when the operation
 * limit is nearly reached. When progress reaches {@code time}, the cycle's operations complete and
 * progress starts again at zero. The run stops when the ticks run out, when energy no longer pays
 * for a tick, or once {@code maximum} operations have completed.
 *
 * @param executedTicks       ticks that were paid and advanced
 * @param completedOperations operations (inputs) finished during the run
 * @param remainingProgress   paid ticks of the unfinished cycle afterwards (0 after a completion)
 * @param energyUsed          total energy the executed ticks cost
 */
public record PbVirtualTickPlan(int executedTicks, int completedOperations, int remainingProgress, long energyUsed) {

    /**
     * @param paidTicks     ticks already paid into the current cycle
     * @param eligibleTicks ticks this run may execute
     * @param time          ticks one cycle needs (at least 1)
     * @param parallel      operations per cycle
     * @param maximum       operations that may complete in this run
     * @param energyPerTick cost of one tick of one operation
     * @param energy        energy available to the run
     */
    public static PbVirtualTickPlan create(int paidTicks, int eligibleTicks, int time, int parallel, int maximum,
                                           long energyPerTick, long energy) {
        if (time < 1 || parallel < 0 || maximum < 0 || energyPerTick < 0L || paidTicks < 0) {
            throw new IllegalArgumentException("Invalid virtual tick plan");
        }
        int progress = paidTicks;
        int executed = 0;
        int completed = 0;
        long used = 0L;
        long available = Math.max(0L, energy);
        int ticksLeft = Math.max(0, eligibleTicks);
        while (ticksLeft > 0 && completed < maximum && parallel > 0) {
            int operations = Math.min(parallel, maximum - completed);
            long tickCost = SaturatingMath.saturatingMultiply(energyPerTick, operations);
            // Ticks still needed to finish this cycle; a cycle already past time (shorter time
            // after an upgrade) finishes on its next tick.
            int needed = Math.max(1, time - progress);
            int affordable = tickCost == 0L ? Integer.MAX_VALUE
                    : (int) Math.min(Integer.MAX_VALUE, available / tickCost);
            int run = Math.min(Math.min(needed, ticksLeft), affordable);
            if (run == 0) {
                break;
            }
            executed += run;
            ticksLeft -= run;
            used += tickCost * run;
            available -= tickCost * run;
            progress += run;
            if (run < needed) {
                break;
            }
            completed += operations;
            progress = 0;
        }
        return new PbVirtualTickPlan(executed, completed, progress, used);
    }
}
