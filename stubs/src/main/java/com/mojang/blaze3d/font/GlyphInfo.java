// Stand-in for Mojang's com.mojang.blaze3d.font.GlyphInfo: the metrics of one glyph of a font, only the members this mod calls.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    /** Bold glyphs are drawn twice, one unit apart, so they advance one unit further. */
    default float getAdvance(boolean bold) {
        return getAdvance() + (bold ? getBoldOffset() : 0);
    }

    default float getBoldOffset() {
        return 1.0F;
    }
}
