// Stand-in for AE2's appeng.me.service.StorageService: a grid's inventory over the storages mounted in it (cells in drives, in order of mounting).
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public final class StorageService implements IStorageService {
    private final List<MEStorage> mounted = new ArrayList<>();
    private final MEStorage inventory = new NetworkInventory();

    @Override
    public MEStorage getInventory() {
        return inventory;
    }

    /** Makes a storage part of the grid's inventory (as a drive holding a cell would). */
    public void mount(MEStorage storage) {
        mounted.add(storage);
    }

    private final class NetworkInventory implements MEStorage {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long inserted = 0L;
            // Storages are tried in the order they were mounted; AE2's network storage orders them
            // by priority instead.
            for (MEStorage storage : List.copyOf(mounted)) {
                if (inserted >= amount) break;
                inserted += storage.insert(what, amount - inserted, mode, source);
            }
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long extracted = 0L;
            for (MEStorage storage : List.copyOf(mounted)) {
                if (extracted >= amount) break;
                extracted += storage.extract(what, amount - extracted, mode, source);
            }
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (MEStorage storage : mounted) storage.getAvailableStacks(out);
        }

        @Override
        public Component getDescription() {
            return Component.translatable("gui.ae2.MENetworkStorage");
        }
    }
}
