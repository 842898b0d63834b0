// Stand-in for AE2's appeng.api.networking.storage.IStorageService: a grid's ME inventory, only the members this mod calls.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    /** The grid's whole inventory; the same object for as long as the grid lives. */
    MEStorage getInventory();
}
