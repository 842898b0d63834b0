// Stand-in for AE2's appeng.api.networking.IGridNode: one node of an ME network, only the members this mod calls.
package appeng.api.networking;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    /** Powered, booted and with the channel it needs. */
    boolean isActive();

    boolean isPowered();

    boolean hasGridBooted();

    boolean meetsChannelRequirements();

    @Nullable
    UUID getOwningPlayerProfileId();
}
