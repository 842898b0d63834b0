// Stand-in for Mojang Brigadier's StringReader: a cursor over command text with typed reads.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Function;

/**
 * Unlike Brigadier's StringReader, this stub does not implement ImmutableStringReader and has no
 * readBoolean, readDouble, readFloat or expect methods.
 */
public class StringReader {
    private static final BuiltInExceptions BUILT_IN = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    private static final char ESCAPE = '\\';
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public char peek(int offset) { return string.charAt(cursor + offset); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }

    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    private <T> T readNumber(Function<String, T> parser, SimpleCommandExceptionType expected,
                             DynamicCommandExceptionType invalid) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw expected.createWithContext(this);
        try {
            return parser.apply(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw invalid.createWithContext(this, number);
        }
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, BUILT_IN.readerExpectedInt(), BUILT_IN.readerInvalidInt());
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber(Long::parseLong, BUILT_IN.readerExpectedLong(), BUILT_IN.readerInvalidLong());
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (!isQuotedStringStart(next)) {
            throw BUILT_IN.readerExpectedStartOfQuote().createWithContext(this);
        }
        skip();
        return readStringUntil(next);
    }

    /** Reads up to the unescaped terminator, which is consumed; backslash escapes it and itself. */
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != ESCAPE) {
                    cursor--;
                    throw BUILT_IN.readerInvalidEscape().createWithContext(this, String.valueOf(c));
                }
                result.append(c);
                escaped = false;
            } else if (c == ESCAPE) {
                escaped = true;
            } else if (c == terminator) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw BUILT_IN.readerExpectedEndOfQuote().createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }
}
