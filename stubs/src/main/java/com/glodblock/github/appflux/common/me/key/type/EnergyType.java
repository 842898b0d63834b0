// Stand-in for Applied Flux's com.glodblock.github.appflux.common.me.key.type.EnergyType: the kinds of energy Applied Flux stores in ME, only the members this mod calls.
package com.glodblock.github.appflux.common.me.key.type;

public enum EnergyType {
    /** Forge Energy. */
    FE("fe");

    private final String id;

    EnergyType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
