/*
 * Each method takes the text plus a selection given as anchor and cursor in either order, and
 * returns an Edit describing the range to replace, the replacement and the new selection; the
 * caller applies it. String awareness comes from insideString, which rescans from the start of the
 * text tracking quotes and backslash escapes, so brackets and quotes inside string literals are
 * not paired or auto-closed.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Pure text edits used by the code editor's shortcuts. */
final class DesignerCodeActions
{
    private DesignerCodeActions() {}

    /**
     * With no selection, indenting inserts one or two spaces to reach the next even column: a
     * caret at column 3 gets 2 - 3 % 2 = 1 space, at column 4 it gets 2. Otherwise every line the
     * selection touches gains two spaces, or loses one tab, two spaces or one space when
     * outdenting.
     */
    static Edit indent(final String source, final int anchor, final int cursor, final boolean outdent)
    {
        final int start = Math.min(anchor, cursor), end = Math.max(anchor, cursor);
        if (start == end && !outdent)
        {
            final int padding = 2 - (cursor - lineStart(source, cursor)) % 2;
            final String inserted = " ".repeat(padding);
            return new Edit(cursor, cursor, inserted, cursor + padding, cursor + padding);
        }
        final int first = lineStart(source, start);
        // A selection ending just after a newline stops there, so the line below it is left alone.
        final int last = end > start && source.charAt(end - 1) == '\n' ? end : lineEnd(source, end);
        final String block = source.substring(first, last);
        final StringBuilder result = new StringBuilder();
        int firstRemoved = 0, position = 0;
        do
        {
            final int break_ = block.indexOf('\n', position);
            final String line = block.substring(position, break_ < 0 ? block.length() : break_);
            if (outdent)
            {
                final int removed = line.startsWith("\t") ? 1 : line.startsWith("  ") ? 2 : line.startsWith(" ") ? 1 : 0;
                if (position == 0) firstRemoved = removed;
                result.append(line.substring(removed));
            }
            else result.append("  ").append(line);
            if (break_ < 0) break;
            result.append('\n');
            position = break_ + 1;
            // A block ending in a newline stops here instead of indenting an empty extra line:
            // "a\n" becomes "  a\n", not "  a\n  ".
            if (position == block.length()) break;
        }
        while (true);
        if (start == end)
        {
            // A caret-only outdent moves the caret back by what was removed from its line, but not
            // before the line start.
            final int caret = Math.max(first, cursor - firstRemoved);
            return new Edit(first, last, result.toString(), caret, caret);
        }
        // The new selection spans the whole rewritten block, with the cursor kept at whichever end
        // it was on.
        return new Edit(first, last, result.toString(), anchor <= cursor ? first : first + result.length(), anchor <= cursor ? first + result.length() : first);
    }

    /**
     * Copies the current line's leading spaces and tabs up to the caret; after an opening brace or
     * bracket outside a string it adds two more spaces. If the matching closer sits right after
     * the selection it moves to its own line at the base indent: "{|}" becomes "{", an indented
     * empty line holding the caret, then "}".
     */
    static Edit newline(final String source, final int anchor, final int cursor)
    {
        final int start = Math.min(anchor, cursor), end = Math.max(anchor, cursor);
        final int lineStart = lineStart(source, start);
        int indent = lineStart;
        while (indent < start && (source.charAt(indent) == ' ' || source.charAt(indent) == '\t')) indent++;
        final String base = source.substring(lineStart, indent);
        final boolean opensBlock = start > 0 && !insideString(source, start)
                && (source.charAt(start - 1) == '{' || source.charAt(start - 1) == '[');
        final String inserted = "\n" + base + (opensBlock ? "  " : "");
        final int caret = start + inserted.length();
        final String text = opensBlock && end < source.length() && close(source.charAt(start - 1)) == source.charAt(end)
                ? inserted + "\n" + base : inserted;
        return new Edit(start, end, text, caret, caret);
    }

    /**
     * Three cases in order: step over a closing bracket, or a string-closing quote that is not
     * escaped, already under the caret; insert an opener with its closer, wrapping any selection;
     * otherwise insert the character plainly.
     */
    static Edit type(final String source, final int anchor, final int cursor, final char typed)
    {
        final int start = Math.min(anchor, cursor), end = Math.max(anchor, cursor);
        final boolean insideString = insideString(source, start);
        if (start == end && end < source.length() && source.charAt(end) == typed
                && ((typed == '}' || typed == ']') && !insideString
                || typed == '"' && insideString && !escaped(source, start)))
            return new Edit(start, end, "", end + 1, end + 1);
        final char close = close(typed);
        if (close != '\0' && !insideString && !escaped(source, start))
        {
            final String selected = source.substring(start, end);
            // The wrapped text stays selected, shifted one position right by the opener.
            return new Edit(start, end, typed + selected + close, start + 1, start + 1 + selected.length());
        }
        return new Edit(start, end, Character.toString(typed), start + 1, start + 1);
    }

