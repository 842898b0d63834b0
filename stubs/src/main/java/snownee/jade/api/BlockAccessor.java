// Stand-in for Jade's snownee.jade.api.BlockAccessor: the looked-at block, only the members this mod calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockAccessor extends Accessor<Object> {
    Block getBlock();

    BlockState getBlockState();

    @Nullable
    BlockEntity getBlockEntity();

    BlockPos getPosition();
}
