package com.jalvinex.productivebeesgenesis;

import java.util.concurrent.atomic.AtomicLong;

/** Myriad Creations state shared by its handlers: the published enable flag and cache revisions. */
public final class MyriadCreationsEventHandler {
    private static volatile boolean publishedEnabled = true;
    private static volatile Boolean enabledCache;
    private static final AtomicLong FILTER_REVISION = new AtomicLong();

    private MyriadCreationsEventHandler() {}

    /** Sets the enable flag from the published server config. */
    public static void publishEnabled(boolean enabled) {
        publishedEnabled = enabled;
        enabledCache = null;
    }

    public static boolean isMyriadCreationsEnabled() {
        Boolean enabled = enabledCache;
        if (enabled == null) enabledCache = enabled = publishedEnabled;
        return enabled;
    }

    /** Drops the compiled bee type filter; it is rebuilt from the config on next use. */
    public static void invalidateFilterCache() {
        FILTER_REVISION.incrementAndGet();
    }

    /** Changes whenever the filter must be rebuilt. */
    public static long filterRevision() {
        return FILTER_REVISION.get();
    }

    public static void invalidateEnabledCache() {
        enabledCache = null;
    }
}
