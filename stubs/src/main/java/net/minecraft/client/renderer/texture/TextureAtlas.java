// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: a stitched atlas. The stand-in client stitches nothing, so every lookup gives the missing sprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    private final TextureAtlasSprite missing =
            new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation()));

    public TextureAtlas(ResourceLocation location) {}

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return missing;
    }
}
