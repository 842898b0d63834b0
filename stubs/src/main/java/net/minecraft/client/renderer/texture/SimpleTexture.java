// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture: a texture read from one image resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /** Reads the image (there is no GPU to upload it to) and reports a missing or broken file. */
    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        try (TextureImage image = getTextureImage(resourceManager)) {
            image.getImage();
        }
    }

    protected TextureImage getTextureImage(ResourceManager resourceManager) {
        return TextureImage.load(resourceManager, location);
    }

    public static class TextureImage implements Closeable {
        @Nullable
        private final IOException exception;
        @Nullable
        private final NativeImage image;

        public TextureImage(IOException exception) {
            this.exception = exception;
            this.image = null;
        }

        private TextureImage(NativeImage image) {
            this.exception = null;
            this.image = image;
        }

        public static TextureImage load(ResourceManager resourceManager, ResourceLocation location) {
            Optional<Resource> resource = resourceManager.getResource(location);
            if (resource.isEmpty()) return new TextureImage(new FileNotFoundException(location.toString()));
            try (InputStream stream = resource.get().open()) {
                // Unlike the game's version, only the image is read here; the texture's metadata
                // section, which sets blur and clamping, is not looked at.
                return new TextureImage(NativeImage.read(stream));
            } catch (IOException exception) {
                return new TextureImage(exception);
            }
        }

        public NativeImage getImage() throws IOException {
            if (exception != null) throw exception;
            return image;
        }

        @Override
        public void close() {
            if (image != null) image.close();
        }
    }
}
