// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level on the server, with its players and its saved
// data under the world folder.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The overworld keeps its data in &lt;world&gt;/data, other dimensions in &lt;world&gt;/dimensions/&lt;ns&gt;/&lt;path&gt;/data. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension == OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    /** A new chunk counts as loaded: the chunk load event is posted. */
    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    /** A changed block (and the block entity it may carry) is sent to the players' clients. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed) ChunkMap.blockChanged(this, pos);
        return changed;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        super.setBlockEntity(blockEntity);
        ChunkMap.blockChanged(this, blockEntity.getBlockPos());
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        super.removeBlockEntity(pos);
        ChunkMap.blockChanged(this, pos);
    }

    /** The block entity's new data (getUpdateTag) goes to the players' clients. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        super.sendBlockUpdated(pos, oldState, newState, flags);
        ChunkMap.blockChanged(this, pos);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayerByUUID(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    /** Puts a player into this level (and out of its previous one). */
    public void addPlayer(ServerPlayer player) {
        if (player.level() instanceof ServerLevel previous && previous != this) previous.removePlayer(player);
        player.setLevel(this);
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    /** One server tick of this level: game time advances, then entities, block entities and players tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        tickEntities();
        tickBlockEntities();
        for (ServerPlayer player : List.copyOf(players)) player.tick();
    }

    /** Writes the dirty saved data (on autosave and on stop). */
    public void saveLevelData() {
        dataStorage.save();
    }
}
