// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: the memory vertices are written to; the headless client keeps no vertices.
package com.mojang.blaze3d.vertex;

public final class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override
    public void close() {}
}
