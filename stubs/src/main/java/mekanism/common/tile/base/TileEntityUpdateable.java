// Stand-in for Mekanism's mekanism.common.tile.base.TileEntityUpdateable: a block entity that can be marked for saving and sync, only the members this mod calls.
package mekanism.common.tile.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityUpdateable extends BlockEntity {

    public TileEntityUpdateable(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Marks the chunk as changed so the machine is saved, without telling neighbours. */
    public void markForSave() {
        setChanged();
    }

    public boolean isRemote() {
        return level != null && level.isClientSide();
    }

    /**
     * Sends the update tag to clients watching the machine. The stand-in has no client link for
     * block entities, so nothing is sent.
     */
    public void sendUpdatePacket() {
    }
}
