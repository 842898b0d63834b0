/*
 * Decides whether a filter admits a pull and how much may be taken. isAdmitted applies the filter
 * mode, effectiveReserveFloor picks the direct or global reserve, and effectiveLimit and
 * PullRule.limit combine them, returning PULL_DISALLOWED for a rejected item, -1 when an unmatched
 * item has no reserve, or the amount above the reserve, and passing direct matches to
 * Ae2PullAmountMath.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

/** Pure quota policy used by AE filter containers. */
final class Ae2FilterPullPolicy {

    /** Sentinel for "filter denies this pull". */
    static final long PULL_DISALLOWED = Long.MIN_VALUE;

    private Ae2FilterPullPolicy() {}

    static boolean isAdmitted(Ae2InputFilter.FilterMode mode, boolean matched) {
        return switch (mode) {
            case BLACKLIST -> !matched;
            case WHITELIST -> matched;
            case DISABLED -> true;
        };
    }

    static boolean isAdmitted(Ae2InputFilter.FilterMode mode, boolean matched,
            boolean allowVersionMismatch, boolean degradationEnabled) {
        // When version mismatch is allowed but degradation is off, the mode is bypassed and the
        // pull admitted.
        if (allowVersionMismatch && !degradationEnabled) return true;
        return isAdmitted(mode, matched);
    }

    static int reserveSafeRequest(int requested, long available, long reserve) {
        // Example: requesting 64 with 100 available and 80 reserved gives 20; the cast cannot
        // overflow because the result never exceeds requested.
        if (requested <= 0 || available < 0L || reserve < 0L) return 0;
        return (int) Math.min(requested, Math.max(0L, available - reserve));
    }

    static long effectiveReserveFloor(boolean directReserved, long directReserve,
            boolean globalConfigured, long globalReserve) {
        // A direct reserve wins over the global one; negative reserves clamp to 0, and -1 means no
        // reserve applies.
        if (directReserved) return Math.max(0L, directReserve);
        return globalConfigured ? Math.max(0L, globalReserve) : -1L;
    }

    static long effectiveLimit(boolean admitted, boolean directMatch, long directMax,
            long available, boolean directReserved, long directReserve, boolean directUnlimited,
            boolean globalUnlimited, boolean globalReserved, long globalReserve,
            long globalMax) {
        if (!admitted) return PULL_DISALLOWED;
        boolean unlimited = globalUnlimited || directUnlimited;
        long reserveFloor = effectiveReserveFloor(directReserved, directReserve,
                globalReserved, globalReserve);
        if (!directMatch) {
            // Example: 500 available with a reserve of 100 gives 400.
            return reserveFloor < 0L ? -1L : Math.max(0L, available - reserveFloor);
        }
        // Any reserve floor, including a global one, is passed on as the direct reserve.
        if (reserveFloor >= 0L) {
            directReserved = true;
            directReserve = reserveFloor;
        }
        return Ae2PullAmountMath.effectiveLimit(directMax, available,
                directReserved, unlimited, globalMax, directReserve);
    }

    /** Admission and pull-limit rule compiled for one item key. */
    record PullRule(boolean admitted, boolean marked, boolean directFound, long requested,
            boolean unlimited, long reserveFloor) {
        static final PullRule REJECTED = new PullRule(false, false, false, 0L, false, -1L);

        long limit(long available, long globalPerRoundCap, Ae2PullDecision decision) {
            // The decision is recorded before the admission check, so rejected pulls are reported
            // too.
            if (decision != null) decision.set(admitted, marked, unlimited, reserveFloor);
            if (!admitted) return PULL_DISALLOWED;
            if (!directFound) return reserveFloor < 0L ? -1L : Math.max(0L, available - reserveFloor);
            return Ae2PullAmountMath.effectiveLimit(requested, available,
                    reserveFloor >= 0L, unlimited, globalPerRoundCap, reserveFloor);
        }
    }
}
