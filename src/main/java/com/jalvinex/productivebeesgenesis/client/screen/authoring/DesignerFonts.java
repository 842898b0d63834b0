/*
 * Supplies the text renderer for the authoring screens: either the game's own font or one of three
 * designer fonts, picked by the "font_mode" preference. A reload listener loads three bundled font
 * files and two JVM logical faces, then clears every cache. face() finds a face that can show a
 * whole run, and runs that no face covers go to the game's FontSet glyphs instead. Shaped layouts
 * live in a least-recently-used cache bounded by entry count and an estimated byte budget, and
 * draw() turns a layout into atlas sprite quads or scaled game glyphs. betweenFrames() has to run
 * every frame so that a language or mode change is noticed and the glyph atlas is released after
 * an invalidation.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mixin.client.DesignerFontAccess;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.profiling.ProfilerFiller;

import org.joml.Matrix4f;

/**
 * Every field is static and unsynchronized; during a reload only prepare() runs off the main
 * thread, and it reads none of them.
 */
final class DesignerFonts {
    static final ResourceLocation BODY_ID = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "designer_body");
    static final ResourceLocation CODE_ID = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "designer_code");
    private static final ResourceLocation BODY_FILE = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "font/designer_cjk.otf");
    private static final ResourceLocation CODE_FILE = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "font/designer_mono.ttf");
    private static final ResourceLocation LATIN_FILE = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "font/designer_sans.ttf");
    /**
     * Entry cap for LAYOUTS, enforced before each insert.
     */
    private static final int MAX_LAYOUTS = 2048;
    /**
     * Budget of 2 MiB measured with the layoutBytes() estimate; a single layout above it is
     * returned without being cached.
     */
    private static final int MAX_TEXT_BYTES = 2 * 1024 * 1024;
    /**
     * 8.5 is also the reference size that game fallback glyphs are scaled against, so a font at
     * 8.5 draws those glyphs unscaled.
     */
    private static final DesignerFont BODY = new DesignerFont(false, 8.5F);
    private static final DesignerFont CODE = new DesignerFont(true, 8.5F);
    private static final DesignerFont TITLE = new DesignerFont(false, 10.5F);
    private static final DesignerGlyphAtlas ATLAS = new DesignerGlyphAtlas();
    /**
     * Access order (the true flag) makes get() move a hit to the tail, so pollFirstEntry() removes
     * the least recently used layout.
     */
    private static final LinkedHashMap<Key, DesignerTextLayout> LAYOUTS = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Derived fonts keyed by base face, AWT style bits and size, so deriveFont runs once per
     * combination until invalidate().
     */
    private static final Map<FaceKey, Font> FACES = new LinkedHashMap<>();
    /**
     * These five are null until the first reload, and the first three also stay null when their
     * file fails to load; supports() treats null as unable to display anything.
     */
    private static Font body;
    private static Font code;
    private static Font latin;
    private static Font systemSans;
    private static Font systemCode;
    /**
     * Set by invalidate() and consumed by betweenFrames(), which closes the atlas at most once per
     * frame however many invalidations happened.
     */
    private static boolean invalidated;
    /**
     * Running sum of layoutBytes() over LAYOUTS; it must rise and fall with every insert and
     * eviction so the budget check stays correct.
     */
    private static int cachedBytes;
    private static int generation;
    /**
     * Last language and font mode seen by betweenFrames(); a difference from the current value
     * triggers invalidate().
     */
    private static String language = "";
    private static String fontMode = "";

    private DesignerFonts() {}

    /**
     * Only the exact mode "vanilla" selects the game font; any other value, "sdf" included,
     * returns the designer font. code() and title() follow the same rule.
     */
    static net.minecraft.client.gui.Font body() {
        return DesignerPreferences.text("font_mode").equals("vanilla")
                ? Minecraft.getInstance().font
                : BODY;
    }

    static net.minecraft.client.gui.Font code() {
        return DesignerPreferences.text("font_mode").equals("vanilla")
                ? Minecraft.getInstance().font
                : CODE;
    }

    static net.minecraft.client.gui.Font title() {
        return DesignerPreferences.text("font_mode").equals("vanilla")
                ? Minecraft.getInstance().font
                : TITLE;
    }

    /**
     * prepare() only opens resources and builds faces; apply() publishes all five together and
     * then invalidates, because cached layouts and derived faces still refer to the old Font
     * objects.
     */
    static PreparableReloadListener reloadListener() {
        return new SimplePreparableReloadListener<LoadedFaces>() {
            @Override
            protected LoadedFaces prepare(ResourceManager manager, ProfilerFiller profiler) {
                return new LoadedFaces(
                        load(manager, BODY_FILE),
                        load(manager, CODE_FILE),
                        load(manager, LATIN_FILE),
                        logicalFace("SansSerif"),
                        logicalFace("Monospaced")
                );
            }

            @Override
            protected void apply(LoadedFaces prepared, ResourceManager manager, ProfilerFiller profiler) {
                DesignerFonts.body = prepared.body();
                DesignerFonts.code = prepared.code();
                DesignerFonts.latin = prepared.latin();
                DesignerFonts.systemSans = prepared.systemSans();
                DesignerFonts.systemCode = prepared.systemCode();
                invalidate();
            }
        };
    }

    /**
     * Returns null instead of throwing when the resource is missing or is not a usable font, so
     * one bad file only removes that face from the fallback chain in face().
     */
    private static Font load(ResourceManager manager, ResourceLocation id) {
        try (InputStream input = manager.open(id)) {
            return Font.createFont(Font.TRUETYPE_FONT, input);
        } catch (IOException | FontFormatException error) {
            ProductiveBeesGenesis.LOGGER.error("编辑器字体加载失败，保留原生字形回退：{}", id, error);
            return null;
        }
    }

    /**
     * Built at size 1 because face() always derives the working size.
     */
    private static Font logicalFace(String family) {
        Font font = new Font(family, Font.PLAIN, 1);
        font.canDisplay('中');
        return font;
    }

    /**
     * Returns null for any style that requests a font resource other than the default or the two
     * designer IDs, leaving that text to the game's FontSet. Monospace runs try code, body, system
     * monospace, then system sans; other runs try latin, body, then system sans. The chosen face
     * has to display every code point in [start, end), so if code lacks even one character of a
     * run but body has them all, body draws the whole run.
     */
    static Font face(String text, int start, int end, Style style, boolean preferCode, float size) {
        ResourceLocation requested = style.getFont();
        if (!requested.equals(Style.DEFAULT_FONT) && !requested.equals(BODY_ID) && !requested.equals(CODE_ID))
            return null;
        boolean monospace = preferCode || requested.equals(CODE_ID);
        Font primary = monospace ? code : latin;
        if (!supports(primary, text, start, end))
            primary = body;
        if (!supports(primary, text, start, end))
            primary = monospace ? systemCode : systemSans;
        if (!supports(primary, text, start, end) && monospace)
            primary = systemSans;
        if (!supports(primary, text, start, end))
            return null;
        // Maps Minecraft bold and italic onto AWT style bits; PLAIN is 0, so bold plus italic
        // gives BOLD | ITALIC = 3.
        int swingStyle = 0;
        if (style.isBold()) swingStyle |= Font.BOLD;
        if (style.isItalic()) swingStyle |= Font.ITALIC;
        FaceKey key = new FaceKey(primary, swingStyle, size);
        return FACES.computeIfAbsent(key, unused -> key.base.deriveFont(key.style, key.size));
    }

    /**
     * Steps by code point so that a surrogate pair is checked as one character; an empty range
     * counts as supported whenever the font is non-null.
     */
    private static boolean supports(Font font, String text, int start, int end) {
        if (font == null)
            return false;
        for (int index = start; index < end; ) {
            int codepoint = text.codePointAt(index);
            if (!font.canDisplay(codepoint))
                return false;
            index += Character.charCount(codepoint);
        }
        return true;
    }

    /**
     * Default and code text borrow the FontSet registered under BODY_ID, reached through the mixin
     * accessor on the game font; any other ID keeps its own FontSet.
     */
    private static FontSet fallback(Style style) {
        ResourceLocation id = style.getFont();
        if (id.equals(Style.DEFAULT_FONT) || id.equals(CODE_ID))
            id = BODY_ID;
        return ((DesignerFontAccess) Minecraft.getInstance().font).productivebeesgenesis$fontSet(id);
    }

    /**
     * Scales the game advance from the 8.5 reference: an advance of 6 at size 10.5 gives 6 * 10.5
     * / 8.5 ≈ 7.41.
     */
    static float fallbackAdvance(int codepoint, Style style, float size) {
        return fallback(style).getGlyphInfo(codepoint, false)
                .getAdvance(style.isBold()) * size / 8.5F;
    }

    /**
     * A hit returns the cached layout and refreshes its recency; a miss shapes the text and caches
     * the result only when it fits the budget.
     */
    static DesignerTextLayout layout(DesignerFont font, DesignerTextLayout.Source source) {
        Key key = new Key(font, source);
        DesignerTextLayout cached = LAYOUTS.get(key);
        if (cached != null)
            return cached;
        DesignerTextLayout layout = DesignerTextLayout.shape(source, font);
        int bytes = layoutBytes(layout);
        // A layout larger than the whole budget is not cached, so it cannot flush every other
        // entry and then be evicted itself.
        if (bytes <= MAX_TEXT_BYTES) {
            // Evicts the oldest entries until the count is below the cap and the new bytes fit;
            // the isEmpty() check ends the loop once nothing is left to remove.
            while (!LAYOUTS.isEmpty()
                    && (LAYOUTS.size() >= MAX_LAYOUTS
                    || cachedBytes + bytes > MAX_TEXT_BYTES)) {
                Map.Entry<Key, DesignerTextLayout> evicted = LAYOUTS.pollFirstEntry();
                cachedBytes -= layoutBytes(evicted.getValue());
            }
            LAYOUTS.put(key, layout);
            cachedBytes += bytes;
        }
        return layout;
    }

    /**
     * Rough fixed cost per element. Eviction subtracts a freshly computed value, so the estimate
     * must not change for a given layout. Example: 10 chars, 10 glyphs, 10 clusters, 11 carets, 11
     * boundaries and 1 run give 160+20+880+400+132+44+40 = 1676.
     */
    private static int layoutBytes(DesignerTextLayout layout) {
        return 160
                + layout.source.text().length() * 2
                + layout.glyphs.size() * 88
                + layout.clusters.size() * 40
                + layout.carets.length * 12
                + layout.boundaries.length * 4
                + layout.source.runs().size() * 40;
    }

    /**
     * Returns the right edge rounded up. A colour whose alpha is zero is drawn opaque, so 0xFFFFFF
     * becomes 0xFFFFFFFF. The background box reaches one unit past the text on the left, right and
     * top, and runs down to y + 10.
     */
    static int draw(DesignerTextLayout layout, float x, float y, int color, boolean shadow,
                    Matrix4f matrix, MultiBufferSource source, int background) {
        if (color >>> 24 == 0)
            color |= 0xFF000000;
        int bucket = bucket(matrix);
        DesignerGlyphAtlas.Sprite[] sprites = layout.sprites(ATLAS, bucket);
        if (background != 0)
            fill(source, matrix, x - 1, y - 1, x + layout.width + 1, y + 10, background);
        // The shadow is a quarter as bright: masking with 0xFCFCFC clears the two low bits of each
        // channel so the shift by 2 cannot leak into the next channel, and 0xFFFFFFFF becomes
        // 0xFF3F3F3F. Style colours are turned off here so the shadow stays dark.
        if (shadow)
            emit(layout, sprites, matrix, source, x + 0.7F, y + 0.7F,
                    (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), false, bucket);
        // Drawn after the shadow so the text lands on top of it.
        emit(layout, sprites, matrix, source, x, y, color, true, bucket);
        return (int) Math.ceil(x + layout.width);
    }

    private static void emit(DesignerTextLayout layout, DesignerGlyphAtlas.Sprite[] sprites,
                             Matrix4f matrix, MultiBufferSource source, float x, float y,
                             int color, boolean allowStyleColor, int bucket) {
        // A bucket is the target pixel height of a 9-unit line, so dividing by 9 gives screen
        // pixels per GUI unit.
        float pixels = bucket / 9.0F;
        for (int index = 0; index < layout.glyphs.size(); index++) {
            DesignerTextLayout.Glyph glyph = layout.glyphs.get(index);
            DesignerGlyphAtlas.Sprite sprite = sprites[index];
            float drawX = x + glyph.x();
            float drawY = y + layout.baseline + glyph.y();
            if (bucket != 0) {
                drawX = snap(drawX, matrix.m30(), matrix.m00(), pixels);
                drawY = snap(drawY, matrix.m31(), matrix.m11(), pixels);
            }
            // A style colour replaces only the RGB bits and keeps the caller's alpha.
            int glyphColor = allowStyleColor && glyph.style().getColor() != null
                    ? (color & 0xFF000000) | glyph.style().getColor().getValue()
                    : color;
            // sprites is indexed in step with glyphs. Without a sprite, the game glyph is drawn
            // when no face was found, or when the glyph has an advance and is not whitespace;
            // zero-width and whitespace glyphs draw nothing.
            if (sprite != null) {
                sprite.draw(source.getBuffer(sprite.page().renderType), matrix, drawX, drawY, glyphColor);
            } else if (glyph.face() == null
                    || (glyph.advance() > 0 && !Character.isWhitespace(glyph.codepoint()))) {
                // Passes the unsnapped y, because drawFallback works out its own vertical
                // placement from the baseline.
                drawFallback(glyph, layout, source, matrix, drawX, y, glyphColor);
            }
            if (glyph.style().isUnderlined() || glyph.style().isStrikethrough()) {
                // The underline sits one unit below the baseline and is 0.6 thick; the
                // strikethrough sits 0.35 of the font size above it.
                if (glyph.style().isUnderlined())
                    fill(source, matrix, drawX, y + layout.baseline + 1, drawX + glyph.advance(),
                            y + layout.baseline + 1.6F, glyphColor);
                if (glyph.style().isStrikethrough())
                    fill(source, matrix, drawX, y + layout.baseline - layout.size * 0.35F,
                            drawX + glyph.advance(), y + layout.baseline - layout.size * 0.35F + 0.6F,
                            glyphColor);
            }
        }
    }

    /**
     * Stretches a game glyph to match the layout: height scales by size / 8.5, and width scales so
     * that the game advance equals the layout advance. Size 10.5 with advances 6 and 7.41 gives
     * about 1.235 on both axes. When the game advance is zero, the width falls back to the height
     * scale.
     */
    private static void drawFallback(DesignerTextLayout.Glyph glyph, DesignerTextLayout layout,
                                     MultiBufferSource source, Matrix4f matrix,
                                     float drawX, float y, int color) {
        FontSet fontSet = fallback(glyph.style());
        BakedGlyph baked = fontSet.getGlyph(glyph.codepoint());
        float scale = layout.size / 8.5F;
        float vanillaAdvance = fontSet.getGlyphInfo(glyph.codepoint(), false)
                .getAdvance(glyph.style().isBold());
        float horizontalScale = vanillaAdvance > 0 ? glyph.advance() / vanillaAdvance : scale;
        // The translation puts the glyph top 7 scaled units above the baseline.
        Matrix4f glyphMatrix = new Matrix4f(matrix)
                .translate(drawX, y + layout.baseline - 7.0F * scale, 0)
                .scale(horizontalScale, scale, 1);
        VertexConsumer buffer = source.getBuffer(baked.renderType(net.minecraft.client.gui.Font.DisplayMode.NORMAL));
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        float alpha = (color >>> 24) / 255.0F;
        // 0xF000F0 is full-brightness lighting. For bold, a second pass is drawn one unit to the
        // right in the glyph's scaled space.
        baked.render(glyph.style().isItalic(), 0, 0, glyphMatrix, buffer, red, green, blue, alpha, 0xF000F0);
        if (glyph.style().isBold())
            baked.render(glyph.style().isItalic(), 1, 0, glyphMatrix, buffer, red, green, blue, alpha, 0xF000F0);
    }

    /**
     * Snaps in screen space by adding the matrix translation, rounding to whole pixels and
     * converting back. Example: translation 0.5, scale 1, 2 pixels per unit, value 3.3: (3.3 +
     * 0.5) * 2 = 7.6, which rounds to 8, then 8 / 2 - 0.5 = 3.5. A near-zero scale skips the
     * offset so the division cannot blow up.
     */
    private static float snap(float value, float translation, float scale, float pixels) {
        float origin = Math.abs(scale) < 0.00001F ? 0 : translation / scale;
        return Math.round((value + origin) * pixels) / pixels - origin;
    }

    /**
     * Unlike GuiGraphics.fill, this takes float edges, so it can draw sub-unit lines such as the
     * 0.6-thick strikethrough.
     */
    static void fill(MultiBufferSource source, Matrix4f matrix, float left, float top,
                     float right, float bottom, int color) {
        VertexConsumer buffer = source.getBuffer(RenderType.gui());
        buffer.addVertex(matrix, left, top, 0).setColor(color);
        buffer.addVertex(matrix, left, bottom, 0).setColor(color);
        buffer.addVertex(matrix, right, bottom, 0).setColor(color);
        buffer.addVertex(matrix, right, top, 0).setColor(color);
    }

    /**
     * Returns the pixel size for a 9-unit line, or 0, which means no snapping. Without the custom
     * render types it never returns 0 and is clamped to 6..96. Otherwise it returns 0 for "sdf"
     * mode, rotation or shear, unequal axis scales, sizes above 96, or sizes more than 0.05 from a
     * whole pixel. GUI scale 2 with an identity pose gives 18; pose scale 1.5 at GUI scale 3 gives
     * 40.5, which yields 0.
     */
    private static int bucket(Matrix4f matrix) {
        float xScale = (float) Math.hypot(matrix.m00(), matrix.m10());
        float yScale = (float) Math.hypot(matrix.m01(), matrix.m11());
        float requested = 9.0F * yScale
                * (float) Minecraft.getInstance().getWindow().getGuiScale();
        String mode = DesignerPreferences.text("font_mode");
        if (!DesignerFontRenderTypes.available())
            return Math.max(6, Math.min(96, Math.round(requested)));
        if (mode.equals("sdf")
                || Math.abs(matrix.m01()) > 0.0001F
                || Math.abs(matrix.m10()) > 0.0001F
                || Math.abs(xScale - yScale) > 0.0001F
                || requested > 96.0F
                || Math.abs(requested - Math.round(requested)) > 0.05F)
            return 0;
        return Math.max(6, Math.round(requested));
    }

    /**
     * For other fonts, the highlight runs between the widths of the two prefixes and is 9 units
     * tall.
     */
    static void selection(GuiGraphics graphics, net.minecraft.client.gui.Font font, String text, int start, int end,
                          int x, int y, int color) {
        if (font instanceof DesignerFont baked) {
            selection(graphics, baked.plainLayout(text, Style.EMPTY), start, end, x, y, color);
        } else {
            graphics.fill(x + font.width(text.substring(0, start)), y,
                    x + font.width(text.substring(0, end)), y + 9, color);
        }
    }

    static void selection(GuiGraphics graphics, DesignerTextLayout layout, int start, int end,
                          int x, int y, int color) {
        // Each area is widened outward to whole units so partly covered pixels are still
        // highlighted.
        for (DesignerTextLayout.Selection area : layout.selection(start, end))
            graphics.fill((int) Math.floor(x + area.left()), y,
                    (int) Math.ceil(x + area.right()), y + 9, color);
    }

    static void selection(GuiGraphics graphics, net.minecraft.client.gui.Font font, DesignerTextLayout.Source source,
                          int start, int end, int x, int y, int color) {
        if (font instanceof DesignerFont baked) {
            selection(graphics, layout(baked, source), start, end, x, y, color);
        } else {
            graphics.fill(x + font.width(source.text().substring(0, start)), y,
                    x + font.width(source.text().substring(0, end)), y + 9, color);
        }
    }

    /**
     * Only the game-font path clamps index to [0, length]; the layout path passes it on unchanged.
     */
    static float caret(net.minecraft.client.gui.Font font, String text, int index) {
        return font instanceof DesignerFont baked
                ? baked.plainLayout(text, Style.EMPTY).caret(index)
                : font.width(text.substring(0, Math.max(0, Math.min(text.length(), index))));
    }

    static float caret(net.minecraft.client.gui.Font font, DesignerTextLayout.Source source, int index) {
        return font instanceof DesignerFont baked
                ? layout(baked, source).caret(index)
                : font.width(source.text().substring(0, Math.max(0,
                Math.min(source.text().length(), index))));
    }

    /**
     * For the game font, a negative x counts as 0, and the result is how many chars fit within the
     * rounded width.
     */
    static int hit(net.minecraft.client.gui.Font font, String text, float x) {
        return font instanceof DesignerFont baked
                ? baked.plainLayout(text, Style.EMPTY).hit(x)
                : font.plainSubstrByWidth(text, Math.max(0, Math.round(x))).length();
    }

    static int hit(net.minecraft.client.gui.Font font, DesignerTextLayout.Source source, float x) {
        return font instanceof DesignerFont baked
                ? layout(baked, source).hit(x)
                : font.plainSubstrByWidth(source.text(), Math.max(0, Math.round(x))).length();
    }

    static void drawPlain(GuiGraphics graphics, net.minecraft.client.gui.Font font, String text, float x, float y, int color) {
        graphics.drawString(font, DesignerTextLayout.plainSequence(text, Style.EMPTY),
                x, y, color, false);
    }

    /**
     * Designer fonts centre by the layout's ink extents; the game font assumes an 8-unit glyph, so
     * top 0 with height 20 gives 6.
     */
    static int centeredY(net.minecraft.client.gui.Font font, String text, int top, int height) {
        if (font instanceof DesignerFont baked) {
            DesignerTextLayout layout = baked.layout(text, Style.EMPTY);
            return Math.round(top + (height - layout.inkTop - layout.inkBottom) / 2.0F);
        }
        return top + (height - 8) / 2;
    }

    static int centeredY(net.minecraft.client.gui.Font font, FormattedCharSequence text, int top, int height) {
        if (font instanceof DesignerFont baked) {
            DesignerTextLayout layout = baked.layout(text);
            return Math.round(top + (height - layout.inkTop - layout.inkBottom) / 2.0F);
        }
        return top + (height - 8) / 2;
    }

    /**
     * The layout map, the face map and the byte counter are reset together to keep cachedBytes
     * consistent. Closing the atlas is left to betweenFrames().
     */
    static void invalidate() {
        LAYOUTS.clear();
        FACES.clear();
        cachedBytes = 0;
        generation++;
        invalidated = true;
    }

    /**
     * A language change and a mode change in the same call each invalidate, but the atlas is still
     * closed only once before its per-frame step runs.
     */
    static void betweenFrames() {
        String nextLanguage = Minecraft.getInstance().getLanguageManager()
                .getSelected();
        if (!language.equals(nextLanguage)) {
            language = nextLanguage;
            invalidate();
        }
        String nextFontMode = DesignerPreferences.text("font_mode");
        if (!fontMode.equals(nextFontMode)) {
            fontMode = nextFontMode;
            invalidate();
        }
        if (invalidated) {
            ATLAS.close();
            invalidated = false;
        }
        ATLAS.betweenFrames();
    }

    /**
     * Rises by one on every invalidate(), so a caller holding derived data can compare values to
     * see that the caches were dropped.
     */
    static int generation() { return generation; }
    static long atlasBytes() { return ATLAS.bytes(); }

    /**
     * Equal font and source share one cached layout.
     */
    private record Key(DesignerFont font, DesignerTextLayout.Source source) { }
    private record FaceKey(Font base, int style, float size) { }
    /**
     * Carries the results of prepare() to apply(); any of the five may be null.
     */
    private record LoadedFaces(
            Font body, Font code, Font latin,
            Font systemSans, Font systemCode) { }
}
