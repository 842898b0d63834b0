// Stand-in for Mojang's com.mojang.blaze3d.platform.Lighting: the shader light directions for GUI drawing; with no GL context they change nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
