package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.AECapabilities;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.MEStorage;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * The ME grid node of an AE2 output host: its creation, its state and what it connects to. Only
 * reached after AE2 was found loaded.
 *
 * <p>Node states: {@link #NODE_NONE} no node, {@link #NODE_OFFLINE} unpowered, {@link #NODE_STARTING}
 * powered but not booted or without a channel, {@link #NODE_ACTIVE} usable.
 */
public final class Ae2GridNodeManager {
    static final int NODE_NONE = 0;
    static final int NODE_OFFLINE = 1;
    static final int NODE_STARTING = 2;
    static final int NODE_ACTIVE = 3;
    /** The sub-tag a machine's node data is saved under. */
    static final String NODE_TAG = "productivebeesgenesis_ae_node";

    private Ae2GridNodeManager() {
    }

    static IManagedGridNode managedNode(IAe2OutputHostBase host) {
        return host.productivebeesgenesis$getAe2GridNode() instanceof IManagedGridNode managed ? managed : null;
    }

    static IGridNode liveNode(IAe2OutputHostBase host) {
        IManagedGridNode managed = managedNode(host);
        return managed == null ? null : managed.getNode();
    }

    static int getGridNodeState(IAe2OutputHostBase host) {
        IGridNode node = liveNode(host);
        if (node == null || node.getGrid() == null) {
            return NODE_NONE;
        }
        if (!node.isPowered()) {
            return NODE_OFFLINE;
        }
        return node.isActive() ? NODE_ACTIVE : NODE_STARTING;
    }

    /** The host's grid while its node is usable (state read once per tick), else null. */
    public static IGrid getCachedGrid(IAe2OutputHostBase host) {
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        int nodeState = state == null ? getGridNodeState(host) : state.getPushState().getCachedNodeState(host);
        IGridNode node = nodeState == NODE_ACTIVE ? liveNode(host) : null;
        return node == null ? null : node.getGrid();
    }

    /** The inventory of the host's grid while its node is usable, else null. */
    public static MEStorage getCachedMeStorage(IAe2OutputHostBase host) {
        IGrid grid = getCachedGrid(host);
        return grid == null ? null : grid.getStorageService().getInventory();
    }

    /** Acts for the host's node when it has one. */
    static IActionSource actionSource(IAe2OutputHostBase host) {
        IManagedGridNode managed = managedNode(host);
        return managed != null && managed.getNode() != null ? IActionSource.ofMachine(managed::getNode) : IActionSource.empty();
    }

    /**
     * Makes the host's node in its level, exposed on every side and needing a channel, with the
     * saved node data (the tag holding {@link #NODE_TAG}) when there is any.
     */
    static IManagedGridNode createNode(IAe2OutputHostBase host, Level level, CompoundTag savedData) {
        IManagedGridNode node = GridHelper.createManagedNode(host, new IGridNodeListener<IAe2OutputHostBase>() {
            @Override
            public void onSaveChanges(IAe2OutputHostBase owner, IGridNode changed) {
                if (owner instanceof BlockEntity blockEntity) {
                    blockEntity.setChanged();
                }
            }

            @Override
            public void onGridChanged(IAe2OutputHostBase owner, IGridNode changed) {
                Ae2OutputStateHolder state = owner.productivebeesgenesis$getAe2StateHolder();
                if (state != null) {
                    state.onGridChanged();
                }
            }
        }).setInWorldNode(true)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(1.0D)
                .setTagName(NODE_TAG);
        if (host instanceof BlockEntity blockEntity) {
            node.setVisualRepresentation(blockEntity.getBlockState().getBlock());
        }
        if (savedData != null) {
            node.loadFromNBT(savedData);
        }
        node.create(level, host.productivebeesgenesis$getAe2BlockPos());
        return node;
    }

    /**
     * Offers each AE2 output host's node to AE2 cables and neighbours, for every block entity type of
     * this mod. Hosts without a node offer nothing.
     */
    static void registerCapabilities(RegisterCapabilitiesEvent event) {
        for (var entry : BuiltInRegistries.BLOCK_ENTITY_TYPE.entrySet()) {
            if (!entry.getKey().location().getNamespace().equals("productivebeesgenesis")) {
                continue;
            }
            event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, entry.getValue(), (entity, side) ->
                    entity instanceof IAe2OutputHostBase host && managedNode(host) != null
                            ? (IInWorldGridNodeHost) direction -> liveNode(host) : null);
        }
    }
}
