// Stand-in for AE2's appeng.me.ManagedGridNode: the managed node behind GridHelper.createManagedNode. create() makes a live node in a grid of its own
// (the host does not join neighbouring nodes by itself; see Grid).
package appeng.me;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<? super T> listener;
    private final EnumSet<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private final EnumSet<Direction> exposedOnSides = EnumSet.allOf(Direction.class);
    private boolean inWorldNode;
    /**
     * Stored here but never read, so a node in this stub draws no idle power from its grid; in AE2
     * the energy service drains each node's idle usage from the grid every tick.
     */
    private double idlePowerUsage = 1.0;
    private String tagName = "gn";
    @Nullable private ItemLike visualRepresentation;
    private int owningPlayerId = -1;
    @Nullable private GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean accessible) {
        inWorldNode = accessible;
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> directions) {
        exposedOnSides.clear();
        exposedOnSides.addAll(directions);
        return this;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... requested) {
        flags.clear();
        flags.addAll(Set.of(requested));
        return this;
    }

    boolean hasFlag(GridFlags flag) {
        return flags.contains(flag);
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        idlePowerUsage = usagePerTick;
        return this;
    }

    @Override
    public IManagedGridNode setTagName(String name) {
        tagName = name;
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike visual) {
        visualRepresentation = visual;
        return this;
    }

    @Override
    public void setOwningPlayerId(int ownerPlayerId) {
        if (owningPlayerId == ownerPlayerId) return;
        owningPlayerId = ownerPlayerId;
        if (node != null) listener.onSaveChanges(owner, node);
    }

    int getOwningPlayerId() {
        return owningPlayerId;
    }

    /** Reads the owner saved under the tag name, if any. */
    @Override
    public void loadFromNBT(CompoundTag tag) {
        if (!tag.contains(tagName, Tag.TAG_COMPOUND)) return;
        CompoundTag data = tag.getCompound(tagName);
        if (data.contains("p", Tag.TAG_INT)) owningPlayerId = data.getInt("p");
    }

    /** Writes the node's data (its owner) under the tag name. */
    @Override
    public void saveToNBT(CompoundTag tag) {
        CompoundTag data = new CompoundTag();
        if (owningPlayerId >= 0) data.putInt("p", owningPlayerId);
        tag.put(tagName, data);
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) throw new IllegalStateException("Grid node was already created");
        node = new GridNode(this);
        new Grid(node);
        listener.onGridChanged(owner, node);
    }

    @Override
    public void destroy() {
        if (node == null) return;
        GridNode removed = node;
        node = null;
        removed.destroy();
    }
}
