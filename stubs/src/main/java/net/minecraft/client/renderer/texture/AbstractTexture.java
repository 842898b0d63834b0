// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture the texture manager holds; loading reads its image, nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    public void load(ResourceManager resourceManager) throws IOException {}

    /** Linear filtering and mipmaps for the texture; kept, as there is no GPU texture to set them on. */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** Binds the texture for drawing; nothing to bind without GL. */
    public void bind() {}

    @Override
    public void close() {}
}
