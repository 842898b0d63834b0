/*
 * Splits script source text into a flat list of tokens, each carrying its raw text, its start and
 * end offsets, and the line where it began. Whitespace, a leading byte-order mark and comments are
 * skipped. Quoted strings, regular expression literals, signed numbers, identifiers and single
 * punctuation characters become tokens, with "=>" as the only two-character operator. Ambiguous
 * slashes and minus signs are resolved by looking at the previous token. Malformed strings,
 * escapes and literals, or more than 200,000 tokens, raise IllegalArgumentException.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BeeDesignerScriptTokens {
    /**
     * Matches an optional minus and a decimal or fractional mantissa with an optional exponent, so
     * "-1.5e3", "2." and ".5" all match but a lone "." does not.
     */
    private static final Pattern NUMBER =
            Pattern.compile("-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");

    private BeeDesignerScriptTokens() {
    }

    /**
     * Returns an immutable list in source order; line numbers start at 1 and count only '\n'.
     */
    static List<Token> read(String source) {
        List<Token> tokens = new ArrayList<>();
        Matcher numbers = NUMBER.matcher(source);
        int index = 0;
        int line = 1;
        while (index < source.length()) {
            char ch = source.charAt(index);
            if (Character.isWhitespace(ch) || ch == '\uFEFF') {
                if (ch == '\n') {
                    line++;
                }
                index++;
            } else if (source.startsWith("//", index) || source.startsWith("/*", index)) {
                boolean block = source.charAt(index + 1) == '*';
                // A line comment stops before its newline, so the whitespace branch still counts
                // that line.
                int end = source.indexOf(block ? "*/" : "\n", index + 2);
                if (end < 0 && block) {
                    throw new IllegalArgumentException("Unclosed script comment");
                }
                // A line comment with no trailing newline runs to the end of the source.
                int stop = end < 0 ? source.length() : end + (block ? 2 : 0);
                line += (int) source.substring(index, stop).chars().filter(value -> value == '\n').count();
                index = stop;
            } else {
                // The first character is consumed here; each branch below reads the rest.
                int start = index++;
                // Kept at the opening character, so a backtick string spanning lines still reports
                // its first line.
                int tokenLine = line;
                String value = null;
                if (ch == '\'' || ch == '"' || ch == '`') {
                    boolean escaped = false;
                    boolean closed = false;
                    while (index < source.length()) {
                        char next = source.charAt(index++);
                        if ((next == '\n' || next == '\r') && ch != '`') {
                            throw new IllegalArgumentException("Multiline string requires review at line " + line);
                        }
                        if (next == '\n') {
                            line++;
                        }
                        if (!escaped && next == ch) {
                            closed = true;
                            break;
                        }
                        // A backslash escapes only the next character, so in "\\\\" the second
                        // backslash is literal and a following quote closes the string.
                        escaped = !escaped && next == '\\';
                    }
                    if (!closed) {
                        throw new IllegalArgumentException("Unclosed script string at line " + tokenLine);
                    }
                    String raw = source.substring(start, index);
                    // Backtick strings keep their raw text, delimiters included, while other
                    // quotes are unescaped by decode.
                    value = ch == '`' ? raw : decode(raw);
                } else if (ch == '/' && regexContext(tokens)) {
                    boolean escaped = false;
                    // A '/' inside [...] does not end the literal, so /[/]/ is read as one token.
                    boolean charClass = false;
                    boolean closed = false;
                    while (index < source.length()) {
                        char next = source.charAt(index++);
                        if (!escaped) {
                            if (next == '[') {
                                charClass = true;
                            } else if (next == ']') {
                                charClass = false;
                            } else if (next == '/' && !charClass) {
                                closed = true;
                                break;
                            } else if (next == '\n') {
                                throw new IllegalArgumentException("Unclosed regular expression at line " + tokenLine);
                            }
                        }
                        escaped = !escaped && next == '\\';
                    }
                    if (!closed) {
                        throw new IllegalArgumentException("Unclosed regular expression at line " + tokenLine);
                    }
                    // Trailing letters are flags and belong to the same token, as in /ab/gi.
                    while (index < source.length() && Character.isLetter(source.charAt(index))) {
                        index++;
                    }
                    value = source.substring(start, index);
                } else if ((Character.isDigit(ch) || (ch == '-' && !afterOperand(tokens)) || ch == '.')
                        && numbers.region(start, source.length()).lookingAt()) {
                    // The matcher ran over an absolute region, so its end is already a source
                    // offset.
                    index = numbers.end();
                } else if (Character.isJavaIdentifierStart(ch)) {
                    while (index < source.length() && Character.isJavaIdentifierPart(source.charAt(index))) {
                        index++;
                    }
                } else {
                    // Any other character becomes a one-character token.
                    if (source.startsWith("=>", start)) {
                        index++;
                    }
                }
                tokens.add(new Token(source.substring(start, index), value, start, index, tokenLine));
                if (tokens.size() > 200_000) {
                    throw new IllegalArgumentException("Script token budget exceeded");
                }
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * A slash at the start or after one of these non-string tokens opens a regex; after an
     * identifier or ')' it is division.
     */
    private static boolean regexContext(List<Token> tokens) {
        return tokens.isEmpty()
                || List.of("=", "(", ",", ":", "[", "=>", "return", "?").stream()
                        .anyMatch(tokens.getLast()::is);
    }

    /**
     * "return" is excluded because, although made of identifier characters, it is followed by an
     * expression rather than being an operand.
     */
    private static boolean afterOperand(List<Token> tokens) {
        if (tokens.isEmpty() || tokens.getLast().is("return")) {
            return false;
        }
        Token last = tokens.getLast();
        // The last character decides the previous token's role: identifier characters, closing
        // brackets, any quoted string and any number make it an operand.
        char end = last.text().charAt(last.text().length() - 1);
        return last.string() != null || Character.isJavaIdentifierPart(end) || end == ')' || end == ']'
                || NUMBER.matcher(last.text()).matches();
    }

    private static String decode(String raw) {
        StringBuilder value = new StringBuilder();
        // The loop skips the opening and closing quote characters.
        for (int index = 1; index < raw.length() - 1; index++) {
            char ch = raw.charAt(index);
            if (ch != '\\') {
                value.append(ch);
                continue;
            }
            char escaped = raw.charAt(++index);
            if (escaped == 'u' || escaped == 'x') {
                int width = escaped == 'u' ? 4 : 2;
                if (index + width >= raw.length() - 1) {
                    throw new IllegalArgumentException("Invalid script string escape");
                }
                // A non-hex digit makes parseInt throw NumberFormatException, itself an
                // IllegalArgumentException.
                value.append((char) Integer.parseInt(raw.substring(index + 1, index + width + 1), 16));
                index += width;
            } else {
                value.append(switch (escaped) {
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    case '\'', '"', '\\', '/' -> escaped;
                    default -> throw new IllegalArgumentException("Unsupported script escape: " + escaped);
                });
            }
        }
        return value.toString();
    }

    /**
     * string holds the decoded value for quoted tokens and is null for every other token.
     */
    record Token(String text, String string, int start, int end, int line) {
        /**
         * Only non-string tokens can equal punctuation or keywords, so a string literal "=" never
         * counts as an operator.
         */
        boolean is(String expected) {
            return string == null && text.equals(expected);
        }
    }
}
