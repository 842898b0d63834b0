// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: what a sprite shows, named by its texture location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    SpriteContents(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }
}
