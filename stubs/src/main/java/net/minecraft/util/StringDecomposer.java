// Stand-in for Minecraft's net.minecraft.util.StringDecomposer: walks text code point by code point, applying the
// legacy section-sign format codes to the style.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {}

    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        return iterateFormatted(text, 0, style, sink);
    }

    public static boolean iterateFormatted(String text, int skip, Style style, FormattedCharSink sink) {
        return iterateFormatted(text, skip, style, style, sink);
    }

    /** Section-sign codes change the current style (RESET returns to resetStyle) and are not passed on. */
    public static boolean iterateFormatted(String text, int skip, Style startStyle, Style resetStyle, FormattedCharSink sink) {
        Style style = startStyle;
        for (int i = skip; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) break;
                ChatFormatting formatting = ChatFormatting.getByCode(text.charAt(i + 1));
                if (formatting != null) style = formatting == ChatFormatting.RESET ? resetStyle : style.applyLegacyFormat(formatting);
                i++;
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                if (!sink.accept(i, style, Character.toCodePoint(c, text.charAt(i + 1)))) return false;
                i++;
            } else if (!sink.accept(i, style, c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean iterateFormatted(FormattedText text, Style style, FormattedCharSink sink) {
        return text.visit((pieceStyle, piece) -> iterateFormatted(piece, 0, pieceStyle, sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, style).isEmpty();
    }
}
