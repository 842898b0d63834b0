// Stand-in for Mekanism's mekanism.common.tile.component.config.DataType: what a configured side does, only the members this mod calls.
package mekanism.common.tile.component.config;

import mekanism.api.text.EnumColor;

public enum DataType {
    NONE(EnumColor.GRAY),
    INPUT(EnumColor.DARK_RED),
    INPUT_1(EnumColor.DARK_RED),
    INPUT_2(EnumColor.ORANGE),
    OUTPUT(EnumColor.INDIGO),
    OUTPUT_1(EnumColor.DARK_BLUE),
    OUTPUT_2(EnumColor.DARK_AQUA),
    INPUT_OUTPUT(EnumColor.PURPLE),
    ENERGY(EnumColor.BRIGHT_GREEN),
    EXTRA(EnumColor.YELLOW);

    private final EnumColor color;

    DataType(EnumColor color) {
        this.color = color;
    }

    public EnumColor getColor() {
        return color;
    }

    public boolean canOutput() {
        return this == OUTPUT || this == OUTPUT_1 || this == OUTPUT_2 || this == INPUT_OUTPUT;
    }

    /**
     * Out-of-range indexes give NONE here; Mekanism instead wraps the index modulo the constant
     * count.
     */
    public static DataType byIndexStatic(int index) {
        DataType[] values = values();
        return index >= 0 && index < values.length ? values[index] : NONE;
    }
}
