// Stand-in for Minecraft's net.minecraft.network.chat.Style: text colour and format flags, kept as plain data
// (unset values inherit).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    /**
     * This stub's Style holds no click or hover event, unlike Minecraft's Style, so those are
     * never stored, compared or inherited through applyTo.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    private final @Nullable TextColor color;
    private final @Nullable Boolean bold;
    private final @Nullable Boolean italic;
    private final @Nullable Boolean underlined;
    private final @Nullable Boolean strikethrough;
    private final @Nullable Boolean obfuscated;
    private final @Nullable String insertion;
    private final @Nullable ResourceLocation font;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable String insertion, @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
        this.font = font;
    }

    public @Nullable TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    /**
     * Compares by value here, so a rebuilt style with every field null counts as empty, while
     * Minecraft's Style.isEmpty tests identity with EMPTY.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public @Nullable String getInsertion() {
        return insertion;
    }

    public ResourceLocation getFont() {
        return font != null ? font : DEFAULT_FONT;
    }

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    public Style withItalic(@Nullable Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, insertion, font);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, insertion, font);
    }

    public Style withStrikethrough(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, insertion, font);
    }

    public Style withObfuscated(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, insertion, font);
    }

    public Style withInsertion(@Nullable String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, font);
    }

    public Style withFont(@Nullable ResourceLocation value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion, value);
    }

    /** The style with the formatting applied: a colour replaces the colour, a format sets its flag, RESET clears all. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    /** A legacy § code: a colour also clears the format flags, as old chat text does. */
    public Style applyLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new Style(TextColor.fromLegacyFormat(formatting), false, false, false, false, false, insertion, font)
                : applyFormat(formatting);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting formatting : formats) style = style.applyFormat(formatting);
        return style;
    }

    /** This style with the unset values taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style other && Objects.equals(color, other.color) && Objects.equals(bold, other.bold)
                && Objects.equals(italic, other.italic) && Objects.equals(underlined, other.underlined)
                && Objects.equals(strikethrough, other.strikethrough) && Objects.equals(obfuscated, other.obfuscated)
                && Objects.equals(insertion, other.insertion) && Objects.equals(font, other.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
