// Stand-in for ProjectE's moze_intel.projecte.api.capabilities.IKnowledgeProvider: a player's ProjectE data (here only the EMC balance), only the members this mod calls.
package moze_intel.projecte.api.capabilities;

import java.math.BigInteger;
import net.minecraft.server.level.ServerPlayer;

public interface IKnowledgeProvider {
    BigInteger getEmc();

    void setEmc(BigInteger emc);

    /** Sends the balance to the player's client. */
    void syncEmc(ServerPlayer player);
}
