// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer: receives the vertices of what is drawn, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** Starts a vertex at the position transformed by pose. */
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    /** ARGB colour of the current vertex. */
    VertexConsumer setColor(int color);

    VertexConsumer setUv(float u, float v);
}
