package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.me.helpers.BaseActionSource;

/**
 * Limit constants for AE2 push operations.
 */
final class Ae2PushLimits {
    /** Maximum number of distinct item keys pushed per tick. */
    static final int MAX_ITEM_KEYS_PER_TICK = 64;

    /** Time budget for item insertion, in nanoseconds. */
    static final long INSERT_TIME_BUDGET_NANOS = 1_000_000L;

    /** Number of consecutive zero-accept insert responses tolerated. */
    static final int CONSECUTIVE_ZERO_ACCEPT_LIMIT = 3;

    /**
     * Holds constants only and is never instantiated.
     */
    private Ae2PushLimits() {
    }

    /**
     * Lazy holder for the shared {@link BaseActionSource} used in AE2 ME operations.
     */
    static final class ActionSourceHolder {
        /**
         * Anonymous subclass gives one shared source for all ME calls, built on first access to
         * this holder class.
         */
        static final IActionSource INSTANCE = new BaseActionSource() {
        };

        private ActionSourceHolder() {
        }
    }
}
