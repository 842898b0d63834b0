// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: the packed overlay coordinates (hurt flash, creeper white), only the members this mod calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No overlay. */
    public static final int NO_OVERLAY = 655360;

    private OverlayTexture() {}
}
