package com.jalvinex.productivebeesgenesis.mek.ae2;

/** What a filter rule decided for one item, filled by {@link Ae2FilterPullPolicy.PullRule#limit}. */
final class Ae2PullDecision {
    boolean admitted;
    /** The item matched a configured row and is served before unconfigured ones. */
    boolean marked;
    boolean unlimited;
    /** Amount to leave in the network; -1 when none. */
    long reserveFloor = -1L;

    void set(boolean admitted, boolean marked, boolean unlimited, long reserveFloor) {
        this.admitted = admitted;
        this.marked = marked;
        this.unlimited = unlimited;
        this.reserveFloor = reserveFloor;
    }
}
