// Stand-in for Minecraft's net.minecraft.client.gui.font.FontSet: the glyphs of one font. The headless client's fonts have fixed-width glyphs that draw nothing.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public class FontSet {
    private final GlyphInfo glyphInfo;
    private final BakedGlyph glyph = new BakedGlyph();

    /** A font whose every glyph advances by the same width. */
    public FontSet(float advance) {
        this.glyphInfo = () -> advance;
    }

    public GlyphInfo getGlyphInfo(int codePoint, boolean filterFishyGlyphs) {
        return glyphInfo;
    }

    public BakedGlyph getGlyph(int codePoint) {
        return glyph;
    }
}
