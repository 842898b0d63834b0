// Stand-in for AE2's player id mapping (appeng.me.PlayerRegistry): ids handed out in order of first use, kept for the life of the host.
package appeng.me;

import appeng.api.features.IPlayerRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public final class PlayerRegistry implements IPlayerRegistry {
    public static final PlayerRegistry INSTANCE = new PlayerRegistry();

    private final Map<UUID, Integer> ids = new HashMap<>();
    private final Map<Integer, UUID> profiles = new HashMap<>();

    private PlayerRegistry() {
    }

    @Override
    public synchronized int getPlayerId(@Nullable UUID profileId) {
        if (profileId == null) return -1;
        return ids.computeIfAbsent(profileId, id -> {
            int next = ids.size();
            profiles.put(next, id);
            return next;
        });
    }

    @Override
    @Nullable
    public synchronized UUID getProfileId(int playerId) {
        return profiles.get(playerId);
    }
}
