// Stand-in for AE2's appeng.me.Grid: a set of connected nodes sharing one storage and one energy service. The host does not connect
// neighbouring blocks, so each created node starts a grid of its own.
package appeng.me;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Grid implements IGrid {
    /** Channels of a network without controller. */
    public static final int AD_HOC_CHANNELS = 8;

    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService();
    private final EnergyService energy = new EnergyService();

    Grid(GridNode first) {
        add(first);
    }

    private void add(GridNode node) {
        nodes.add(node);
        node.setGrid(this);
    }

    void remove(GridNode node) {
        nodes.remove(node);
    }

    /** A channel node gets one while the grid's channel-requiring nodes, in joining order, fit the ad-hoc channel count. */
    boolean hasChannelFor(GridNode node) {
        List<GridNode> users = new ArrayList<>();
        for (GridNode candidate : nodes) if (candidate.hasFlag(GridFlags.REQUIRE_CHANNEL)) users.add(candidate);
        int index = users.indexOf(node);
        return index >= 0 && index < AD_HOC_CHANNELS;
    }

    @Override
    public StorageService getStorageService() {
        return storage;
    }

    @Override
    public EnergyService getEnergyService() {
        return energy;
    }
}
