// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: an image in memory, pixels as ABGR ints (red in the low byte).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format the JDK reads). */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Unreadable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                // ARGB -> ABGR: swap the red and blue bytes.
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb >>> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    /** Sets every pixel of the rectangle to the ABGR colour. */
    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) setPixelRGBA(column, row, abgr);
        }
    }

    /** Sends a region to the bound GPU texture; the headless client has no GPU, so only the bounds are checked. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (unpackSkipPixels < 0 || unpackSkipRows < 0 || unpackSkipPixels + width > this.width
                || unpackSkipRows + height > this.height) {
            throw new IllegalArgumentException("Upload region outside of " + this.width + "x" + this.height);
        }
        if (autoClose) close();
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
