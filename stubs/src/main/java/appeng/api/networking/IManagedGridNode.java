// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a grid node owned and set up by a block entity, created and destroyed with it, only the members this mod calls.
package appeng.api.networking;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    /** The live node, or null before {@link #create} and after {@link #destroy}. */
    @Nullable
    IGridNode getNode();

    IManagedGridNode setInWorldNode(boolean accessible);

    IManagedGridNode setExposedOnSides(Set<Direction> directions);

    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    /** The name of the sub-tag the node's data is saved under. */
    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setVisualRepresentation(ItemLike visual);

    void setOwningPlayerId(int ownerPlayerId);

    void loadFromNBT(CompoundTag tag);

    void saveToNBT(CompoundTag tag);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();
}
