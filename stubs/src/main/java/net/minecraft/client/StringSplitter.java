// Stand-in for Minecraft's net.minecraft.client.StringSplitter: measures and wraps text with the widths its provider gives per code point, only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(FormattedCharSequence text) {
        float[] width = {0};
        text.accept((position, style, codePoint) -> {
            width[0] += widthProvider.getWidth(codePoint, style);
            return true;
        });
        return width[0];
    }

    /**
     * Wraps text into lines no wider than wrapWidth, breaking at newlines, after the last space that
     * fits, or inside a word longer than a line. Each line is reported by its start and end; with
     * withBreak the end includes the space or newline the break consumed.
     */
    public void splitLines(String text, int wrapWidth, Style style, boolean withBreak, LinePosConsumer output) {
        int start = 0;
        while (start < text.length()) {
            float width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                int codePoint = text.codePointAt(end);
                float advance = widthProvider.getWidth(codePoint, style);
                if (width + advance > wrapWidth && end > start) break;
                if (codePoint == ' ') lastSpace = end;
                width += advance;
                end += Character.charCount(codePoint);
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) end = lastSpace;
            int next = end;
            if (next < text.length() && (text.charAt(next) == '\n' || text.charAt(next) == ' ')) next++;
            output.accept(style, start, withBreak ? next : end);
            start = next;
        }
    }

    public List<FormattedText> splitLines(FormattedText text, int wrapWidth, Style style) {
        String plain = text.getString();
        List<FormattedText> lines = new ArrayList<>();
        if (plain.isEmpty()) {
            lines.add(FormattedText.EMPTY);
            return lines;
        }
        splitLines(plain, wrapWidth, style, false,
                (lineStyle, start, end) -> lines.add(FormattedText.of(plain.substring(start, end), lineStyle)));
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}
