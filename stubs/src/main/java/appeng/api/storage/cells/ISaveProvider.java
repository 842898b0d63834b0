// Stand-in for AE2's appeng.api.storage.cells.ISaveProvider: the holder told when a storage cell's contents changed, only the members this mod calls.
package appeng.api.storage.cells;

public interface ISaveProvider {
    void saveChanges();
}
