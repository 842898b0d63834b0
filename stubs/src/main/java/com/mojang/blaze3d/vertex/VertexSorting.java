// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: how translucent quads are ordered before drawing.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** Quads ordered by depth along the view axis, as for the GUI's orthographic projection. */
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
