// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk column of blocks and block entities.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract BlockState getBlockState(BlockPos pos);

    /** The block entities of this chunk by position (a live, unmodifiable view). */
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();
}
