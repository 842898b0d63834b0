/*
 * Registers a greyscale copy of a source texture under its own resource location. The register
 * method installs a PbSlotHintTexture only when the texture manager does not already hold one at
 * that location. The texture loads the source image through SimpleTexture and rewrites each
 * pixel's colour to a luminance value before the image is returned for upload.
 */
package com.jalvinex.productivebeesgenesis.apiary.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

final class PbSlotHintTexture extends SimpleTexture {
    private PbSlotHintTexture(ResourceLocation location) {
        super(location);
    }

    static void register(ResourceLocation location, ResourceLocation source) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // The instanceof check makes repeated calls do nothing once the texture is registered;
        // null is passed as the fallback for getTexture.
        if (!(textures.getTexture(location, null) instanceof PbSlotHintTexture)) textures.register(location, new PbSlotHintTexture(source));
    }

    // Converts the loaded texture to greyscale, keeping the alpha channel.
    @Override protected TextureImage getTextureImage(ResourceManager resourceManager) {
        TextureImage image = super.getTextureImage(resourceManager);
        try {
            NativeImage native_image = image.getImage();
            for (int y = 0; y < native_image.getHeight(); y++) for (int x = 0; x < native_image.getWidth(); x++) {
                // Weights of 299, 587 and 114 per thousand are applied, starting with the low
                // byte, and 500 is added so that division rounds to nearest. Example: channels
                // 200, 100 and 50 give (59800+58700+5700+500)/1000 = 124.
                int pixel = native_image.getPixelRGBA(x, y), luminance = ((pixel & 255) * 299 + (pixel >>> 8 & 255) * 587 + (pixel >>> 16 & 255) * 114 + 500) / 1000;
                native_image.setPixelRGBA(x, y, pixel & 0xff000000 | luminance << 16 | luminance << 8 | luminance);
            }
            return image;
        } catch (IOException error) { image.close(); return new TextureImage(error); }
    }
}
