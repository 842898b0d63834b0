// Stand-in for Useless Mod's com.sorrowmist.useless.content.machines.advanced_alloy_furnace.io.FurnacePaidOutputs: bookkeeping of furnace outputs paid for but not yet delivered, only the members this mod reaches (by reflection).
package com.sorrowmist.useless.content.machines.advanced_alloy_furnace.io;

public final class FurnacePaidOutputs {
    /** Version of the paid-output recovery API. */
    public static final int API_VERSION = 1;

    private FurnacePaidOutputs() {
    }

    /** What is still owed of a paid output once delivered of expected arrived. */
    public static long resolve(long expected, long delivered) {
        if (expected < 0L || delivered < 0L || delivered > expected) throw new IllegalArgumentException("Invalid paid output amounts");
        return expected - delivered;
    }
}
