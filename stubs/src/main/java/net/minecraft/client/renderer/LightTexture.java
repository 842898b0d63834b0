// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: packed block and sky light, only the members this mod calls.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block and sky light both at 15. */
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {}
}
