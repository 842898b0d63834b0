// Stand-in for AE2's appeng.api.storage.StorageHelper: ME operations that are paid for with grid power, only the members this mod calls.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

public final class StorageHelper {
    private StorageHelper() {
    }

    /** Inserts as much as the storage takes and the energy source can pay for; returns the amount inserted. */
    public static long poweredInsert(IEnergySource energy, MEStorage inventory, AEKey what, long amount, IActionSource source) {
        return poweredInsert(energy, inventory, what, amount, source, Actionable.MODULATE);
    }

    public static long poweredInsert(IEnergySource energy, MEStorage inventory, AEKey what, long amount, IActionSource source,
            Actionable mode) {
        if (amount <= 0L) return 0L;
        long possible = inventory.insert(what, amount, Actionable.SIMULATE, source);
        if (possible <= 0L) return 0L;
        int perOperation = Math.max(1, what.getType().getAmountPerOperation());
        double wanted = powerFor(possible, perOperation);
        double available = energy.extractAEPower(wanted, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        if (available < wanted - 0.01) {
            // Only as many whole operations as the power covers.
            possible = Math.min(possible, (long) Math.floor(available + 0.01) * perOperation);
            if (possible <= 0L) return 0L;
        }
        if (mode == Actionable.SIMULATE) return possible;
        long inserted = inventory.insert(what, possible, Actionable.MODULATE, source);
        if (inserted > 0L) energy.extractAEPower(powerFor(inserted, perOperation), Actionable.MODULATE, PowerMultiplier.CONFIG);
        return inserted;
    }

    /** One unit of AE power per started operation. */
    private static double powerFor(long amount, int perOperation) {
        return Math.ceil((double) amount / perOperation);
    }
}
