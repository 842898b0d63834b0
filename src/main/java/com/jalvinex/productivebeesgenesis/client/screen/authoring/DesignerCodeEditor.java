/*
 * A scrolling multi-line editor widget for JSON-style text, with a line-number gutter, syntax
 * colouring, search highlights, bracket matching, undo history and typing assistance. The nested
 * Model holds the text, caret and selection. Each value change runs reflow, which rebuilds the
 * wrapped rows, tokens, styled runs, line starts, bracket pairs and search index, then records an
 * undo snapshot and notifies the outside listener. Rendering and hit-testing read those caches row
 * by row at 9 pixels per row. Structured edits go through apply, which checks the character limit,
 * replaces a range and then sets the final selection.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractScrollWidget;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.StringUtil;
import org.lwjgl.glfw.GLFW;

final class DesignerCodeEditor extends AbstractScrollWidget {

    /**
     * Matches quoted strings (escaped quotes stay inside, so "a\"b" is one token), the words
     * true/false/null, numbers with an optional leading minus, fraction and exponent, and single
     * structural characters; reflow later classifies each match.
     */
    private static final Pattern TOKENS = Pattern.compile(
            "\"(?:\\\\.|[^\"\\\\])*\"|\\b(?:true|false|null)\\b|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|[{}\\[\\]:,]");
    /**
     * Pixel width reserved left of the text for line numbers; the constructor shifts the widget
     * right by this and also takes 8 more pixels off the width for the scrollbar.
     */
    private static final int GUTTER = 34;

    private final Font font;
    private final boolean readOnly;
    private final Model model;
    /**
     * Wrapped visual rows in text order; styledLines is parallel to this list, index for index.
     */
    private final List<Line> lines = new ArrayList<>();
    private final List<Token> tokens = new ArrayList<>();
    private final List<DesignerTextLayout.Source> styledLines = new ArrayList<>();
    /**
     * Whole-text undo snapshots, capped at 64; historyCursor indexes the snapshot matching the
     * current text, or is -1 before the first change.
     */
    private final List<String> history = new ArrayList<>();
    private int historyCursor = -1;
    /**
     * Set while undo/redo writes a snapshot back, so the value listener does not record it as a
     * new entry.
     */
    private boolean restoring;
    private Consumer<String> changed = ignored -> {};
    /**
     * A 1-based logical line number compared with Line.number when painting; -1 means no error.
     */
    private int errorLine = -1;
    private final DesignerScroll scroll = new DesignerScroll();
    private boolean draggingScrollbar;
    private double scrollbarGrab;
    private long lastFrame;
    private boolean assistance = true;
    private final DesignerCodeSearch search = new DesignerCodeSearch();
    private Map<Integer, Integer> bracketPairs = Map.of();
    /**
     * Offset at which each logical line begins; entry 0 is always 0, and the list is sorted
     * because offsets are added in ascending order.
     */
    private final List<Integer> lineStarts = new ArrayList<>();

    /**
     * The font argument is not used; text is always laid out with the code font so widths match
     * reflow and rendering.
     */
    DesignerCodeEditor(Font ignoredFont, int x, int y, int width, int height, Component message,
            boolean readOnly) {
        super(x + GUTTER, y, width - GUTTER - 8, height, message);
        this.font = DesignerFonts.code();
        this.readOnly = readOnly;
        // The model wraps at the same inner width that reflow passes to the splitter, so its caret
        // line agrees with the rows drawn here.
        model = new Model(font, this.width - totalInnerPadding());
        model.setCursorListener(this::scrollToCursor);
        model.setValueListener(text -> {
            reflow(text);
            // A snapshot is added only when the text differs from the current one, so a caret-only
            // change leaves history untouched.
            if (!restoring && (historyCursor < 0 || !history.get(historyCursor).equals(text))) {
                // Any redo entries beyond the cursor are dropped before the new snapshot is
                // appended.
                while (history.size() > historyCursor + 1) {
                    history.removeLast();
                }
                history.add(text);
                if (history.size() > 64) {
                    history.removeFirst();
                }
                historyCursor = history.size() - 1;
            }
            changed.accept(text);
        });
    }

    void setCharacterLimit(int limit) {
        model.setCharacterLimit(limit);
    }

    void setValue(String text) {
        model.setValue(text);
    }

    String getValue() {
        return model.value();
    }

    void setValueListener(Consumer<String> listener) {
        changed = listener;
    }

    void errorAt(int line) {
        errorLine = line;
    }

    void assistance(boolean enabled) {
        assistance = enabled;
    }

    void search(String query, boolean regex) {
        search.query(query, regex, getValue());
    }

    int matchCount() {
        return search.matches().size();
    }

    int matchNumber() {
        // Returns the 1-based number of the match that starts exactly at the selection start, or 0
        // when the selection is not on a match.
        int index = search.lowerBound(model.start());
        return index < search.matches().size() && search.matches().get(index).start() == model.start()
                ? index + 1 : 0;
    }

    boolean findNext(boolean reverse) {
        int index = search.next(model.start(), model.end(), reverse);
        if (index < 0) {
            return false;
        }
        DesignerCodeSearch.Match match = search.matches().get(index);
        model.position(match.start(), match.end());
        return true;
    }

    boolean replaceCurrent(String replacement) {
        if (readOnly || search.matches().isEmpty()) {
            return false;
        }
        // When the selection does not exactly cover a match, the next match is selected first and
        // that one is replaced.
        int index = search.lowerBound(model.start());
        if (index >= search.matches().size()
                || search.matches().get(index).start() != model.start()
                || search.matches().get(index).end() != model.end()) {
            findNext(false);
        }
        int start = model.start();
        // After the replacement the caret sits collapsed just after the inserted text.
        apply(new DesignerCodeActions.Edit(start, model.end(), replacement,
                start + replacement.length(), start + replacement.length()));
        // The value listener has already refreshed the search index, so this moves on to the
        // following match.
        findNext(false);
        return true;
    }

    int replaceAll(String replacement) {
        if (readOnly || search.matches().isEmpty()) {
            return 0;
        }
        // Counted before applying, because reflow rebuilds the match list from the new text.
        int count = search.matches().size();
        String replaced = search.replaceAll(getValue(), replacement, model.characterLimit());
        // The whole document is replaced in one edit, so the change is one undo step, and the
        // caret offset is kept.
        apply(new DesignerCodeActions.Edit(0, getValue().length(), replaced, model.cursor(), model.cursor()));
        return count;
    }

    String selectedText() {
        return model.getSelectedText();
    }

    int logicalLine() {
        // Gives a 1-based line: with starts [0,5,9], cursor 5 is found at index 1 and gives 2, and
        // cursor 7 gives insertion point 2, so -(-3)-1 = 2.
        int index = Collections.binarySearch(lineStarts, model.cursor());
        return index >= 0 ? index + 1 : -index - 1;
    }

    int column() {
        // With starts [0,5,9] and cursor 7 this is 7 - 5 + 1 = 3.
        return model.cursor() - lineStarts.get(Math.max(0, logicalLine() - 1)) + 1;
    }

    int selectedCharacters() {
        return model.end() - model.start();
    }

    /**
     * Takes a 1-based logical line and puts a collapsed caret at its start; out-of-range lines
     * return false with no change.
     */
    boolean goToLine(int line) {
        if (line < 1 || line > lineStarts.size()) {
            return false;
        }
        int offset = lineStarts.get(line - 1);
        model.position(offset, offset);
        return true;
    }

    void indent(boolean outdent) {
        apply(DesignerCodeActions.indent(getValue(), anchor(), model.cursor(), outdent));
    }

    void duplicate() {
        apply(DesignerCodeActions.duplicate(getValue(), anchor(), model.cursor()));
    }

    void deleteLines() {
        apply(DesignerCodeActions.deleteLines(getValue(), anchor(), model.cursor()));
    }

    /**
     * The end of the selection opposite the caret; with no selection both ends equal the caret.
     */
    private int anchor() {
        return model.cursor() == model.start() ? model.end() : model.start();
    }

    /**
     * Replaces edit.start..edit.end with edit.text, then selects from edit.anchor to edit.cursor;
     * read-only editors ignore the edit.
     */
    private void apply(DesignerCodeActions.Edit edit) {
        if (readOnly) {
            return;
        }
        // Computed as long so large lengths cannot overflow; the text is untouched when the result
        // would exceed the limit.
        long after = (long) getValue().length() - (edit.end() - edit.start()) + edit.text().length();
        if (after > model.characterLimit()) {
            throw new IllegalArgumentException("designer.code_replace_limit");
        }
        // Selecting the range first makes insertText replace it.
        model.position(edit.start(), edit.end());
        model.insertText(edit.text());
        model.position(edit.anchor(), edit.cursor());
    }

    /**
     * A snapshot of caret, selection anchor, scroll position and focus; first is the text offset
     * of the top visible row rather than a row index.
     */
    record State(int cursor, int anchor, int first, boolean focused, List<String> history, int historyCursor) {
        State(int cursor, int anchor, int first, boolean focused) {
            this(cursor, anchor, first, focused, List.of(), -1);
        }
    }

    State state() {
        // The top row is the scroll amount over the 9-pixel row height, clamped to the last row;
        // with no rows first falls back to 0.
        int best = Math.min(lines.size() - 1, (int) scrollAmount() / 9);
        int first = best >= 0 ? lines.get(best).start : 0;
        int anchor = model.cursor() == model.start() ? model.end() : model.start();
        return new State(model.cursor(), anchor, first, isFocused(), List.copyOf(history), historyCursor);
    }

    void restore(State state) {
        // States built with the short constructor carry empty history, which leaves the current
        // undo history in place.
        if (!state.history.isEmpty()) {
            history.clear();
            history.addAll(state.history);
            historyCursor = state.historyCursor;
        }
        model.position(state.anchor, state.cursor);
        int row = 0;
        // The top row becomes the last row whose start is at or before the saved offset, so the
        // same text returns to the top when rows are wrapped differently.
        for (int index = 0; index < lines.size() && lines.get(index).start <= state.first; index++) {
            row = index;
        }
        setScrollAmount(row * 9);
        setFocused(state.focused);
    }

    /**
     * Rebuilds every per-text cache; rendering, hit-testing and line/column queries all read these
     * lists.
     */
    private void reflow(String text) {
        lines.clear();
        tokens.clear();
        styledLines.clear();
        lineStarts.clear();
        lineStarts.add(0);
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lineStarts.add(index + 1);
            }
        }
        bracketPairs = DesignerCodeActions.bracketPairs(text);
        search.update(text);
        // One-element arrays so the splitter callback can update these counters.
        int[] number = {1};
        int[] scanned = {0};
        font.getSplitter().splitLines(text, width - totalInnerPadding(), Style.EMPTY, false,
                (ignored, start, end) -> {
                    // Counts newlines between the previous row start and this one to keep the
                    // logical line number for each wrapped row.
                    for (int index = scanned[0]; index < start; index++) {
                        if (text.charAt(index) == '\n') {
                            number[0]++;
                        }
                    }
                    // first marks rows that begin a logical line; the gutter numbers those and
                    // shows a dot on continuation rows.
                    lines.add(new Line(start, end, number[0], start == 0 || text.charAt(start - 1) == '\n'));
                    scanned[0] = start;
                });
        // Adds an empty row at the end offset for empty text or a trailing newline, unless the
        // splitter already produced one there, so the caret has a row to sit on.
        if ((text.isEmpty() || text.endsWith("\n")) && (lines.isEmpty() || lines.getLast().start != text.length())) {
            lines.add(new Line(text.length(), text.length(), (int) text.chars().filter(x -> x == '\n').count() + 1,
                    true));
        }
        Matcher matcher = TOKENS.matcher(text);
        while (matcher.find()) {
            String value = matcher.group();
            int after = matcher.end();
            // Skips whitespace after the token so a string followed by a colon is a key: in "name"
            // : 1, "name" is a key and 1 a number.
            while (after < text.length() && Character.isWhitespace(text.charAt(after))) {
                after++;
            }
            String kind = "punctuation";
            if (value.startsWith("\"")) {
                kind = after < text.length() && text.charAt(after) == ':' ? "key" : "string";
            } else if (value.equals("true") || value.equals("false") || value.equals("null")) {
                kind = "literal";
            } else if (Character.isDigit(value.charAt(0)) || value.charAt(0) == '-') {
                kind = "number";
            }
            tokens.add(new Token(matcher.start(), matcher.end(), kind));
        }
        // Tokens and rows are both in text order, so this index only moves forward and tokens
        // ending before the row are skipped once.
        int index = 0;
        for (Line line : lines) {
            while (index < tokens.size() && tokens.get(index).end <= line.start) {
                index++;
            }
            List<DesignerTextLayout.Run> runs = new ArrayList<>();
            int position = line.start;
            for (int cursor = index; cursor < tokens.size() && tokens.get(cursor).start < line.end; cursor++) {
                Token token = tokens.get(cursor);
                // Tokens are clipped to the row, so a token split by wrapping is coloured on both
                // rows; gaps between tokens get unstyled runs.
                int from = Math.max(position, token.start);
                int to = Math.min(line.end, token.end);
                if (from > position) {
                    // Run offsets are relative to the row start, because the row's source text is
                    // the substring from line.start.
                    runs.add(new DesignerTextLayout.Run(position - line.start, from - line.start, Style.EMPTY));
                }
                if (from < to) {
                    runs.add(new DesignerTextLayout.Run(from - line.start, to - line.start,
                            Style.EMPTY.withColor(color(token.kind))));
                    position = to;
                }
            }
            if (position < line.end) {
                runs.add(new DesignerTextLayout.Run(position - line.start, line.end - line.start, Style.EMPTY));
            }
            styledLines.add(new DesignerTextLayout.Source(text.substring(line.start, line.end), List.copyOf(runs),
                    false));
        }
    }

    protected void renderBackground(GuiGraphics graphics) {
        DesignerTheme.panel(graphics, "input", getX() - GUTTER, getY(), width + GUTTER + 8, height);
        if (errorLine >= 0) {
            DesignerTheme.errorFrame(graphics, getX() - GUTTER, getY(), width + GUTTER + 8, height);
        }
    }

    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        getValue();
        // The bracket under the caret is used when there is one, otherwise the bracket just before
        // it.
        int cursor = bracketPairs.containsKey(model.cursor()) ? model.cursor() : model.cursor() - 1;
        int matching = bracketPairs.getOrDefault(cursor, -1);
        // Draws from one row above the scrolled top to a few rows past the bottom; top is in
        // content coordinates because the pose is translated by the scroll amount.
        int first = Math.max(0, (int) scrollAmount() / 9 - 1);
        int last = Math.min(lines.size(), first + height / 9 + 3);
        for (int row = first; row < last; row++) {
            Line line = lines.get(row);
            DesignerTextLayout.Source source = styledLines.get(row);
            int left = getX() + innerPadding();
            int top = getY() + innerPadding() + row * 9;
            if (isFocused() && row == model.getLineAtCursor()) {
                graphics.fill(left, top, getX() + width - 3, top + 9, 0x0f8080a0);
            }
            int match = Math.max(0, search.lowerBound(line.start) - 1);
            while (match < search.matches().size() && search.matches().get(match).start() < line.end) {
                DesignerCodeSearch.Match value = search.matches().get(match++);
                if (value.end() <= line.start) {
                    continue;
                }
                int from = Math.max(line.start, value.start());
                int to = Math.min(line.end, value.end());
                DesignerFonts.selection(graphics, font, source, from - line.start, to - line.start, left, top,
                        DesignerTheme.light ? 0x30d9ae35 : 0x50d9ae35);
            }
            if (matching >= 0) {
                for (int position : new int[] {cursor, matching}) {
                    if (position >= line.start && position < line.end) {
                        DesignerFonts.selection(graphics, font, source, position - line.start,
                                position + 1 - line.start, left, top,
                                0x30569ab5);
                    }
                }
            }
            // Every wrapped row of the error line is tinted, since all of them share its logical
            // number.
            if (line.number == errorLine) {
                graphics.fill(left, top, getX() + width - 3, top + 9,
                        DesignerTheme.colors().error() & 0x00ffffff | 0x30000000);
            }
            if (model.hasSelection() && model.start() < line.end && model.end() > line.start) {
                int from = Math.max(line.start, model.start());
                int to = Math.min(line.end, model.end());
                DesignerFonts.selection(graphics, font, source, from - line.start, to - line.start, left, top,
                        (DesignerTheme.colors().accent() & 0x00ffffff)
                                | (DesignerTheme.light ? 0x30000000 : 0x50000000));
            }
            graphics.drawString(font, DesignerTextLayout.sequence(source), left, top, DesignerFormScreen.FOREGROUND,
                    false);
            // The caret blinks on for 500 ms and off for 500 ms, and it is clamped into the row so
            // a caret at a wrap point still shows.
            if (isFocused() && row == model.getLineAtCursor() && Util.getMillis() / 500L % 2L == 0L) {
                int position = Math.max(line.start, Math.min(line.end, model.cursor()));
                int x = left + Math.round(DesignerFonts.caret(font, source, position - line.start));
                graphics.fill(x, top - 1, x + 1, top + 9, DesignerFormScreen.ACCENT);
            }
        }
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        long now = System.nanoTime();
        // The scroll extent is the content height, which is the maximum scroll plus the view
        // height.
        scroll.extent(getMaxScrollAmount() + height, height);
        // The animation advances by elapsed seconds except while the scrollbar is dragged;
        // super.setScrollAmount is called so the override does not jump the animation to where it
        // already is.
        if (lastFrame != 0 && !draggingScrollbar) {
            scroll.advance((now - lastFrame) / 1_000_000_000D,
                    DesignerPreferences.animate());
            super.setScrollAmount(scroll.position());
        }
        lastFrame = now;
        renderBackground(graphics);
        // Text is clipped to the inner box; the gutter below has its own clip and subtracts the
        // scroll amount by hand because it is drawn without the translated pose.
        DesignerTheme.scissor(graphics, getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(0.0D, -scrollAmount(), 0.0D);
            renderContents(graphics, mouseX, mouseY, partial);
        } finally {
            graphics.pose().popPose();
            graphics.disableScissor();
        }
        renderDecorations(graphics);
        DesignerTheme.scissor(graphics, getX() - GUTTER, getY() + 1, getX(), getY() + height - 1);
        try {
            int first = Math.max(0, (int) scrollAmount() / 9 - 1);
            int last = Math.min(lines.size(), first + height / 9 + 3);
            for (int row = first; row < last; row++) {
                Line line = lines.get(row);
                // Continuation rows of a wrapped line show a middle dot instead of a number.
                String value = line.first ? Integer.toString(line.number) : "\u00b7";
                graphics.drawString(font, value, getX() - font.width(value) - 6,
                        getY() + 4 + row * 9 - (int) scrollAmount(), DesignerFormScreen.MUTED, false);
            }
        } finally {
            graphics.disableScissor();
        }
        graphics.fill(getX() - 2, getY() + 3, getX() - 1, getY() + height - 3,
                DesignerTheme.light ? 0xffbdcddb : 0xff314559);
    }

    protected void renderDecorations(GuiGraphics graphics) {
        if (scrollbarVisible()) {
            DesignerTheme.scrollbar(graphics, getX() + width, getY(), 8, height,
                    scrollbarY(), scrollbarHeight(), draggingScrollbar);
        }
    }

    private int scrollbarHeight() {
        // The thumb is proportional to visible/content height, at least 18 and at most the full
        // height: height 90 and 356 inner pixels give 8100 / 360 = 22.
        return Math.min(height, Math.max(18, height * height / Math.max(height, getInnerHeight() + 4)));
    }

    private int scrollbarY() {
        // Maps the scroll fraction onto the free track; the divisor is at least 1 so content that
        // does not scroll puts the thumb at the top.
        return getY() + (int) Math.round(scrollAmount() * (height - scrollbarHeight())
                / Math.max(1, getMaxScrollAmount()));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The hit area includes the gutter on the left and the 8-pixel scrollbar on the right.
        return visible && mouseX >= getX() - GUTTER && mouseX < getX() + width + 8
                && mouseY >= getY() && mouseY < getY() + height;
    }

    @Override
    protected void setScrollAmount(double scrollAmount) {
        // Direct scroll changes also move the animation state there, so a later frame does not
        // pull the view back.
        super.setScrollAmount(scrollAmount);
        scroll.extent(getMaxScrollAmount() + height, height);
        scroll.jump(scrollAmount());
    }

    DesignerScroll autoScroll() {
        scroll.extent(getMaxScrollAmount() + height, height);
        return scroll;
    }

    protected int getInnerHeight() {
        // Each wrapped row is 9 pixels high.
        return lines.size() * 9;
    }

    protected double scrollRate() {
        return 27;
    }

    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }

    private void seek(double mouseX, double mouseY) {
        // The row is found from the pointer's y plus scroll and clamped to the existing rows; the
        // column comes from a hit test on that row's styled text.
        int line = (int) ((mouseY - getY() - innerPadding() + scrollAmount()) / 9D);
        line = Math.max(0, Math.min(lines.size() - 1, line));
        Line selected = lines.get(line);
        float target = (float) (mouseX - getX() - innerPadding());
        model.seekCursor(Whence.ABSOLUTE, selected.start + DesignerFonts.hit(font, styledLines.get(line), target));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any click stops a running scroll animation.
        scroll.stop();
        if (button == 0 && scrollbarVisible() && mouseX >= getX() + width && mouseX < getX() + width + 8
                && mouseY >= getY() && mouseY < getY() + height) {
            draggingScrollbar = true;
            // Grabbing the thumb keeps the pointer's offset within it; clicking elsewhere on the
            // track centres the thumb under the pointer.
            scrollbarGrab = mouseY >= scrollbarY() && mouseY < scrollbarY() + scrollbarHeight()
                    ? mouseY - scrollbarY() : scrollbarHeight() / 2D;
            dragScrollbarTo(mouseY);
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            // A shift-click extends the selection from its anchor instead of moving the caret
            // alone.
            model.setSelecting(Screen.hasShiftDown());
            seek(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 0) {
            dragScrollbarTo(mouseY);
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            // Selecting is switched on for the seek so a drag extends the selection, then reset to
            // match the shift key.
            model.setSelecting(true);
            seek(mouseX, mouseY);
            model.setSelecting(Screen.hasShiftDown());
            return true;
        }
        return false;
    }

    private void dragScrollbarTo(double mouseY) {
        double track = Math.max(1, height - scrollbarHeight());
        // Pointer travel over the free track maps linearly to scroll: with track 60 and max scroll
        // 300, a 30-pixel move scrolls 150.
        setScrollAmount((mouseY - getY() - scrollbarGrab) / track * getMaxScrollAmount());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollbar = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (isMouseOver(mouseX, mouseY) && vertical != 0.0D) {
            scroll.extent(getMaxScrollAmount() + height, height);
            // Wheel scrolling is animated by scroll rather than applied at once; upward wheel
            // input scrolls up.
            scroll.by(-vertical * scrollRate());
            return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (readOnly) {
            // Read-only editors consume typed characters so they do not reach other handlers.
            return true;
        }
        if (visible && isFocused() && StringUtil.isAllowedChatCharacter(codePoint)) {
            if (assistance) {
                // With assistance on, typing goes through DesignerCodeActions.type, which decides
                // the replacement text and final selection for the character.
                apply(DesignerCodeActions.type(getValue(), anchor(), model.cursor(), codePoint));
            } else {
                model.insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        // Modifiers are taken from both the live key state and the event flags.
        boolean command = Screen.hasControlDown() || (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = Screen.hasShiftDown() || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (!readOnly && command && (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Y)) {
            // Ctrl+Y and Ctrl+Shift+Z redo, Ctrl+Z undoes.
            int direction = key == GLFW.GLFW_KEY_Y || shift ? 1 : -1;
            int next = Math.max(0, Math.min(history.size() - 1, historyCursor + direction));
            if (next >= 0 && next != historyCursor) {
                // The caret offset is carried over to the restored text.
                int cursor = model.cursor();
                historyCursor = next;
                restoring = true;
                try {
                    setValue(history.get(next));
                    model.position(cursor, cursor);
                } finally {
                    restoring = false;
                }
            }
            // The shortcut is consumed even when there is nothing left to undo or redo.
            return true;
        }
        if (!readOnly) {
            if (key == GLFW.GLFW_KEY_TAB && !command) {
                indent(shift);
                return true;
            }
            if (assistance && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
                apply(DesignerCodeActions.newline(getValue(), anchor(), model.cursor()));
                return true;
            }
            if (command && key == GLFW.GLFW_KEY_D) {
                duplicate();
                return true;
            }
            if (command && shift && key == GLFW.GLFW_KEY_K) {
                deleteLines();
                return true;
            }
            if (assistance && key == GLFW.GLFW_KEY_BACKSPACE && !command && !model.hasSelection()) {
                DesignerCodeActions.Edit deletion = DesignerCodeActions.backspacePair(getValue(), model.cursor());
                if (deletion != null) {
                    apply(deletion);
                    return true;
                }
            }
        }
        // Read-only editors only allow navigation keys, copy and select-all.
        if (readOnly && !(key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_END)
                && !(command && (key == GLFW.GLFW_KEY_C || key == GLFW.GLFW_KEY_A))) {
            return false;
        }
        // Left and right move by the boundaries DesignerTextLayout computes, not by single chars.
        if (!command && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            int step = key == GLFW.GLFW_KEY_LEFT ? -1 : 1;
            int next = DesignerTextLayout.moveBoundary(DesignerTextLayout.boundaries(getValue()), model.cursor(),
                    step);
            model.setSelecting(shift);
            model.seekCursor(Whence.ABSOLUTE, next);
            return true;
        }
        if (!readOnly && !command && (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE)) {
            int step = key == GLFW.GLFW_KEY_BACKSPACE ? -1 : 1;
            int next = DesignerTextLayout.moveBoundary(DesignerTextLayout.boundaries(getValue()), model.cursor(),
                    step);
            // Backspace and Delete remove everything up to the next boundary in that direction.
            model.deleteText(next - model.cursor());
            return true;
        }
        boolean handled = model.keyPressed(key);
        // Other keys are handled by the base field, then the caret is snapped back to the nearest
        // boundary at or before it.
        int boundary = DesignerTextLayout.floorBoundary(DesignerTextLayout.boundaries(getValue()), model.cursor());
        if (boundary != model.cursor()) {
            model.setSelecting(shift);
            model.seekCursor(Whence.ABSOLUTE, boundary);
        }
        return handled;
    }

    private void scrollToCursor() {
        // Scrolls the least amount that keeps the caret row inside the padded view; with height
        // 90, padding 8 and scroll 0, row 10 at y 90 scrolls to 90 + 9 - 90 + 8 = 17.
        int y = model.getLineAtCursor() * 9;
        if (y < scrollAmount()) {
            setScrollAmount(y);
        } else if (y + 9 > scrollAmount() + height - totalInnerPadding()) {
            setScrollAmount(y + 9 - height + totalInnerPadding());
        }
    }

    private int color(String kind) {
        // Unknown kinds, including punctuation, use the normal foreground colour.
        return switch (kind) {
            case "key" -> DesignerTheme.light ? 0xff145c91 : 0xff80ccff;
            case "string" -> DesignerTheme.light ? 0xff397342 : 0xffa8d895;
            case "number" -> DesignerTheme.light ? 0xff9c590f : 0xffecc17c;
            case "literal" -> DesignerTheme.light ? 0xff8051a1 : 0xffd2aef3;
            default -> DesignerFormScreen.FOREGROUND;
        };
    }

    /**
     * start and end are text offsets of a wrapped row, number is its 1-based logical line, and
     * first is true when the row begins that line.
     */
    private record Line(int start, int end, int number, boolean first) {}

    private record Token(int start, int end, String kind) {}

    /**
     * The text model; every write truncates to the character limit and caret positions are
     * adjusted by DesignerTextLayout.floorIndex.
     */
    private static final class Model extends MultilineTextField {

        /**
         * True while insertText writes the text, which mutes the cursor listener until the final
         * caret seek.
         */
        private boolean changingText;

        private Model(Font font, int width) {
            super(font, width);
        }

        @Override
        public void setValue(String text) {
            super.setValue(DesignerTextLayout.truncate(text, characterLimit()));
        }

        @Override
        public void setCursorListener(Runnable listener) {
            super.setCursorListener(() -> {
                if (!changingText) {
                    listener.run();
                }
            });
        }

        @Override
        public void setCharacterLimit(int limit) {
            super.setCharacterLimit(limit);
            // Lowering the limit trims text already in the field.
            String value = DesignerTextLayout.truncate(value(), limit);
            if (!value.equals(value())) {
                setValue(value);
            }
        }

        public void insertText(String text) {
            int start = start();
            // Room left plus the length of the replaced selection: limit 100, length 98 and 3
            // selected chars give 5.
            int capacity = characterLimit() - value().length() + end() - start;
            String insert = DesignerTextLayout.truncate(StringUtil.filterText(text, true), Math.max(0, capacity));
            // An empty insert with a selection still runs, which is how deletion removes the
            // selected text.
            if (insert.isEmpty() && !hasSelection()) {
                return;
            }
            changingText = true;
            try {
                super.setValue(new StringBuilder(value()).replace(start, end(), insert).toString());
            } finally {
                changingText = false;
            }
            // The selection collapses and the caret lands after the inserted text.
            setSelecting(false);
            seekCursor(Whence.ABSOLUTE, start + insert.length());
        }

        public void deleteText(int amount) {
            if (!hasSelection()) {
                // The target is clamped into the text; a forward delete that ends inside a unit is
                // pushed to the next boundary so the whole unit is removed.
                int cursor = Math.max(0, Math.min(value().length(), cursor() + amount));
                int[] boundaries = DesignerTextLayout.boundaries(value());
                int floor = DesignerTextLayout.floorBoundary(boundaries, cursor);
                if (cursor > cursor() && floor < cursor) {
                    floor = DesignerTextLayout.moveBoundary(boundaries, floor, 1);
                }
                // Selects from the caret to the target so the empty insert below deletes that
                // span.
                position(cursor(), floor);
            }
            insertText("");
        }

        @Override
        public void seekCursor(Whence whence, int amount) {
            int raw = switch (whence) {
                case ABSOLUTE -> amount;
                case RELATIVE -> cursor() + amount;
                case END -> value().length() + amount;
            };
            // Any whence is turned into an absolute offset, then moved with floorIndex before the
            // base class applies it.
            super.seekCursor(Whence.ABSOLUTE, DesignerTextLayout.floorIndex(value(), raw));
        }

        private int start() {
            return getSelected().beginIndex();
        }

        private int end() {
            return getSelected().endIndex();
        }

        /**
         * Puts the anchor first, then extends to the caret, and leaves selecting off so later
         * moves do not extend it by accident.
         */
        private void position(int anchor, int cursor) {
            setSelecting(false);
            seekCursor(Whence.ABSOLUTE, anchor);
            setSelecting(true);
            seekCursor(Whence.ABSOLUTE, cursor);
            setSelecting(false);
        }
    }
}
