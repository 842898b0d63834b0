// Stand-in for AE2's appeng.api.networking.IGridNodeListener: callbacks from a managed node to its owner, only the members this mod calls.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    /** The node's saved data changed; the owner should mark itself for saving. */
    void onSaveChanges(T nodeOwner, IGridNode node);

    /** The node joined, left or changed its grid. */
    default void onGridChanged(T nodeOwner, IGridNode node) {
    }
}
