// Stand-in for AE2's appeng.api.config.Actionable: whether an operation only simulates or really happens, only the members this mod calls.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
