// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: the built-in vertex layouts, only the members this mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR");

    private DefaultVertexFormat() {}
}
