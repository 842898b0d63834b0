// Part of the stand-in for Minecraft's NBT package: writes tags as SNBT text (what TagParser reads back).
package net.minecraft.nbt;

import java.util.Map;
import java.util.regex.Pattern;

final class SnbtWriter {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {}

    static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        append(out, tag);
        return out.toString();
    }

    private static void append(StringBuilder out, Tag tag) {
        switch (tag) {
            case ByteTag b -> out.append(b.getAsByte()).append('b');
            case ShortTag s -> out.append(s.getAsShort()).append('s');
            case IntTag i -> out.append(i.getAsInt());
            case LongTag l -> out.append(l.getAsLong()).append('L');
            case FloatTag f -> out.append(f.getAsFloat()).append('f');
            case DoubleTag d -> out.append(d.getAsDouble()).append('d');
            case StringTag s -> out.append(quote(s.getAsString()));
            case ByteArrayTag array -> {
                out.append("[B;");
                byte[] data = array.getAsByteArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('B');
                out.append(']');
            }
            case IntArrayTag array -> {
                out.append("[I;");
                int[] data = array.getAsIntArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]);
                out.append(']');
            }
            case LongArrayTag array -> {
                out.append("[L;");
                long[] data = array.getAsLongArray();
                for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('L');
                out.append(']');
            }
            case ListTag list -> {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    append(out, list.get(i));
                }
                out.append(']');
            }
            case CompoundTag compound -> {
                out.append('{');
                boolean first = true;
                // Keys are written in the order entries() gives them, while the game's SNBT writer
                // sorts compound keys alphabetically first.
                for (Map.Entry<String, Tag> entry : compound.entries().entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    String key = entry.getKey();
                    out.append(SIMPLE_KEY.matcher(key).matches() ? key : quote(key)).append(':');
                    append(out, entry.getValue());
                }
                out.append('}');
            }
            default -> out.append(tag);
        }
    }

    /** Quotes with " (or ' when the text holds " but no '), escaping backslashes and the quote. */
    static String quote(String text) {
        // The game chooses differently: it uses ' whenever the first quote mark in the text is ",
        // then escapes every later ', so text holding both kinds is quoted otherwise.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder(text.length() + 2).append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }
}
