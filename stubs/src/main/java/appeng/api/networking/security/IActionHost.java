// Stand-in for AE2's appeng.api.networking.security.IActionHost: something that acts on a grid through a node, only the members this mod calls.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IActionHost {
    @Nullable
    IGridNode getActionableNode();
}
