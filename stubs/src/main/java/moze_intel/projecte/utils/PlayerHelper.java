// Stand-in for ProjectE's moze_intel.projecte.utils.PlayerHelper: the player's EMC scoreboard score, only the members this mod calls.
package moze_intel.projecte.utils;

import java.math.BigInteger;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerHelper {
    private PlayerHelper() {
    }

    /** The name of ProjectE's EMC scoreboard criterion. */
    public static final String SCOREBOARD_EMC = "projecte:emc_score";

    /** Sets the player's score of the criterion, capped at Integer.MAX_VALUE; the stand-in host keeps no scoreboard, so nothing is shown. */
    public static void updateScore(ServerPlayer player, String criterion, BigInteger value) {
    }
}
