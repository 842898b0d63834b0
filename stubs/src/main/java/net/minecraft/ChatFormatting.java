// Stand-in for Minecraft's net.minecraft.ChatFormatting: the legacy chat colours and styles (code char, name, RGB).
package net.minecraft;

import java.util.Locale;
import org.jetbrains.annotations.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    public static @Nullable ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : values()) if (formatting.code == lower) return formatting;
        return null;
    }

    /**
     * Only the exact lower-cased name matches in this stub, so darkblue gives null for DARK_BLUE.
     * Minecraft removes every character other than a to z from both names before matching, so
     * there it finds DARK_BLUE.
     */
    public static @Nullable ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        for (ChatFormatting formatting : values()) if (formatting.getName().equals(name.toLowerCase(Locale.ROOT))) return formatting;
        return null;
    }

    public char getChar() {
        return code;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isFormat() {
        return color == null && this != RESET;
    }

    public boolean isColor() {
        return color != null;
    }

    public @Nullable Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
