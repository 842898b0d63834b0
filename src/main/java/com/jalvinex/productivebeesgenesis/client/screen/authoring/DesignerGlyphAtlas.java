/*
 * Rasterizes font glyphs with Java2D and packs them into 1024 by 1024 textures registered with the
 * texture manager, grouped into buckets keyed by size. glyph looks up a Sprite or bakes one. bake
 * draws the glyph in white, takes its alpha as coverage, turns that into a distance field for size
 * 0, and shelf-packs it onto the bucket's pages, creating pages up to eight across all buckets.
 * Pages track a dirty rectangle and upload only that region. betweenFrames closes idle buckets,
 * evicts one page after a failed allocation and advances the frame counter. revision increases
 * whenever held sprites may be stale.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Atlas for font glyphs: bucket size 0 holds smooth distance fields, other sizes hold exact bitmaps. */
final class DesignerGlyphAtlas {
    record Key(Font face, int glyph) {
    }
    /**
     * UVs are fractions of the page. The left, top, right and bottom values are padded pixel
     * bounds divided by the bake scale, measured from the pen position.
     */
    record Sprite(Page page, float u0, float v0, float u1, float v1,
                  float left, float top, float right, float bottom) {
        void draw(VertexConsumer consumer, Matrix4f pose, float x, float y, int color) {
            quad(consumer, pose, x + left, y + top, x + right, y + bottom,
                    u0, v0, u1, v1, color);
        }
    }
    static final class Page {
        private final ResourceLocation id;
        private final NativeImage pixels;
        private final DynamicTexture texture;
        final RenderType renderType;
        /**
         * Shelf allocator state, with a 2 pixel margin around every glyph and along the page
         * edges.
         */
        private int nextX = 2; private int nextY = 2; private int rowHeight;
        private final boolean smooth;
        /**
         * The dirty rectangle starts empty (left and top 1024, right and bottom 0), so write's min
         * and max calls grow it from nothing.
         */
        private int dirtyLeft = 1024; private int dirtyTop = 1024;
        private int dirtyRight; private int dirtyBottom;
        private long lastFrame;
        private Page(int size, int index) {
            smooth = size == 0;
            id = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "designer-font/" + index);
            pixels = new NativeImage(1024, 1024, true);
            pixels.fillRect(0, 0, 1024, 1024, 0x00FFFFFF);
            texture = new DynamicTexture(pixels);
            // Only distance-field pages get linear filtering so the field interpolates; exact
            // bitmaps stay nearest-sampled.
            texture.setFilter(size == 0, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            renderType = DesignerFontRenderTypes.create(id, size == 0);
        }
        private int[] allocate(int width, int height) {
            // For example, with nextX at 1000, a 30 pixel glyph needs 1032, which is over 1024, so
            // a new shelf starts below the tallest glyph of the current one. null means the page
            // is full vertically.
            if (nextX + width + 2 > 1024) { nextX = 2; nextY += rowHeight + 2; rowHeight = 0; }
            if (nextY + height + 2 > 1024) return null;
            int[] result = {nextX, nextY};
            nextX += width + 2; rowHeight = Math.max(rowHeight, height); return result;
        }
        private void write(int x, int y, int width, int height, byte[] coverage) {
            for (int row = 0; row < height; row++) for (int column = 0; column < width; column++)
                pixels.setPixelRGBA(x + column, y + row,
                        (coverage[row * width + column] & 0xFF) << 24 | 0x00FF_FFFF);
            dirtyLeft = Math.min(dirtyLeft, x); dirtyTop = Math.min(dirtyTop, y);
            dirtyRight = Math.max(dirtyRight, x + width); dirtyBottom = Math.max(dirtyBottom, y + height);
        }
        private void upload() {
            // Skips the upload when nothing was written since the last one. Otherwise it uploads
            // mip level 0 of the dirty region to the same offset in the texture, keeping pixels
            // open for later writes.
            if (dirtyRight <= dirtyLeft || dirtyBottom <= dirtyTop) return;
            texture.bind();
            pixels.upload(0, dirtyLeft, dirtyTop, dirtyLeft, dirtyTop,
                    dirtyRight - dirtyLeft, dirtyBottom - dirtyTop,
                    smooth, true, false, false);
            dirtyLeft = dirtyTop = 1024; dirtyRight = dirtyBottom = 0;
        }
        private void close() {
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }
    private static final class Bucket {
        private final int size;
        /**
         * A key may map to null, which records an empty or failed bake so it is not retried until
         * stored nulls are cleared.
         */
        private final Map<Key, Sprite> glyphs = new LinkedHashMap<>();
        private final List<Page> pages = new ArrayList<>();
        private long lastUsed;
        private Bucket(int size) { this.size = size; }
        private void close() {
            pages.forEach(Page::close); pages.clear(); glyphs.clear();
        }
    }
    private static final int PAGE_SIZE = 1024, MAX_PAGES = 8,
            MAX_GLYPHS_PER_BUCKET = 8192;
    private static final long IDLE_MILLIS = 30_000;
    private final Map<Integer, Bucket> buckets = new HashMap<>();
    /**
     * pages counts pages across all buckets against MAX_PAGES. sequence is never reset, so each
     * new page gets a fresh texture id. exhausted is set when a bake finds no room.
     */
    private int pages; private int sequence; private boolean exhausted;
    private long frame; private int revision;
    Sprite glyph(DesignerTextLayout.Glyph glyph, int size) {
        Bucket bucket = buckets.computeIfAbsent(size, Bucket::new);
        bucket.lastUsed = Util.getMillis();
        Key key = glyph.key();
        // containsKey is checked first so a stored null returns null without baking again.
        if (bucket.glyphs.containsKey(key)) {
            Sprite cached = bucket.glyphs.get(key);
            if (cached != null) cached.page().lastFrame = frame;
            return cached;
        }
        // Once a bucket holds 8192 entries, new glyphs return null and are not stored.
        if (bucket.glyphs.size() >= MAX_GLYPHS_PER_BUCKET) return null;
        Sprite created = bake(bucket, key);
        bucket.glyphs.put(key, created);
        if (created != null) created.page().lastFrame = frame;
        return created;
    }
    int revision() { return revision; }
    void touch(Sprite[] sprites, int size) {
        Bucket bucket = buckets.get(size);
        if (bucket != null) bucket.lastUsed = Util.getMillis();
        for (Sprite sprite : sprites) if (sprite != null) sprite.page().lastFrame = frame;
    }
    private Sprite bake(Bucket bucket, Key key) {
        // Size 0 is baked at 8 times the face size. Other sizes bake at size divided by 9; size
        // 18, for example, gives a scale of 2.
        float scale = bucket.size == 0 ? 8f : bucket.size / 9f;
        GlyphVector vector = key.face()
                .deriveFont(key.face().getSize2D() * scale)
                .createGlyphVector(DesignerTextLayout.CONTEXT, new int[]{key.glyph()});
        Rectangle b = vector.getPixelBounds(DesignerTextLayout.CONTEXT, 0, 0);
        if (b.isEmpty()) return null;
        // Distance fields get 8 pixels of padding and bitmaps get 1, so a 20 pixel wide glyph
        // becomes 36 or 22 pixels wide.
        int pad = bucket.size == 0 ? 8 : 1, w = b.width + pad * 2, h = b.height + pad * 2;
        if (w >= PAGE_SIZE || h >= PAGE_SIZE) return null;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, bucket.size == 0
                ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setColor(Color.WHITE);
        // Shifts the drawing so the pixel bounds begin at the padding offset inside the image.
        g.drawGlyphVector(vector, pad - b.x, pad - b.y); g.dispose();
        byte[] coverage = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            coverage[y * w + x] = (byte) (image.getRGB(x, y) >>> 24);
        if (bucket.size == 0) coverage = DesignerDistanceField.create(coverage, w, h, pad);
        Page page = null; int[] position = null;
        // First fit: the existing pages of this bucket are tried in creation order.
        for (Page candidate : bucket.pages) {
            position = candidate.allocate(w, h); if (position != null) { page = candidate; break; }
        }
        if (page == null && pages < MAX_PAGES) {
            page = new Page(bucket.size, sequence++); bucket.pages.add(page); pages++;
            position = page.allocate(w, h);
        }
        // The flag makes betweenFrames evict a page. glyph stores this null, and the eviction pass
        // clears it so the glyph is baked again.
        if (page == null || position == null) {
            exhausted = true; return null;
        }
        int x = position[0], y = position[1];
        page.write(x, y, w, h, coverage);
        // For example, x 2 and w 22 give u0 of 2/1024 and u1 of 24/1024. With b.x 3, pad 1 and
        // scale 2, left is (3 - 1) / 2 = 1.
        return new Sprite(page, x / (float) PAGE_SIZE, y / (float) PAGE_SIZE,
                (x + w) / (float) PAGE_SIZE, (y + h) / (float) PAGE_SIZE,
                (b.x - pad) / scale, (b.y - pad) / scale,
                (b.x + b.width + pad) / scale, (b.y + b.height + pad) / scale);
    }
    /**
     * Glyphs written by bake reach the textures only through this call.
     */
    void upload() { for (Bucket bucket : buckets.values()) for (Page page : bucket.pages) page.upload(); }
    /**
     * Buckets idle over 30 seconds are closed. After a failed allocation, the page least recently
     * drawn, excluding pages used this frame, is evicted; while every page was used this frame,
     * the eviction waits for a later one. Stored nulls are then cleared so failed glyphs are baked
     * again. revision changes whenever held sprites may be stale.
     */
    void betweenFrames() {
        long now = Util.getMillis();
        for (var iterator = buckets.values().iterator(); iterator.hasNext();) {
            Bucket bucket = iterator.next();
            // Buckets untouched for over 30 seconds release their pages, and the page count and
            // revision are updated.
            if (now - bucket.lastUsed <= IDLE_MILLIS) continue;
            pages -= bucket.pages.size(); bucket.close(); iterator.remove(); revision++;
        }
        if (exhausted) {
            Page oldest = null; Bucket owner = null;
            // Pages marked in the current frame are skipped. If all pages are, oldest stays null
            // and exhausted remains set for a later frame.
            for (Bucket bucket : buckets.values()) for (Page page : bucket.pages) if (page.lastFrame < frame
                    && (oldest == null || page.lastFrame < oldest.lastFrame)) { oldest = page; owner = bucket; }
            if (oldest != null) {
                // Drops the sprites pointing at the evicted page, then clears stored nulls in
                // every bucket so those glyphs are retried.
                Page evicted = oldest; owner.glyphs.values().removeIf(glyph -> glyph == null || glyph.page() == evicted);
                owner.pages.remove(evicted);
                evicted.close(); pages--; revision++;
                buckets.values().forEach(bucket -> bucket.glyphs.values().removeIf(Objects::isNull));
                exhausted = false;
            }
        }
        // Advancing the frame makes pages used during the frame just ended eligible for eviction.
        frame++;
    }
    void close() {
        buckets.values().forEach(Bucket::close); buckets.clear();
        pages = 0; revision++; exhausted = false;
    }
    /**
     * Each page is 1024 by 1024 RGBA at 4 bytes per pixel, which is 4 MiB; eight pages come to 32
     * MiB.
     */
    long bytes() { return pages * (long) PAGE_SIZE * PAGE_SIZE * 4L; }

    static void quad(VertexConsumer vertices, Matrix4f pose, float x0, float y0, float x1, float y1, float u0, float v0,
                     float u1, float v1, int color) {
        // Vertices run from top left to bottom left, bottom right, then top right.
        vertices.addVertex(pose, x0, y0, 0).setUv(u0, v0).setColor(color);
        vertices.addVertex(pose, x0, y1, 0).setUv(u0, v1).setColor(color);
        vertices.addVertex(pose, x1, y1, 0).setUv(u1, v1).setColor(color);
        vertices.addVertex(pose, x1, y0, 0).setUv(u1, v0).setColor(color);
    }
}
