// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled code points in display order, fed to a sink.
package net.minecraft.util;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** False when the sink stopped the iteration. */
    boolean accept(FormattedCharSink sink);

    /** Each code point of the text with the style; positions count chars from 0. */
    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        return composite(List.of(parts));
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) if (!part.accept(sink)) return false;
            return true;
        };
    }

    /** The styled pieces of the text, one after another. */
    static FormattedCharSequence fromFormattedText(FormattedText text) {
        return sink -> text.visit((style, piece) -> forward(piece, style).accept(sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, Style.EMPTY).isEmpty();
    }
}
