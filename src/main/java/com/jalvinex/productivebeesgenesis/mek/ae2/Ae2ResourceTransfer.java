/*
 * Runs an AE2 powered insert of one key through a wrapper around the target ME storage. Each
 * insert the wrapper forwards is bracketed by assertCurrent. It must ask for the same key and at
 * most the original amount, and must get back a result from zero to the request. assertCurrent
 * runs once more after the whole insert returns.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;

import net.minecraft.network.chat.Component;

/** Delegates energy and item accounting to AE2; this class is only a guarded seam. */
public final class Ae2ResourceTransfer {
    private Ae2ResourceTransfer() {}

    public static long insert(IEnergySource energy, MEStorage inventory, AEKey key, long amount,
                              IActionSource actionSource, Runnable assertCurrent) {
        // Zero or negative amounts are refused before any storage call, so the request ceiling
        // below is at least one.
        if (amount <= 0) throw new IllegalArgumentException("Resource output amount must be positive");
        MEStorage guarded = new MEStorage() {
            @Override public long insert(AEKey inputKey, long requested, Actionable mode, IActionSource source) {
                assertCurrent.run();
                // Key and ceiling are captured from the outer call, so any request that drifts
                // from them throws instead of reaching storage.
                if (requested < 0 || requested > amount || !key.equals(inputKey)) {
                    throw new IllegalArgumentException("Resource output request changed");
                }
                long result = inventory.insert(inputKey, requested, mode, source);
                // A negative result, or more stored than asked for, is rejected rather than passed
                // back to AE2.
                if (result < 0 || result > requested) {
                    throw new IllegalArgumentException("ME storage returned an invalid resource amount");
                }
                assertCurrent.run();
                return result;
            }
            @Override public Component getDescription() { return inventory.getDescription(); }
        };
        long inserted = StorageHelper.poweredInsert(energy, guarded, key, amount, actionSource);
        assertCurrent.run();
        return inserted;
    }
}
