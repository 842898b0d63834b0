// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: the layout of a vertex and the primitive mode, only the members this mod calls.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
