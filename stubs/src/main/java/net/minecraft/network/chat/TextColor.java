// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour, named when it is a legacy one.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;
    private final @Nullable String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    /** "#RRGGBB" or a legacy colour name; null when neither. */
    public static @Nullable TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // A value above 0xFFFFFF, such as "#1000000", is masked to 0 by the constructor in
                // this stub, while Minecraft rejects it as out of range.
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting formatting = ChatFormatting.getByName(text);
        return formatting == null ? null : fromLegacyFormat(formatting);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
