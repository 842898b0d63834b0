package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * The AE2 side of one machine's life: it owns the machine's {@link Ae2OutputStateHolder}, makes the
 * machine's grid node on its first server tick in the world, destroys it when the machine is removed
 * or its chunk unloads, and saves and loads all per-machine AE2 state (switches, filters, pending
 * items, output ledger, transfers and the node's own data).
 */
public final class MekAe2LifecycleHandler {
    private final Ae2OutputStateHolder stateHolder = new Ae2OutputStateHolder();
    /** The node's saved data (the tag holding its sub-tag) while no live node holds it. */
    private CompoundTag nodeData;
    private boolean removed;

    public MekAe2LifecycleHandler() {
    }

    public Ae2OutputStateHolder getStateHolder() {
        return stateHolder;
    }

    /** Makes the machine's node once it ticks on the server with AE2 loaded; safe to call every tick. */
    public void tryConnectNode(IAe2OutputHostBase host) {
        Level level = host.productivebeesgenesis$getAe2Level();
        if (removed || stateHolder.getAe2GridNode() != null || level == null || level.isClientSide()
                || !Ae2IntegrationLoader.isAe2Loaded()) {
            return;
        }
        try {
            stateHolder.setAe2GridNode(Ae2GridNodeManager.createNode(host, level, nodeData));
            nodeData = null;
        } catch (RuntimeException | LinkageError failure) {
            LogThrottle.errorWithCooldown("ae2_node_create", 60_000L, "AE2 节点创建失败 pos={}: {}",
                    host.productivebeesgenesis$getAe2BlockPos(), failure.toString());
        }
    }

    /** The machine is back in the world; its node is made again on its next tick. */
    public void onClearRemoved(IAe2OutputHostBase host) {
        removed = false;
    }

    public void onRemoved(IAe2OutputHostBase host) {
        removed = true;
        disconnect(host);
    }

    public void onChunkUnloaded(IAe2OutputHostBase host) {
        removed = true;
        disconnect(host);
    }

    /** Destroys the node (keeping its data for a later node), closes the resource output and drops runtime state. */
    private void disconnect(IAe2OutputHostBase host) {
        if (!Ae2IntegrationLoader.isAe2Loaded()) {
            return;
        }
        Object node = stateHolder.getAe2GridNode();
        if (node != null) {
            nodeData = Ae2NodeData.saveAndDestroy(node);
            stateHolder.setAe2GridNode(null);
        }
        Ae2ResourceOutput.closeMachine(host);
        stateHolder.releaseRuntime();
    }

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        stateHolder.save(tag, provider);
        Object node = stateHolder.getAe2GridNode();
        if (node != null && Ae2IntegrationLoader.isAe2Loaded()) {
            Ae2NodeData.save(node, tag);
        } else if (nodeData != null && nodeData.get(Ae2GridNodeManager.NODE_TAG) instanceof Tag data) {
            tag.put(Ae2GridNodeManager.NODE_TAG, data.copy());
        } else {
            tag.remove(Ae2GridNodeManager.NODE_TAG);
        }
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        stateHolder.load(tag, provider);
        nodeData = null;
        if (tag.get(Ae2GridNodeManager.NODE_TAG) instanceof Tag data) {
            nodeData = new CompoundTag();
            nodeData.put(Ae2GridNodeManager.NODE_TAG, data.copy());
        }
        Object node = stateHolder.getAe2GridNode();
        if (node != null && nodeData != null && Ae2IntegrationLoader.isAe2Loaded()) {
            Ae2NodeData.load(node, nodeData);
        }
    }

    /** The AE2-typed node calls, kept apart so this class loads without AE2. */
    private static final class Ae2NodeData {
        static CompoundTag saveAndDestroy(Object node) {
            appeng.api.networking.IManagedGridNode managed = (appeng.api.networking.IManagedGridNode) node;
            CompoundTag data = new CompoundTag();
            managed.saveToNBT(data);
            managed.destroy();
            return data;
        }

        static void save(Object node, CompoundTag tag) {
            ((appeng.api.networking.IManagedGridNode) node).saveToNBT(tag);
        }

        static void load(Object node, CompoundTag data) {
            ((appeng.api.networking.IManagedGridNode) node).loadFromNBT(data);
        }
    }
}
