// Stand-in for Industrial Foregoing Souls' com.buuz135.industrialforegoingsouls.capabilities.ISoulHandler: a block's soul tanks, only the members this mod calls.
package com.buuz135.industrialforegoingsouls.capabilities;

public interface ISoulHandler {
    /** Adds up to amount souls (only pretends to with SIMULATE) and returns what was or would be added. */
    int fill(int amount, Action action);

    enum Action {
        EXECUTE,
        SIMULATE;

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}
