// Stand-in for AE2's appeng.api.features.IPlayerRegistry: maps player profile ids to AE2's small player ids, only the members this mod calls.
package appeng.api.features;

import appeng.me.PlayerRegistry;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface IPlayerRegistry {
    /** The mapping of the server the level belongs to (one per host in the stand-in). */
    static IPlayerRegistry getMapping(Level level) {
        return PlayerRegistry.INSTANCE;
    }

    /** AE2's id of the player, assigned on first use; -1 for no profile. */
    int getPlayerId(@Nullable UUID profileId);

    @Nullable
    UUID getProfileId(int playerId);
}
