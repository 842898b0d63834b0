// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer of a given size; nothing is drawn into it without GL.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
