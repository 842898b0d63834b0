// Stand-in for Minecraft's net.minecraft.util.StringUtil: chat-text checks and filtering.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    /** Chat text may not hold the section sign, control characters or DEL. */
    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static String filterText(String text) {
        return filterText(text, false);
    }

    public static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) out.append(c);
            else if (allowLineBreaks && c == '\n') out.append(c);
        }
        return out.toString();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
