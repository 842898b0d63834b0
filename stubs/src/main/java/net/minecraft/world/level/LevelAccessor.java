// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: read/write access to a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Declares only five level methods, unlike Minecraft's LevelAccessor, which inherits many more.
 */
public interface LevelAccessor {
    boolean isClientSide();

    @Nullable
    MinecraftServer getServer();

    BlockState getBlockState(BlockPos pos);

    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
