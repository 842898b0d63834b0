// Stand-in for Minecraft's net.minecraft.world.level.Level: a plain world of block states and block entities kept in
// chunks made on demand (every chunk counts as loaded), with its game time and random. No physics or lighting.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int MAX_BUILD_HEIGHT = 320;
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public LevelChunk getChunk(int x, int z, boolean load) {
            return load ? Level.this.getChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
        }

        /** Every chunk can be had at once, so every chunk counts as loaded. */
        @Override
        public boolean hasChunk(int x, int z) {
            return true;
        }
    };
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server this level runs on; null on the client. */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public abstract RegistryAccess registryAccess();

    public abstract RecipeManager getRecipeManager();

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One game tick: time advances, then every ticking block entity ticks. */
    protected void tickTime() {
        gameTime++;
    }

    protected void tickBlockEntities() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) chunk.tickBlockEntities();
    }

    public RandomSource getRandom() {
        return random;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** The chunk at chunk coordinates x/z, made when first asked for. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            onChunkCreated(chunk);
        }
        return chunk;
    }

    /** The chunks made so far. */
    public List<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    /** Called once for every new chunk. */
    protected void onChunkCreated(LevelChunk chunk) {
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_BUILD_HEIGHT && pos.getY() < MAX_BUILD_HEIGHT;
    }

    /** Every chunk counts as loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /** Reading a chunk that was never written does not make it: it holds only air. */
    @Nullable
    private LevelChunk existingChunkAt(BlockPos pos) {
        return isInWorldBounds(pos) ? chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)) : null;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = existingChunkAt(pos);
        return chunk != null ? chunk.getBlockState(pos.immutable()) : Blocks.AIR.defaultBlockState();
    }

    /** Sets the state; false when out of bounds or nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        return getChunkAt(pos).setBlockState(pos, state, false) != null;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    /** Removes the block (no drops here). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = existingChunkAt(pos);
        return chunk != null ? chunk.getBlockEntity(pos.immutable()) : null;
    }

    public <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        @SuppressWarnings("unchecked")
        T typed = entity != null && entity.getType() == type ? (T) entity : null;
        return Optional.ofNullable(typed);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (isInWorldBounds(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = existingChunkAt(pos);
        if (chunk != null) chunk.removeBlockEntity(pos.immutable());
    }

    /** Whether redstone powers the block at pos; there is no redstone here. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    /** Marks the chunk as needing a save; chunks are not saved here. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Sends a block change to clients; there are none to send to here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Tells capability caches at pos to ask again; nothing caches here. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    /** Whether the player may change the block at pos (no spawn protection or world border here). */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /** Plays a sound to nearby players; nothing is heard here. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public abstract List<? extends Player> players();

    /** Adds an entity (not a player) to the level; false when one with its UUID is already in. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /** The entities added with {@link #addFreshEntity} that are not removed. */
    public List<Entity> getAllEntities() {
        return entities.values().stream().filter(entity -> !entity.isRemoved()).toList();
    }

    /** Ticks every entity; removed ones leave the level. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved()) entities.remove(entity.getUUID());
            else entity.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
