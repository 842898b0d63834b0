package com.jalvinex.productivebeesgenesis.mek;

import java.util.concurrent.atomic.AtomicLong;

/** Shared helpers of the centrifuge factories; holds the published runtime config. */
public final class MekCentrifugeFactoryHelper {
    private static volatile boolean smeltingCompatConfig = true;
    private static final AtomicLong RUNTIME_CONFIG_REVISION = new AtomicLong();

    private MekCentrifugeFactoryHelper() {}

    /** Publishes the smelting-compat switch; each publish starts a new runtime config revision. */
    public static void publishSmeltingCompatConfig(boolean enabled) {
        smeltingCompatConfig = enabled;
        RUNTIME_CONFIG_REVISION.incrementAndGet();
    }

    public static boolean smeltingCompatConfig() {
        return smeltingCompatConfig;
    }

    /** Output settings captured under an older revision are stale. */
    public static long runtimeConfigRevision() {
        return RUNTIME_CONFIG_REVISION.get();
    }
}
