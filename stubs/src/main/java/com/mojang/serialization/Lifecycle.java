// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle: how settled a registry or format is.
package com.mojang.serialization;

/**
 * Unlike DataFixerUpper, this has no deprecated lifecycles or add.
 */
public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");

    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    @Override
    public String toString() {
        return name;
    }
}
