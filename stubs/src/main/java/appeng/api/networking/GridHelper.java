// Stand-in for AE2's appeng.api.networking.GridHelper: creates managed grid nodes, only the members this mod calls.
package appeng.api.networking;

import appeng.me.ManagedGridNode;

public final class GridHelper {
    private GridHelper() {
    }

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }
}
