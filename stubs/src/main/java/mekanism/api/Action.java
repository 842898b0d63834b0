// Stand-in for Mekanism's mekanism.api.Action: whether a transfer is carried out or only simulated, only the members this mod calls.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }

    public boolean simulate() {
        return this == SIMULATE;
    }

    public static Action get(boolean execute) {
        return execute ? EXECUTE : SIMULATE;
    }

    /** Executes only when both this action and the given flag execute. */
    public Action combine(boolean execute) {
        return get(execute && execute());
    }
}
