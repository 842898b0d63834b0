/*
 * Pure arithmetic for moving air into a backend. room computes how much air the backend may still
 * take before its fill ratio reaches the lower of two pressures. deliver applies one addition
 * through caller callbacks and checks the change it observes.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** Air transfer formulas without contraption types or NBT. */
public final class ResourceAirTransfer {
    private ResourceAirTransfer() {}

    /**
     * Returns 0 for an invalid capacity or a non-finite or non-positive pressure. Example:
     * capacity 10 and pressures 2.0 and 3.0 give a threshold of 2.0. floor(10 × nextDown(2.0)) =
     * 19, and 19/10 = 1.9 is below 2.0, so max stays 19. With backendAir 5 the room is 14.
     */
    public static int room(int backendAir, int cylinderCapacity, float backendPressure, float cylinderPressure) {
        if (cylinderCapacity <= 0 || backendAir < -(long) cylinderCapacity
                || !Float.isFinite(backendPressure) || !Float.isFinite(cylinderPressure)
                || backendPressure <= 0 || cylinderPressure <= 0) {
            return 0;
        }
        float equalizedPressure = Math.min(backendPressure, cylinderPressure);
        // Start one representable float below the pressure threshold, then search the integer
        // interval by the same monotonic float percentage.
        long max = Math.min(
                Integer.MAX_VALUE,
                (long) Math.floor((double) cylinderCapacity * Math.nextDown(equalizedPressure)));
        // Float rounding can lift max's ratio to the threshold; the binary search then finds the
        // largest integer whose float ratio is still below it.
        if ((float) (int) max / cylinderCapacity >= equalizedPressure) {
            long low = 0, high = max;
            while (low < high) {
                // Taking the upper midpoint ensures that low = midpoint always makes progress.
                long midpoint = (low + high + 1) >>> 1;
                if ((float) (int) midpoint / cylinderCapacity < equalizedPressure) low = midpoint;
                else high = midpoint - 1;
            }
            max = low;
        }
        // A backend already at or above max gets 0; the result is clamped to int range.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, max - backendAir));
    }

    /**
     * Refuses to deliver if the receiver moved since before. It throws unless the value rose by
     * exactly requested, so a partial or doubled delivery is never reported as success.
     */
    public static long deliver(int before, long requested, IntSupplier current, IntConsumer add) {
        if (requested <= 0 || requested > Integer.MAX_VALUE || before + requested > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid native air offer");
        }
        if (current.getAsInt() != before) {
            throw new IllegalStateException("Air receiver changed before delivery");
        }
        add.accept((int) requested);
        if ((long) current.getAsInt() - before != requested) {
            throw new IllegalStateException("Native air delivery outcome is uncertain");
        }
        return requested;
    }
}
