// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by location; registering one loads it.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
        } catch (IOException exception) {
            // The game logs this and keeps the texture registered; it draws as the missing texture.
        }
        AbstractTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /** Forgets and closes the texture registered at the location. */
    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }

    public AbstractTexture getTexture(ResourceLocation location, @Nullable AbstractTexture defaultTexture) {
        return textures.getOrDefault(location, defaultTexture);
    }
}
