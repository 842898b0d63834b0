// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with cursor, selection, length limit and clipboard keys; typed text and key presses edit it while it has focus.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private static final int KEY_A = 65;
    private static final int KEY_C = 67;
    private static final int KEY_V = 86;
    private static final int KEY_X = 88;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    @Nullable
    private Component hint;
    @Nullable
    private String suggestion;
    @Nullable
    private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Called with the new value after every change. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Turns the visible text (and the index it starts at) into the styled text drawn. */
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the length limit) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with text, as much of it as the length limit leaves room for. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = StringUtil.filterText(text);
        if (inserted.length() > room) {
            int keep = Math.max(0, room);
            if (keep > 0 && Character.isHighSurrogate(inserted.charAt(keep - 1))) keep--;
            inserted = inserted.substring(0, keep);
        }
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Deletes from the cursor by a number of code points (negative: backwards), or the selection. */
    public void deleteChars(int count) {
        deleteCharsToPos(offset(count));
    }

    /** Deletes between the cursor and the position, or the selection when there is one. */
    public void deleteCharsToPos(int position) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.max(0, Math.min(position, cursorPos));
        int end = Math.min(value.length(), Math.max(position, cursorPos));
        if (start == end) return;
        value = new StringBuilder(value).delete(start, end).toString();
        moveCursorTo(start, false);
        onValueChange(value);
    }

    private int offset(int count) {
        int position = cursorPos;
        for (int step = 0; step < Math.abs(count); step++) {
            if (count < 0 && position > 0) position = value.offsetByCodePoints(position, -1);
            else if (count > 0 && position < value.length()) position = value.offsetByCodePoints(position, 1);
        }
        return position;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(offset(delta), select);
    }

    /** Moves the cursor; without select the selection collapses onto it. */
    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    /** The other end of the selection. */
    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Sets the length limit; longer text is cut. */
    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            setCursorPosition(cursorPos);
            setHighlightPos(highlightPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    /** Text shown while the field is empty and unfocused. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Text shown after the value, as a completion suggestion. */
    public void setSuggestion(@Nullable String suggestion) {
        this.suggestion = suggestion;
    }

    public boolean isVisible() {
        return visible;
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && editable;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean command = Screen.hasControlDown() && !Screen.hasShiftDown() && !Screen.hasAltDown();
        if (command && keyCode == KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (command && keyCode == KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (command && keyCode == KEY_V) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (command && keyCode == KEY_X) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        // Unlike Minecraft, where Ctrl with the arrow keys, Backspace or Delete moves or deletes
        // by whole words, these keys here always go one code point.
        switch (keyCode) {
            case KEY_BACKSPACE -> deleteChars(-1);
            case KEY_DELETE -> deleteChars(1);
            case KEY_RIGHT -> moveCursor(1, Screen.hasShiftDown());
            case KEY_LEFT -> moveCursor(-1, Screen.hasShiftDown());
            case KEY_HOME -> moveCursorToStart(Screen.hasShiftDown());
            case KEY_END -> moveCursorToEnd(Screen.hasShiftDown());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !StringUtil.isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Puts the cursor at the clicked character; with Shift held the selection grows to it. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // The field has no horizontal scroll offset here, unlike Minecraft, where the clicked
        // position counts from the first visible character of scrolled text.
        int textX = getX() + (bordered ? 4 : 0);
        int index = font.plainSubstrByWidth(value, (int) Math.max(0, mouseX - textX)).length();
        moveCursorTo(index, Screen.hasShiftDown());
    }

    /** The text (or the hint) and the suggestion. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int textX = getX() + (bordered ? 4 : 0);
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        int color = editable ? textColor : textColorUneditable;
        // Unlike Minecraft, which draws only the part of the value that fits the field and passes
        // that part's start index to the formatter, this stub draws the whole value with start 0,
        // and no border, background, cursor or selection highlight.
        int end = graphics.drawString(font, formatter.apply(value, 0), textX, textY, color, textShadow);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, textX, textY, color, textShadow);
        }
        if (suggestion != null && cursorPos == value.length()) {
            graphics.drawString(font, suggestion, end - 1, textY, 0xFF808080, textShadow);
        }
    }
}
