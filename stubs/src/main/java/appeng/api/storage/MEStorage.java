// Stand-in for AE2's appeng.api.storage.MEStorage: something that stores ME keys by amount, only the members this mod calls.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** Stores up to amount of what (only pretends to with SIMULATE) and returns how much was or would be taken. */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0L;
    }

    /** Takes up to amount of what out (only pretends to with SIMULATE) and returns how much was or would be taken. */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0L;
    }

    /** Adds everything this storage holds to out. */
    default void getAvailableStacks(KeyCounter out) {
    }

    Component getDescription();
}
