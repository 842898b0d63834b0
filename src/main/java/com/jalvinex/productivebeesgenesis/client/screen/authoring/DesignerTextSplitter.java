/*
 * A Minecraft StringSplitter whose width, truncation, hit-testing and wrapping all go through
 * DesignerFont layouts instead of per-character widths. Wrapping runs through lines(), which lays
 * out one newline-delimited paragraph at a time and breaks at the last space that fits, or at a
 * grapheme boundary when no space fits. The public splitLines overloads turn the resulting Line
 * records into offsets or FormattedText slices.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

final class DesignerTextSplitter extends StringSplitter {
    private final DesignerFont font;
    DesignerTextSplitter(DesignerFont font) {
        // The base class's per-character width provider lays out a single code point on its own.
        super((codepoint, style) -> font.layout(new String(Character.toChars(codepoint)), style).width);
        this.font = font;
    }
    public float stringWidth(String text) { return text == null ? 0 : font.layout(text, Style.EMPTY).width; }
    public float stringWidth(FormattedText text) { return font.layout(text, Style.EMPTY).width; }
    @Override public float stringWidth(FormattedCharSequence text) { return font.layout(text).width; }
    public int plainIndexAtWidth(String tx, int width, Style style) {
        return font.plainLayout(tx, style).head(Math.max(0, width));
    }
    public String plainHeadByWidth(String tx, int width, Style style) {
        return tx.substring(0, plainIndexAtWidth(tx, width, style));
    }
    public String plainTailByWidth(String tx, int width, Style style) {
        int start = font.plainLayout(tx, style).tail(Math.max(0, width));
        return tx.substring(start);
    }
    /**
     * limit counts chars of the laid-out text, which holds only what iterateFormatted emits.
     * Walking the emitted code points maps that count back to a position in tx just after the last
     * code point that fits, so formatting codes before it are included.
     */
    public int formattedIndexByWidth(String tx, int width, Style style) {
        int limit = font.layout(tx, style).head(Math.max(0, width));
        int[] consumed = {0};
        int[] cursor = {0};
        StringDecomposer.iterateFormatted(tx, style, (index, part, codepoint) -> {
            consumed[0] += Character.charCount(codepoint);
            if (consumed[0] > limit) return false;
            cursor[0] = index + Character.charCount(codepoint);
            return true;
        });
        return cursor[0];
    }
    public String formattedHeadByWidth(String tx, int width, Style style) {
        return tx.substring(0, formattedIndexByWidth(tx, width, style));
    }
    public FormattedText headByWidth(FormattedText text, int width, Style style) {
        DesignerTextLayout layout = font.layout(text, style);
        return DesignerTextLayout.slice(layout.source, 0, layout.head(width));
    }
    public Style componentStyleAtWidth(FormattedText text, int mouseX) {
        DesignerTextLayout layout = font.layout(text, Style.EMPTY);
        // Positions outside [0, width) give null.
        if (mouseX < 0 || mouseX >= layout.width) return null;
        return DesignerTextLayout.styleAt(layout.source, layout.hit(mouseX));
    }
    public Style componentStyleAtWidth(FormattedCharSequence text, int mouseX) {
        DesignerTextLayout layout = font.layout(text);
        if (mouseX < 0 || mouseX >= layout.width) return null;
        return DesignerTextLayout.styleAt(layout.source, layout.hit(mouseX));
    }
    @Override public void splitLines(String string, int wrapWidth, Style style, boolean ignoreTrailingSpaces, LinePosConsumer output) {
        for (Line line : lines(DesignerTextLayout.plain(string, style), wrapWidth)) {
            // Drops the trailing empty line that lines() adds after a final newline. An empty
            // string still reports one empty line.
            if (line.start() >= string.length() && !string.isEmpty()) continue;
            // With the flag set the reported end is line.next(), which covers the consumed space
            // or newline; otherwise it is line.end().
            output.accept(style, line.start(), ignoreTrailingSpaces ? line.next() : line.end());
        }
    }
    public List<FormattedText> splitLines(String string, int wrapWidth, Style style) {
        return splitLines(FormattedText.of(string, style), wrapWidth, style);
    }
    public int findLineBreak(String text, int width, Style style) {
        // lines() always returns at least one line, even for empty text.
        Line line = lines(DesignerTextLayout.plain(text, style), width).getFirst();
        return line.end();
    }
    @Override public List<FormattedText> splitLines(FormattedText text, int wrapWidth, Style style) {
        DesignerTextLayout.Source source = DesignerTextLayout.source(text, style);
        List<FormattedText> result = new ArrayList<>();
        for (Line line : lines(source, wrapWidth)) result.add(DesignerTextLayout.slice(source, line.start(), line.end()));
        return result;
    }
    public void splitLines(FormattedText text, int wrapWidth, Style style, BiConsumer<FormattedText, Boolean> output) {
        DesignerTextLayout.Source source = DesignerTextLayout.source(text, style);
        // The flag is false for the first line. After that it is true only when the previous line
        // consumed no space or newline.
        boolean first = false;
        for (Line line : lines(source, wrapWidth)) {
            output.accept(DesignerTextLayout.slice(source, line.start(), line.end()), first);
            first = line.next() == line.end();
        }
    }
    /**
     * Each Line is [start, end) without its separator, and next is where the following line
     * begins. With "ab cd" and a width that fits "ab c", hard is 4, soft backs up to the space at
     * 2, and the line is (0,2,3).
     */
    private List<Line> lines(DesignerTextLayout.Source source, int wrapWidth) {
        List<Line> lines = new ArrayList<>();
        String text = source.text();
        int start = 0;
        int lineStart = -1;
        int lineEnd = 0;
        DesignerTextLayout layout = null;
        while (start < text.length()) {
            // The current paragraph is laid out again only once start has passed its newline.
            if (layout == null || start > lineEnd) {
                int newline = text.indexOf('\n', start);
                lineEnd = newline < 0 ? text.length() : newline;
                lineStart = start;
                layout = DesignerFonts.layout(font,
                        DesignerTextLayout.sliceSource(source, lineStart, lineEnd));
            }
            // start sits on a newline, so this is an empty paragraph: an empty line that steps
            // over the newline.
            if (start == lineEnd) {
                lines.add(new Line(start, start, start + 1));
                start++;
                continue;
            }
            int hard = lineStart + layout.headFrom(start - lineStart, Math.max(1, wrapWidth));
            // When not even one grapheme fits, one is taken anyway so the loop always advances.
            if (hard == start) hard = lineStart + layout.boundary(start - lineStart, 1);
            int soft = Math.min(lineEnd, hard);
            if (soft < lineEnd) {
                int candidate = soft;
                while (candidate > start && text.charAt(candidate) != ' ') candidate--;
                if (candidate > start) soft = candidate;
            }
            int next = soft;
            // One space or newline at the break is consumed and excluded from the line.
            if (next < text.length() && (text.charAt(next) == '\n' || text.charAt(next) == ' ')) next++;
            // A break at a paragraph's final space also steps over the newline that follows it.
            if (soft < lineEnd && next == lineEnd && next < text.length()) next++;
            lines.add(new Line(start, soft, next));
            start = next;
        }
        // Empty text, or text ending in a newline, gets a final empty line at the end.
        if (text.isEmpty() || text.endsWith("\n")) lines.add(new Line(text.length(), text.length(), text.length()));
        return lines;
    }
    private record Line(int start, int end, int next) {}
}
