// Stand-in for Mekanism's mekanism.api.AutomationType: who asks for a transfer (pipes, the machine itself, a player), only the members this mod calls.
package mekanism.api;

public enum AutomationType {
    /** Pipes, neighbours and other outside handlers. */
    EXTERNAL,
    /** The machine itself. */
    INTERNAL,
    /** A player clicking a slot. */
    MANUAL;

    public static AutomationType handler(net.minecraft.core.Direction side) {
        return side == null ? INTERNAL : EXTERNAL;
    }
}
