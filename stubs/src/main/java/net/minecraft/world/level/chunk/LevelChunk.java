// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a chunk column of a level, holding its block
// states and block entities and ticking the block entities that tick.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * Sets the state and returns the old one (null when nothing changed). A block entity that no longer fits is
     * removed; a block that carries one gets a new one on the server.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return null;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (existing == null) {
                if (!level.isClientSide()) {
                    BlockEntity created = entityBlock.newBlockEntity(pos, state);
                    if (created != null) addAndRegisterBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
                updateTicker(existing);
            }
        }
        return old;
    }

    /** The positions of this chunk that hold something other than air. */
    public Set<BlockPos> getBlockPositions() {
        return Collections.unmodifiableSet(states.keySet());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** Puts the block entity in this chunk; one already at its position is removed. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos, blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
    }

    /** Puts the block entity in, runs its load hook and starts ticking it when its block has a ticker. */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        blockEntity.onLoad();
        updateTicker(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        tickers.remove(pos);
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    private void updateTicker(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock entityBlock
                ? ticker(entityBlock, state, blockEntity) : null;
        if (ticker == null) {
            tickers.remove(pos);
        } else {
            tickers.put(pos, () -> {
                if (!blockEntity.isRemoved() && blockEntities.get(pos) == blockEntity) {
                    ticker.tick(level, pos, blockEntity.getBlockState(), blockEntity);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private BlockEntityTicker<BlockEntity> ticker(EntityBlock block, BlockState state, BlockEntity blockEntity) {
        return (BlockEntityTicker<BlockEntity>) (BlockEntityTicker<?>) block.getTicker(level, state, blockEntity.getType());
    }

    /** Runs one tick of every ticking block entity (a block entity added during the tick starts next tick). */
    public void tickBlockEntities() {
        List<Runnable> current = new ArrayList<>(tickers.values());
        for (Runnable ticker : current) ticker.run();
    }
}
