/*
 * Moves a requested amount of generated fluid out of an apiary: first straight into AE when that
 * route is enabled, then into the local Mekanism tank, draining that tank through the tile
 * whenever it fills. flush is guarded against reentry by the flushing flag. It reports COMPLETE
 * only when the whole amount was accepted and local output is still unblocked. drainLocalTank caps
 * drains per game tick, and preparationFailed records whether a route threw during the last flush.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.function.LongConsumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.IFluidTank;

final class ApiaryFluidOutput {
    enum Result { COMPLETE, BLOCKED, DEFERRED }

    /**
     * Cap on drain attempts within one game tick; once 16 have run in the same tick, further calls
     * return DEFERRED instead of draining.
     */
    static final int MAX_PRESSURE_DRAINS_PER_TICK = 16;

    private final TileEntityMekApiary tile;
    private long pressureDrainTick = Long.MIN_VALUE;
    private int pressureDrains;
    private boolean pressureDrainStopped;
    private boolean flushing;
    private boolean preparationFailed;

    ApiaryFluidOutput(TileEntityMekApiary tile) {
        this.tile = tile;
    }

    Result flush(FluidStack output, long requested, boolean aeDirect, LongConsumer prepared) {
        if (requested <= 0L) return Result.COMPLETE;
        OutputCustody custody = OutputCustody.of(tile);
        // Reentrant calls, blocked custody, invalid fluid data and empty output all return BLOCKED
        // before any state is touched.
        if (flushing || custody.localOutputBlocked() || custody.localFluidBlocked(0)
                || tile.hasInvalidFluidData() || output == null || output.isEmpty()) return Result.BLOCKED;
        flushing = true;
        try {

            long remaining = requested;
            preparationFailed = false;
            // A failure in the AE route is logged and not rethrown, so the whole remaining amount
            // falls through to the local tank.
            if (aeDirect && !custody.externalOutputBlocked()) {
                long direct = 0L;
                try { direct = tile.pushGeneratedFluidToAe(output, remaining); }
                catch (RuntimeException | LinkageError e) {
                    preparationFailed = true;
                    LogThrottle.error("apiary_fluid_route",
                            "Apiary fluid output preparation failed at {}; remaining fluid uses the local tank",
                            tile.getBlockPos(), e);
                }
                if (direct > 0L) {
                    prepared.accept(direct);
                    remaining -= direct;
                }
            }
            IExtendedFluidTank tank = tile.getFluidTank();
            while (remaining > 0L && !custody.localOutputBlocked() && !custody.localFluid(0).blocked()) {
                // Clamps the packet to the tank's free space; for example, 5000 remaining with
                // capacity 8000 holding 6000 gives 2000, and negative free space clamps to 0.
                int amount = (int) Math.min(remaining,
                        Math.max(0L, (long) tank.getCapacity() - tank.getFluidAmount()));
                if (amount > 0) {
                    FluidStack packet = output.copyWithAmount(amount);
                    // The supplier reports the accepted amount as the packet size minus the
                    // remainder that tank.insert hands back.
                    long inserted = custody.localFluid(0).handoffLocalFluid(packet, amount,
                            tank.getFluid().copy(), "apiary-tank", ((IFluidTank) tank)::getFluid,
                            () -> (long) amount
                                    - tank.insert(packet.copy(), Action.EXECUTE, AutomationType.INTERNAL).getAmount());
                    if (inserted > 0L) {
                        prepared.accept(inserted);
                        remaining -= inserted;
                    }
                }
                if (remaining == 0L || custody.localOutputBlocked()
                        || custody.localFluid(0).blocked()) break;
                // With AE routing on, the loop stops after one tank fill instead of draining, so
                // any leftover ends as BLOCKED.
                if (aeDirect) break;
                Result drain = drainLocalTank(tank, custody);
                if (drain != Result.COMPLETE) return drain;
            }

            if (remaining == 0L) preparationFailed = false;
            return remaining == 0L && !custody.localOutputBlocked()
                    && !custody.localFluid(0).blocked() ? Result.COMPLETE : Result.BLOCKED;
        }
        finally {
            flushing = false;
        }
    }

    boolean preparationFailed() {
        return preparationFailed;
    }

    private Result drainLocalTank(IExtendedFluidTank tank, OutputCustody custody) {
        Level level = tile.getLevel();
        if (level == null || level.isClientSide() || tank.isEmpty()) return Result.BLOCKED;
        long now = level.getGameTime();
        if (now != pressureDrainTick) {
            pressureDrainTick = now;
            pressureDrains = 0;
            pressureDrainStopped = false;
        }
        if (pressureDrainStopped) return Result.BLOCKED;
        if (pressureDrains >= MAX_PRESSURE_DRAINS_PER_TICK) return Result.DEFERRED;
        pressureDrains++;
        // Set before draining so that, if the tank is still not empty afterwards, later calls in
        // the same tick return BLOCKED at once; it is cleared only when the drain empties the
        // tank.
        pressureDrainStopped = true;
        try { tile.productivebeesgenesis$onLocalFluidOutputCommitted(); }
        catch (RuntimeException | LinkageError e) {
            preparationFailed = true;
            LogThrottle.error("apiary_local_fluid_route",
                    "Apiary local fluid drain preparation failed at {}; original tank contents are retained",
                    tile.getBlockPos(), e);
        }
        if (custody.externalOutputBlocked() || !tank.isEmpty()) return Result.BLOCKED;
        pressureDrainStopped = false;
        return Result.COMPLETE;
    }
}
