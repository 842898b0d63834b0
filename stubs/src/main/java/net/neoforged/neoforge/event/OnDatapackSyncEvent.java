// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: posted when data pack contents are sent to
// one joining player or, after a reload, to every player.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    @Nullable private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when every player is synced after a reload. */
    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public List<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers() : List.of(player);
    }
}
