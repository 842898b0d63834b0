// Stand-in for Mekanism's mekanism.api.text.EnumColor: Mekanism's named colours, only the members this mod calls.
package mekanism.api.text;

import java.util.Locale;

public enum EnumColor {
    BLACK(0x000000),
    DARK_BLUE(0x0000AA),
    DARK_GREEN(0x00AA00),
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    PURPLE(0xAA00AA),
    ORANGE(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    INDIGO(0x5555FF),
    BRIGHT_GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    PINK(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BROWN(0x8B4513),
    BRIGHT_PINK(0xFFC0CB);

    private final int rgb;

    EnumColor(int rgb) {
        this.rgb = rgb;
    }

    /** 0xRRGGBB. */
    public int getRgbCode() {
        return rgb;
    }

    public int getPackedColor() {
        return 0xFF000000 | rgb;
    }

    /**
     * This stub returns the lower-cased enum name; Mekanism uses dye-style prefixes, such as
     * light_gray for GRAY.
     */
    public String getRegistryPrefix() {
        return name().toLowerCase(Locale.ROOT);
    }
}
