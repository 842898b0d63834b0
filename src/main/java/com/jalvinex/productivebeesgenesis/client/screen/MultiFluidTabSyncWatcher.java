package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;

/**
 * Follows the synced multi-fluid mode of a centrifuge on its screen: it reports only changes after
 * the mode seen when the screen was built, so the screen adds or removes its tanks tab once per
 * change.
 */
final class MultiFluidTabSyncWatcher {
    private boolean synced;

    /** The mode the screen was built with. */
    void init(boolean syncedMode) {
        synced = syncedMode;
    }

    /** Runs onEnabled when the synced mode turned on since the last look, onDisabled when it turned off. */
    void tick(IMultiFluidTankHost host, Runnable onEnabled, Runnable onDisabled) {
        boolean now = host.isMultiFluidModeSynced();
        if (now == synced) return;
        synced = now;
        if (now) onEnabled.run();
        else onDisabled.run();
    }
}