    /**
     * Returns null unless the caret sits between an opener and its matching closer, so callers can
     * tell when no pair was removed. A quote pair counts only if the first quote is not escaped; a
     * bracket pair only outside a string.
     */
    static Edit backspacePair(final String source, final int cursor)
    {
        if (cursor <= 0 || cursor >= source.length() || close(source.charAt(cursor - 1)) != source.charAt(cursor))
            return null;
        if (source.charAt(cursor - 1) == '"'
                ? escaped(source, cursor - 1) : insideString(source, cursor))
            return null;
        return new Edit(cursor - 1, cursor + 1, "", cursor - 1, cursor - 1);
    }

    static Edit duplicate(final String source, final int anchor, final int cursor)
    {
        final int start = Math.min(anchor, cursor), end = Math.max(anchor, cursor);
        // A selection is copied right after itself and the copy becomes the new selection; without
        // one the whole line is duplicated.
        if (start != end)
        {
            final String selected = source.substring(start, end);
            return new Edit(end, end, selected, end, end + selected.length());
        }
        final int line = lineStart(source, cursor), lineEnd = lineEnd(source, cursor);
        final String text = source.substring(line, lineEnd);
        // When a newline follows the line the copy goes on the next line, so the caret shifts by
        // the line length plus one and stays in the same column; on the last line the copy is
        // appended after a new newline.
        final String inserted = lineEnd < source.length() ? text + "\n" : "\n" + text;
        final int insertion = lineEnd < source.length() ? lineEnd + 1 : lineEnd;
        final int duplicateCursor = cursor + text.length() + 1;
        return new Edit(insertion, insertion, inserted, duplicateCursor, duplicateCursor);
    }

    static Edit deleteLines(final String source, final int anchor, final int cursor)
    {
        // Start snaps to the first selected line's start; end extends to the line end unless the
        // selection already ends right after a newline.
        int start = lineStart(source, Math.min(anchor, cursor)), end = Math.max(anchor, cursor);
        final boolean endsWithNewline = end > start && source.charAt(end - 1) == '\n';
        end = endsWithNewline ? end : lineEnd(source, end);
        // The line's newline is removed with it. On the last line the preceding newline goes
        // instead, so no blank line is left. A selection ending in its newline already holds it.
        if (!endsWithNewline && end < source.length() && source.charAt(end) == '\n') end++;
        else if (!endsWithNewline && end == source.length() && start > 0) start--;
        return new Edit(start, end, "", start, start);
    }

    /** Matching bracket positions in both directions, ignoring brackets inside strings. */
    static Map<Integer, Integer> bracketPairs(final String source)
    {
        final Map<Integer, Integer> result = new HashMap<>();
        final ArrayDeque<Integer> stack = new ArrayDeque<>();
        boolean inString = false, escaped = false;
        for (int i = 0; i < source.length(); i++)
        {
            final char c = source.charAt(i);
            if (escaped)
            {
                escaped = false;
                continue;
            }
            if (inString && c == '\\')
            {
                escaped = true;
                continue;
            }
            if (c == '"')
            {
                inString = !inString;
                continue;
            }
            if (inString)
                continue;

            if (c == '{' || c == '[')
            {
                stack.push(i);
                continue;
            }
            if (c != '}' && c != ']')
                continue;

            // A closer with nothing open or the wrong opener on top clears the stack, so nothing
            // opened before it is paired: "{]}" yields no pairs. Openers left unclosed are never
            // paired.
            if (stack.isEmpty() || close(source.charAt(stack.peek())) != c)
            {
                stack.clear();
                continue;
            }
            final int open = stack.pop();
            result.put(open, i);
            result.put(i, open);
        }
        return Map.copyOf(result);
    }

    static int lineStart(final String source, final int index)
    {
        // Position just after the previous newline, so an index right after a newline is the start
        // of its own line.
        return index == 0 ? 0 : source.lastIndexOf('\n', index - 1) + 1;
    }

    static int lineEnd(final String source, final int index)
    {
        // Index of the next newline at or after index, or the text length on the last line.
        final int result = source.indexOf('\n', index);
        return result < 0 ? source.length() : result;
    }

    private static char close(final char open)
    {
        // '\0' means the character has no closing partner.
        return switch (open) { case '{' -> '}'; case '[' -> ']'; case '"' -> '"'; default -> '\0'; };
    }

    private static boolean escaped(final String source, int index)
    {
        // Counts the backslashes right before index; an odd count means the character is escaped,
        // so two backslashes before a quote escape each other and leave the quote unescaped.
        int slashes = 0;
        while (index > 0 && source.charAt(--index) == '\\') slashes++;
        return (slashes & 1) == 1;
    }

    /**
     * True when an odd number of unescaped quotes lie before limit; each call rescans from the
     * start.
     */
    private static boolean insideString(final String source, final int limit)
    {
        boolean inString = false, escaped = false;
        for (int i = 0; i < limit; i++)
        {
            final char c = source.charAt(i);
            if (escaped)
                escaped = false;
            else if (inString && c == '\\')
                escaped = true;
            else if (c == '"')
                inString = !inString;
        }
        return inString;
    }

    /**
     * Replace start to end with text, then set anchor and cursor as positions in the resulting
     * text.
     */
    record Edit(int start, int end, String text, int anchor, int cursor) {}
}
