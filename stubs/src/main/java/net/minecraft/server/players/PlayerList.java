// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server and the op list
// (op level per profile id); a player's data (its entity tag, attachments among it) is saved in the world's
// playerdata/<uuid>.dat when it leaves and read back when it joins again.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A player (new or returning) joins: its saved data is read, into its level, then the data-pack sync and login events. */
    public ServerPlayer placeNewPlayer(ServerPlayer player) {
        ServerPlayer previous = getPlayer(player.getUUID());
        if (previous != null) remove(previous);
        try {
            if (Files.exists(playerData(player))) player.load(NbtIo.readCompressed(playerData(player), NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
        }
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addPlayer(player);
        players.add(player);
        ChunkMap.playerJoined(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player leaves: the logout event, its data saved, then out of its level and this list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try {
            Files.createDirectories(playerData(player).getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerData(player));
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
        player.disconnect();
        if (player.level() instanceof ServerLevel level) level.removePlayer(player);
        players.remove(player);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** The op level of the profile, 0 when it is not an op. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    private Path playerData(ServerPlayer player) {
        return server.getWorldPath(new LevelResource("playerdata")).resolve(player.getUUID() + ".dat");
    }

    /** After a data-pack reload every player gets the new data. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }
}
