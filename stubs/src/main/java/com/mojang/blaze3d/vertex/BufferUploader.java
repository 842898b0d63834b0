// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: sends finished vertex buffers to GL; with no GL context it has nothing to reset.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void reset() {}
}
