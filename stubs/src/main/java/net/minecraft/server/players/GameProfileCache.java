// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: the profiles of players seen on this server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    /**
     * Profiles stay only in memory here, while Minecraft's cache also saves each added profile to
     * usercache.json.
     */
    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<GameProfile> get(String name) {
        return byId.values().stream().filter(profile -> profile.getName().equalsIgnoreCase(name)).findFirst();
    }
}
