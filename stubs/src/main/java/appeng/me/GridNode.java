// Stand-in for AE2's appeng.me.GridNode: a live node of a grid; active while the grid is powered and, for nodes that need one, a channel is free.
package appeng.me;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public final class GridNode implements IGridNode {
    private final ManagedGridNode<?> managed;
    private Grid grid;
    private boolean destroyed;

    GridNode(ManagedGridNode<?> managed) {
        this.managed = managed;
    }

    void setGrid(Grid grid) {
        this.grid = grid;
    }

    boolean hasFlag(GridFlags flag) {
        return managed.hasFlag(flag);
    }

    @Override
    public Grid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return !destroyed && isPowered() && hasGridBooted() && meetsChannelRequirements();
    }

    @Override
    public boolean isPowered() {
        return !destroyed && grid.getEnergyService().isNetworkPowered();
    }

    /** Grids boot at once in the stand-in host. */
    @Override
    public boolean hasGridBooted() {
        return !destroyed;
    }

    @Override
    public boolean meetsChannelRequirements() {
        return !destroyed && (!hasFlag(GridFlags.REQUIRE_CHANNEL) || grid.hasChannelFor(this));
    }

    @Override
    @Nullable
    public UUID getOwningPlayerProfileId() {
        return PlayerRegistry.INSTANCE.getProfileId(managed.getOwningPlayerId());
    }

    void destroy() {
        destroyed = true;
        grid.remove(this);
    }
}
