// Stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: raw GL state calls; with no GL context they do nothing.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _glBindFramebuffer(int target, int framebuffer) {}
}
