// Stand-in for AE2's appeng.api.storage.cells.StorageCell: the ME inventory of one storage cell item, only the members this mod calls.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
    /** Writes the cell's current contents back to its item stack. */
    void persist();
}
