// Stand-in for Minecraft's net.minecraft.client.gui.Font: text measuring with fixed-width glyphs (6 px per character), only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every glyph in the stand-in. */
    static final int GLYPH_WIDTH = 6;
    private final Function<ResourceLocation, FontSet> fonts;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> GLYPH_WIDTH);

    /** The client's own font: every font id gives fixed-width glyphs. */
    public Font() {
        this(location -> new FontSet(GLYPH_WIDTH), false);
    }

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
    }

    /** The glyphs of a font id. */
    private FontSet getFontSet(ResourceLocation location) {
        return fonts.apply(location);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth) / GLYPH_WIDTH;
        if (text.codePointCount(0, text.length()) <= fits) return text;
        return text.substring(0, text.offsetByCodePoints(0, fits));
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String plain = text.getString();
        String cut = plainSubstrByWidth(plain, maxWidth);
        return cut.equals(plain) ? text : Component.literal(cut);
    }

    /**
     * Wraps text into lines no wider than maxWidth: at line breaks, after the last space that fits,
     * or inside a word longer than a whole line.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            int[] points = paragraph.codePoints().toArray();
            int start = 0;
            if (points.length == 0) {
                lines.add(FormattedCharSequence.EMPTY);
                continue;
            }
            while (start < points.length) {
                int end = Math.min(points.length, start + perLine);
                if (end < points.length) {
                    int space = -1;
                    for (int i = end; i > start; i--) {
                        if (points[i] == ' ') {
                            space = i;
                            break;
                        }
                    }
                    if (space > start) end = space;
                }
                lines.add(FormattedCharSequence.forward(new String(points, start, end - start), Style.EMPTY));
                start = end;
                while (start < points.length && points[start] == ' ') start++;
            }
        }
        return lines;
    }

    /** The characters of a sequence, without styles. */
    static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    /** How text is drawn against what is behind it. */
    public enum DisplayMode {
        NORMAL
    }
}
