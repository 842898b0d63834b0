// Stand-in for AE2's appeng.api.networking.GridFlags: properties of a grid node, only the members this mod calls.
package appeng.api.networking;

public enum GridFlags {
    /** The node only works while it has an ME channel. */
    REQUIRE_CHANNEL
}
