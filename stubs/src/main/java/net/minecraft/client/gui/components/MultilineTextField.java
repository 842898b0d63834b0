// Stand-in for Minecraft's net.minecraft.client.gui.components.MultilineTextField: the text, cursor and selection of a multi-line editor, with the text wrapped into display lines by the font.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;

/**
 * Keeps the text, the two selection ends and the display lines, which every edit re-wraps to the
 * width before calling the value and cursor listeners. Unlike Minecraft's class, this stub has no
 * word-wise editing: Control with Left, Right, Backspace or Delete still acts on a single
 * character, so Control only matters for the select-all, copy, paste and cut shortcuts and for
 * Home and End.
 */
public class MultilineTextField {
    private static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;
    private static final int KEY_A = 65;
    private static final int KEY_C = 67;
    private static final int KEY_V = 86;
    private static final int KEY_X = 88;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_PAGE_UP = 266;
    private static final int KEY_PAGE_DOWN = 267;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_KP_ENTER = 335;

    private final Font font;
    private final int width;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private Consumer<String> valueListener = text -> {};
    private Runnable cursorListener = () -> {};

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        reflowDisplayLines();
    }

    public int characterLimit() {
        return characterLimit;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setCursorListener(Runnable listener) {
        cursorListener = listener;
    }

    /** Replaces the text (cut to the limit) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    public String value() {
        return value;
    }

    /** Replaces the selection with text, as much as the limit leaves room for. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) return;
        StringView selected = getSelected();
        int room = characterLimit - value.length() + (selected.endIndex() - selected.beginIndex());
        String inserted = StringUtil.filterText(text, true);
        if (inserted.length() > room) inserted = inserted.substring(0, Math.max(0, room));
        value = new StringBuilder(value).replace(selected.beginIndex(), selected.endIndex(), inserted).toString();
        cursor = selected.beginIndex() + inserted.length();
        selectCursor = cursor;
        onValueChange();
    }

    /** Deletes the selection, or amount characters from the cursor (negative: backwards). */
    public void deleteText(int amount) {
        if (!hasSelection()) selectCursor = Math.max(0, Math.min(value.length(), cursor + amount));
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    /** While selecting, cursor moves leave the other end of the selection where it is. */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public String getSelectedText() {
        StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    /** The display line holding the cursor. */
    public int getLineAtCursor() {
        for (int line = 0; line < displayLines.size(); line++) {
            StringView view = displayLines.get(line);
            if (cursor >= view.beginIndex() && cursor <= view.endIndex()) return line;
        }
        return -1;
    }

    public void seekCursor(Whence whence, int position) {
        int target = switch (whence) {
            case ABSOLUTE -> position;
            case RELATIVE -> cursor + position;
            case END -> value.length() + position;
        };
        cursor = Math.max(0, Math.min(value.length(), target));
        if (!selecting) selectCursor = cursor;
        cursorListener.run();
    }

    /** Moves to the same x on a display line delta lines away. */
    private void seekCursorLine(int delta) {
        int line = getLineAtCursor();
        int targetLine = Math.max(0, Math.min(displayLines.size() - 1, line + delta));
        if (line < 0 || targetLine == line) return;
        StringView current = displayLines.get(line);
        StringView target = displayLines.get(targetLine);
        int x = (int) font.getSplitter().stringWidth(FormattedCharSequence.forward(
                value.substring(current.beginIndex(), cursor), Style.EMPTY));
        String text = value.substring(target.beginIndex(), target.endIndex());
        seekCursor(Whence.ABSOLUTE, target.beginIndex() + font.plainSubstrByWidth(text, x).length());
    }

    /** Editing and cursor keys; Shift extends the selection. */
    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        boolean command = Screen.hasControlDown() && !Screen.hasShiftDown() && !Screen.hasAltDown();
        if (command && keyCode == KEY_A) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        if (command && keyCode == KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            return true;
        }
        if (command && keyCode == KEY_V) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (command && keyCode == KEY_X) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            insertText("");
            return true;
        }
        StringView line = getLineAtCursor() < 0 ? new StringView(0, 0) : displayLines.get(getLineAtCursor());
        switch (keyCode) {
            case KEY_ENTER, KEY_KP_ENTER -> insertText("\n");
            case KEY_BACKSPACE -> deleteText(-1);
            case KEY_DELETE -> deleteText(1);
            case KEY_RIGHT -> seekCursor(Whence.RELATIVE, 1);
            case KEY_LEFT -> seekCursor(Whence.RELATIVE, -1);
            case KEY_DOWN -> seekCursorLine(1);
            case KEY_UP -> seekCursorLine(-1);
            case KEY_PAGE_UP -> seekCursor(Whence.ABSOLUTE, 0);
            case KEY_PAGE_DOWN -> seekCursor(Whence.END, 0);
            case KEY_HOME -> seekCursor(Whence.ABSOLUTE, Screen.hasControlDown() ? 0 : line.beginIndex());
            case KEY_END -> {
                if (Screen.hasControlDown()) seekCursor(Whence.END, 0);
                else seekCursor(Whence.ABSOLUTE, line.endIndex());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    /** Wraps the text to the width; a trailing newline opens one more, empty line. */
    private void reflowDisplayLines() {
        displayLines.clear();
        if (value.isEmpty()) {
            displayLines.add(new StringView(0, 0));
            return;
        }
        font.getSplitter().splitLines(value, width, Style.EMPTY, false,
                (style, begin, end) -> displayLines.add(new StringView(begin, end)));
        if (value.charAt(value.length() - 1) == '\n') displayLines.add(new StringView(value.length(), value.length()));
    }

    public record StringView(int beginIndex, int endIndex) {}
}
