// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite placed on an atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
