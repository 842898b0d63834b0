/*
 * A Minecraft screen that edits designer JSON as text, or shows it read-only, in a code editor
 * with find, replace and go-to-line bars, syntax checking after a short pause and pretty-print
 * formatting. It can open a pretty-printed JSON object, raw source text, or one entry of a list of
 * named files with arrows and a dropdown to switch between them. Edits build up in text; Done or a
 * confirmed close runs commitChanges, which parses, validates and merges the result, then refills
 * the caller's JsonObject in place. init rebuilds every widget from the bar flags and carries the
 * editor's caret state across rebuilds. While edits are unsaved, draft snapshots store the text
 * under recoveryId.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerFieldTypes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** JSON code editor page for designer data. */
final class DesignerJsonScreen extends DesignerFormScreen {

    private final Screen parent;
    /**
     * The caller's object, which a successful commit rewrites in place; in raw-source mode it is
     * an unused empty object.
     */
    private final JsonObject value;
    /**
     * Current editor text, kept in step by the value listener; validation, commit and drafts all
     * read it.
     */
    private String text;
    private final boolean readOnly;
    private final boolean rawSource;
    private DesignerCodeEditor editor;
    /**
     * Text as first shown; any difference from it counts as unsaved edits, and it is also passed
     * to mergeNormalized.
     */
    private final String original;
    private String recoveryId = UUID.randomUUID().toString();
    /**
     * Starts as a no-op; runs after a commit, a discard, or a close with no edits.
     */
    private Runnable recoveryResolved = () -> {};
    /**
     * Once set, pendingDraftState reports nothing, so no draft is saved after a discard.
     */
    private boolean discarded;
    /**
     * These bar flags outlive rebuilds; init reads them to decide which rows to lay out.
     */
    private boolean findOpen;
    private boolean replaceOpen;
    private boolean gotoOpen;
    private boolean matchCase;
    private boolean assistance = true;
    private String query = "";
    private String replacement = "";
    private String lineQuery = "1";
    private DesignerTheme.Input queryInput;
    private DesignerTheme.Input replaceInput;
    private DesignerTheme.Input lineInput;
    /**
     * Time in milliseconds when the pending syntax check is due; 0 means none is pending.
     */
    private long validationAt;
    private Component validation;
    private boolean syntaxValid = true;
    private boolean showCodeStatus;
    /**
     * Empty unless the list constructor was used; only a non-empty list shows file navigation.
     */
    private List<Map.Entry<String, String>> files = List.of();
    private int fileIndex;

    DesignerJsonScreen(Screen parent, JsonObject value, String title) {
        this(parent, value, title, false);
    }

    DesignerJsonScreen(Screen parent, JsonObject value, String title, boolean readOnly) {
        super(Component.literal(title));
        this.parent = parent;
        this.editorParent = parent;
        this.value = value;
        this.readOnly = readOnly;
        this.rawSource = false;
        // original gets the same pretty-printed string, so the page starts with no unsaved edits.
        this.text = new GsonBuilder().setPrettyPrinting().create().toJson(value);
        this.original = text;
    }

    /**
     * Raw text is shown read-only, with no syntax check and no formatting.
     */
    DesignerJsonScreen(Screen parent, String text, String title) {
        super(Component.literal(title));
        this.parent = parent;
        this.editorParent = parent;
        this.value = new JsonObject();
        this.readOnly = true;
        this.rawSource = true;
        this.text = text;
        this.original = text;
    }

    DesignerJsonScreen(Screen parent, List<Map.Entry<String, String>> entries, int index) {
        // The chosen entry must parse to a JSON object, or construction throws; list pages are
        // always read-only.
        this(parent, JsonParser.parseString(entries.get(index).getValue()).getAsJsonObject(),
                entries.get(index).getKey(), true);
        files = List.copyOf(entries);
        fileIndex = index;
    }
    private void openFile(int index) {
        // An out-of-range or current index is ignored, so the previous arrow on the first file
        // does nothing. A valid index opens a new screen sharing the same list.
        if (index < 0 || index >= files.size() || index == fileIndex) return;
        minecraft.setScreen(new DesignerJsonScreen(parent, files, index));
    }

    @Override
    protected void init() {
        // On the first init there is no editor yet, so a zeroed, unfocused state is used; on
        // rebuilds the old editor's state is carried over.
        DesignerCodeEditor.State carriedState = editor == null
                ? new DesignerCodeEditor.State(0, 0, 0, false)
                : editor.state();
        begin();
        if (!files.isEmpty()) {
            button(left, contentTop, 28, Component.literal("‹"), () -> openFile(fileIndex - 1))
                    .active = fileIndex > 0;
            String[] names = files.stream().map(Map.Entry::getKey).toArray(String[]::new);
            // The chosen name maps back through indexOf, so if two files share a name the first
            // one opens.
            dropdown(left + 32, contentTop, contentWidth - 64,
                    names[fileIndex], names, selected -> openFile(
                            Arrays.asList(names).indexOf(selected)))
                    .setTooltip(Tooltip.create(
                            Component.translatable("designer.file_navigation", fileIndex + 1, files.size())));
            button(left + contentWidth - 28, contentTop, 28,
                    Component.literal("›"), () -> openFile(fileIndex + 1)).active = fileIndex + 1 < files.size();
            // Each added row moves contentTop down 24 pixels; the editor fills what remains above
            // editorBottom.
            contentTop += 24;
        }
        int actionY = contentTop;
        int buttonX = left;
        // With under 108 pixels left and a find or go-to bar open, the action row is dropped. For
        // example, 100 pixels with find open hides it.
        boolean veryShortPanel = editorBottom() - contentTop < 108 && (findOpen || gotoOpen);
        if (!veryShortPanel) {
        // Buttons are their label width plus 18, with a minimum size.
        int find = Math.max(46, font.width(tr("code_find")) + 18);
        button(buttonX, actionY, find, tr("code_find"), () -> openSearch(false));
        buttonX += find + 4;
        if (!readOnly) {
            int replace = Math.max(46, font.width(tr("code_replace")) + 18);
            button(buttonX, actionY, replace, tr("code_replace"), () -> openSearch(true));
            buttonX += replace + 4;
        }
        int go = Math.max(54, font.width(tr("code_goto")) + 18);
        // Go-to appears only if it fits while leaving 34 pixels for the 26-wide tools menu and a
        // gap. Example: contentWidth 200 with find 46 and replace 46 puts buttonX at 100, and
        // 100+54+34=188 fits.
        if (buttonX + go + 34 <= left + contentWidth) {
            button(buttonX, actionY, go, tr("code_goto"), this::openGoto);
        }
        menu(left + contentWidth - 26, actionY, 26, "code_tools", new String[] {
                "code_find", "code_replace", "code_goto", "code_indent", "code_outdent",
                "code_duplicate", "code_delete_line", "code_assistance"
        }, key -> !readOnly || key.equals("code_find") || key.equals("code_goto"), this::codeAction);
        contentTop += 24;
        }

        if (findOpen) searchBar();
        if (gotoOpen) {
            lineInput = new DesignerTheme.Input(font, left + 4, contentTop + 5,
                    Math.max(40, contentWidth - 106), 20, tr("code_goto"));
            lineInput.setMaxLength(7);
            lineInput.setValue(lineQuery);
            lineInput.setResponder(value -> lineQuery = value);
            addRenderableWidget(lineInput);
            button(left + contentWidth - 96, contentTop, 66, tr("code_go"), this::goToLine);
            button(left + contentWidth - 24, contentTop, 24, Component.literal("×"), () -> {
                gotoOpen = false;
                rebuild();
                setFocused(editor);
            });
            contentTop += 24;
        }

        String editorLabelKey = readOnly ? "readonly_json" : "edit_json";
        if (rawSource) editorLabelKey = "machine_source";
        // The status line needs at least 40 pixels; when shown, it takes 16 pixels from the
        // editor, whose height never drops below 12.
        showCodeStatus = editorBottom() - contentTop >= 40;
        editor = new DesignerCodeEditor(font, left, contentTop, contentWidth,
                Math.max(12, editorBottom() - contentTop - (showCodeStatus ? 16 : 0)), tr(editorLabelKey), readOnly);
        editor.setCharacterLimit(128_000);
        editor.assistance(assistance && !rawSource);
        // The text is set before the listener is attached, so loading it does not schedule a
        // check; the first-init check below covers that.
        editor.setValue(text);
        editor.search(findOpen ? query : "", matchCase);
        // Each edit clears the error marker, pushes the check 500 ms out and clears the status, so
        // checking waits until typing pauses.
        editor.setValueListener(value -> {
            text = value;
            editor.errorAt(-1);
            validationAt = System.currentTimeMillis() + 500L;
            validation = tr("code_checking");
            status = "";
        });
        addRenderableWidget(editor);
        editor.restore(carriedState);
        if (carriedState.focused()) setFocused(editor);
        // Only the first init schedules the initial check; later rebuilds keep the current result.
        if (validationAt == 0 && validation == null) {
            validationAt = System.currentTimeMillis() + 500L;
        }
        button(left, footerY(), 90, Component.translatable("gui.done"), () -> {
            // A read-only page closes directly; an editable one closes only if the commit
            // succeeds.
            if (readOnly || commitChanges()) minecraft.setScreen(parent);
        });
        if (!rawSource) button(left + 96, footerY(),
                Math.max(30, contentWidth - 192), tr("format_json"), this::format);
        if (!readOnly) button(left + contentWidth - 90, footerY(), 90,
                Component.translatable("gui.cancel"), this::onClose);
    }

    private void searchBar() {
        // The query field leaves 134 pixels on the right for the four search buttons.
        queryInput = new DesignerTheme.Input(font, left + 4, contentTop + 5,
                Math.max(40, contentWidth - 134), 20, tr("code_find"));
        queryInput.setMaxLength(256);
        queryInput.setValue(query);
        // Every keystroke in the query re-runs the editor search.
        queryInput.setResponder(value -> {
            query = value;
            editor.search(query, matchCase);
        });
        addRenderableWidget(queryInput);

        int x = left + contentWidth - 124;
        button(x, contentTop, 24, Component.literal("↑"), () -> find(true));
        button(x + 28, contentTop, 24, Component.literal("↓"), () -> find(false));
        // Toggling match case rebuilds to update the check mark, then puts focus back on the
        // query.
        button(x + 56, contentTop, 36, Component.literal(matchCase ? "Aa ✓" : "Aa"), () -> {
            matchCase = !matchCase;
            rebuild();
            setFocused(queryInput);
        }).setTooltip(Tooltip.create(tr("code_match_case")));
        button(x + 100, contentTop, 24, Component.literal("×"), this::closeSearch);
        contentTop += 24;

        // The replace row needs an editable page and at least 64 pixels left.
        if (replaceOpen && !readOnly && editorBottom() - contentTop >= 64) {
            // When contentWidth is less than both replace labels plus 150, the buttons move to
            // their own row and the field takes the full width.
            boolean replaceBelow = contentWidth < font.width(tr("code_replace_one"))
                    + font.width(tr("code_replace_all")) + 150;
            int controlsWidth = Math.max(70, font.width(tr("code_replace_one")) + 18)
                    + Math.max(76, font.width(tr("code_replace_all")) + 18) + 4;
            replaceInput = new DesignerTheme.Input(font, left + 4, contentTop + 5,
                    Math.max(40, replaceBelow ? contentWidth - 8 : contentWidth - controlsWidth - 14),
                    20, tr("code_replace_with"));
            replaceInput.setMaxLength(4096);
            replaceInput.setHint(tr("code_replace_with"));
            replaceInput.setValue(replacement);
            replaceInput.setResponder(value -> replacement = value);
            addRenderableWidget(replaceInput);
            if (replaceBelow) contentTop += 24;
            int replaceX = replaceBelow ? left : left + contentWidth - controlsWidth;
            int one = Math.max(70, font.width(tr("code_replace_one")) + 18);
            button(replaceX, contentTop, one, tr("code_replace_one"), () -> replace(false));
            button(replaceX + one + 4, contentTop, controlsWidth - one - 4,
                    tr("code_replace_all"), () -> replace(true));
            contentTop += 24;
        }
    }

    private void openSearch(boolean replace) {
        // A non-blank selection of up to 256 characters, the query field's limit, becomes the
        // search query.
        if (editor != null && !editor.selectedText().isBlank()
                && editor.selectedText().length() <= 256) query = editor.selectedText();
        findOpen = true;
        replaceOpen = replace && !readOnly;
        gotoOpen = false;
        rebuild();
        setFocused(queryInput);
        // Putting the cursor at the end and the highlight at 0 selects the whole query, so typing
        // replaces it.
        queryInput.moveCursorToEnd(false);
        queryInput.setHighlightPos(0);
    }

    private void closeSearch() {
        findOpen = false;
        replaceOpen = false;
        rebuild();
        setFocused(editor);
    }

    private void openGoto() {
        gotoOpen = true;
        findOpen = false;
        replaceOpen = false;
        // The field starts with the caret's current line.
        lineQuery = Integer.toString(editor.logicalLine());
        rebuild();
        setFocused(lineInput);
        lineInput.moveCursorToEnd(false);
        lineInput.setHighlightPos(0);
    }

    private void goToLine() {
        try {
            // If the editor rejects a parsed number, it is sent to the same handler as text that
            // fails to parse.
            if (!editor.goToLine(Integer.parseInt(lineQuery))) throw new NumberFormatException();
            status = "";
            gotoOpen = false;
            rebuild();
            setFocused(editor);
        } catch (NumberFormatException invalid) {
            lineInput.invalid(true);
            status = "designer.code_invalid_line";
        }
    }

    private void find(boolean backwards) {
        editor.findNext(backwards);
    }

    private void replace(boolean all) {
        if (readOnly) return;
        try {
            // replaceCurrent counts as 1 or 0; editor rejections become the status message.
            int changed = all ? editor.replaceAll(replacement)
                    : editor.replaceCurrent(replacement) ? 1 : 0;
            status = Component.translatable("designer.code_replaced", changed).getString();
        } catch (IllegalArgumentException rejected) {
            status = rejected.getMessage();
        }
    }

    private void codeAction(String key) {
        try {
            switch (key) {
                case "code_find" -> openSearch(false);
                case "code_replace" -> openSearch(true);
                case "code_goto" -> openGoto();
                case "code_indent" -> editor.indent(false);
                case "code_outdent" -> editor.indent(true);
                case "code_duplicate" -> editor.duplicate();
                case "code_delete_line" -> editor.deleteLines();
                case "code_assistance" -> {
                    assistance = !assistance;
                    editor.assistance(assistance);
                    status = tr(assistance ? "code_assistance_on" : "code_assistance_off").getString();
                }
                // An unknown key throws and is caught below, so its name shows as the status.
                default -> throw new IllegalArgumentException(key);
            }
        } catch (IllegalArgumentException rejected) {
            status = rejected.getMessage();
        }
    }

    private void format() {
        if (rawSource) return;
        try {
            // Formatting re-prints the parsed JSON; on failure it marks the error the same way a
            // failed commit does.
            String pretty = new GsonBuilder().setPrettyPrinting().create()
                    .toJson(DesignerJsonCodec.parse(text));
            editor.setValue(pretty);
        } catch (RuntimeException invalid) {
            invalidJson(invalid);
        }
    }

    // Validates the text once the debounce delay after the last edit has passed.
    @Override
    public void tick() {
        super.tick();
        // Raw source is never checked; otherwise work starts only once the deadline has passed.
        if (rawSource || validationAt == 0 || System.currentTimeMillis() < validationAt) return;
        // The deadline is cleared before parsing, so a failure is reported once rather than on
        // every tick.
        validationAt = 0;
        try {
            DesignerJsonCodec.parse(text);
            validation = tr("code_valid");
            syntaxValid = true;
            editor.errorAt(-1);
        } catch (RuntimeException invalid) {
            syntaxValid = false;
            validation = tr("code_invalid");
            editor.errorAt(errorLine(invalid));
        }
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX,
            int mouseY, float partialTick) {
        if (editor != null) {
            // The height is recomputed every frame with the same formula init uses.
            editor.setHeight(Math.max(12, editorBottom() - contentTop - (showCodeStatus ? 16 : 0)));
        }
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        if (editor == null || !showCodeStatus) return;
        Component line = Component.translatable("designer.code_position", editor.logicalLine(),
                editor.column(), editor.selectedCharacters());
        // The right-hand summary shows the match counter while find is open, a read-only label for
        // raw source, and otherwise the check result.
        String summary = findOpen
                ? Component.translatable("designer.code_matches", editor.matchNumber(), editor.matchCount()).getString()
                : rawSource ? tr("readonly_json").getString()
                : validation == null ? tr("code_checking").getString() : validation.getString();
        int y = editor.getBottom() + 4;
        // The summary gets at most half the width; the position text gets the rest minus 10, with
        // a minimum of 20, and both are cut to fit.
        int summaryWidth = Math.min(contentWidth / 2, font.width(summary));
        graphics.drawString(font, font.plainSubstrByWidth(line.getString(),
                        Math.max(20, contentWidth - summaryWidth - 10)), left + 4, y, MUTED, false);
        graphics.drawString(font, font.plainSubstrByWidth(summary, summaryWidth),
                left + contentWidth - summaryWidth, y, !rawSource && !syntaxValid && !findOpen
                        ? DesignerTheme.colors().error() : MUTED, false);
    }

    @Override
    protected boolean keyContent(int keyCode, int scanCode, int modifiers) {
        if (isLeaving()) return true;
        // Bits 2 and 1 are the GLFW control and shift modifiers, which are checked as well as the
        // live key state.
        boolean command = hasControlDown() || (modifiers & 2) != 0;
        boolean shift = hasShiftDown() || (modifiers & 1) != 0;
        // Ctrl with Page Up or Page Down moves to the previous or next file.
        if (command && !files.isEmpty() && (keyCode == 266 || keyCode == 267)) {
            openFile(fileIndex + (keyCode == 266 ? -1 : 1));
            return true;
        }
        // Ctrl+Shift+F must be tested before Ctrl+F, or find would take it.
        if (command && shift && keyCode == 70 && !rawSource) { format(); return true; }
        if (command && keyCode == 70) { openSearch(false); return true; }
        if (command && keyCode == 72 && !readOnly) { openSearch(true); return true; }
        if (command && keyCode == 71) { openGoto(); return true; }
        // F3 steps through matches, backwards when Shift is held.
        if (keyCode == 292) { find(shift); return true; }
        // Escape closes any open bar instead of the screen; with no bar open it falls through.
        if (keyCode == 256 && (findOpen || gotoOpen)) {
            findOpen = false;
            replaceOpen = false;
            gotoOpen = false;
            rebuild();
            setFocused(editor);
            return true;
        }
        // Enter acts only in a bar field: go-to jumps, the replace field replaces one match, the
        // query field finds the next match.
        if ((keyCode == 257 || keyCode == 335) && getFocused() != editor) {
            if (gotoOpen && getFocused() == lineInput) {
                goToLine();
                return true;
            }
            if (findOpen && (getFocused() == queryInput || getFocused() == replaceInput)) {
                if (getFocused() == replaceInput) replace(false); else find(shift);
                return true;
            }
        }
        // The editor gets keys only while it has focus and no dropdown is open; its rejections
        // become the status.
        if (getFocused() == editor && !hasDropdown()) {
            try {
                if (editor.keyPressed(keyCode, scanCode, modifiers)) return true;
            } catch (IllegalArgumentException rejected) {
                status = rejected.getMessage();
                return true;
            }
        }
        return super.keyContent(keyCode, scanCode, modifiers);
    }

    private static int errorLine(RuntimeException invalid) {
        Matcher matcher = Pattern.compile("line (\\d+)")
                .matcher(String.valueOf(invalid.getMessage()));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        try {
            // Editor rejections while typing become the status instead of escaping the screen.
            return super.charTyped(character, modifiers);
        } catch (IllegalArgumentException rejected) {
            status = rejected.getMessage();
            return true;
        }
    }

    @Override
    public void onClose() {
        // With unsaved edits, a dialog offers three choices: save and leave (only if the commit
        // succeeds), discard and leave, or keep editing.
        if (!readOnly && !text.equals(original)) {
            minecraft.setScreen(new DesignerConfirmationScreen(
                    tr("close_page_edits"), tr("close_page_edits_help"),
                    () -> resumePage(() -> { if (commitChanges()) minecraft.setScreen(parent); }),
                    () -> { discardChanges(); minecraft.setScreen(parent); },
                    () -> resumePage(() -> {})));
        } else {
            recoveryResolved.run();
            minecraft.setScreen(parent);
        }
    }

    private boolean commitChanges() {
        // The definition is checked only when the original object looks like a bee definition:
        // nested under definition when it has schema_version, or the whole object when it has
        // createComb, primaryColor or flowerItem. If parsing or these checks throw, value is not
        // cleared.
        try {
            JsonObject parsed = DesignerJsonCodec.parse(text);
            if (value.has("schema_version") && parsed.has("definition")) {
                BeeDesignerFieldTypes.validateDefinition(parsed.getAsJsonObject("definition"));
            } else if (value.has("createComb") || value.has("primaryColor")
                    || value.has("flowerItem")) {
                BeeDesignerFieldTypes.validateDefinition(parsed);
            }
            BeeDesignerScreen.mergeNormalized(parsed, JsonParser.parseString(original), value);
            // A baseline in the original object overrides any baseline in the edited text.
            if (value.has("baseline")) parsed.add("baseline", value.get("baseline").deepCopy());
            // The page editor updates the user's form JSON, never the editor recovery
            // metadata.
            JsonElement recovery = value.has("_editor_recovery")
                    ? value.get("_editor_recovery").deepCopy() : null;
            // The object is cleared and refilled rather than replaced, so references the caller
            // holds see the new content.
            value.keySet().clear();
            parsed.entrySet().forEach(entry -> value.add(entry.getKey(), entry.getValue()));
            if (recovery != null) value.add("_editor_recovery", recovery);
            recoveryResolved.run();
            return true;
        } catch (RuntimeException invalid) {
            invalidJson(invalid);
            return false;
        }
    }

    void restoreText(String recoveredText) {
        // The recovered text differs from original, so it counts as unsaved; init puts it into the
        // editor.
        text = recoveredText;
        status = "designer.recovered_json_help";
    }

    void recovery(String recoveryId, Runnable recoveryResolved) {
        // Lets the owner tie drafts from this page to an id and learn when they are resolved.
        this.recoveryId = recoveryId;
        this.recoveryResolved = recoveryResolved;
    }

    private void discardChanges() {
        discarded = true;
        recoveryResolved.run();
    }

    @Override
    protected String pendingDraftState() {
        // An empty string means there is nothing to recover: read-only, discarded or unchanged.
        return readOnly || discarded || text.equals(original) ? "" : text;
    }

    @Override
    protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
        if (pendingDraftState().isEmpty()) return;
        // The recovery entry records its kind, where the page's object sits, and the unsaved text,
        // keyed by recoveryId.
        JsonObject recovery = new JsonObject();
        recovery.addProperty("kind", "json");
        snapshot.recoveryPath(value, recovery);
        recovery.addProperty("text", text);
        snapshot.recover(recovery, recoveryId);
    }

    @Override
    protected boolean prepareWindowClose() {
        // This is the same three-way choice as closing the page, but the window close continues
        // afterwards. Returning false pauses the close while the dialog is open.
        if (!readOnly && !text.equals(original)) {
            minecraft.setScreen(new DesignerConfirmationScreen(
                    tr("close_page_edits"), tr("close_page_edits_help"),
                    () -> resumePage(() -> { if (commitChanges()) continueWindowClose(); }),
                    () -> { discardChanges(); continueWindowClose(); },
                    () -> resumePage(() -> {})));
            return false;
        }
        recoveryResolved.run();
        return true;
    }

    private void invalidJson(RuntimeException invalid) {
        // A message-less exception falls back to its class name.
        String raw = invalid.getMessage() == null ? invalid.getClass().getSimpleName() : invalid.getMessage();
        Matcher matcher = Pattern
                .compile("line (\\d+)").matcher(raw);
        int line = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        editor.errorAt(line);
        if (line > 0) editor.goToLine(line);
        String reason = tr("error.json_syntax").getString();
        if (raw.startsWith("Duplicate JSON key: ")) {
            String key = raw.substring("Duplicate JSON key: ".length()).split(" ", 2)[0];
            reason = Component.translatable("designer.error.json_duplicate", key).getString();
        } else if (raw.startsWith("JSON depth exceeds")) {
            reason = tr("error.json_depth").getString();
        }
        // The status packs a translation key, the line and the reason, separated by pipes.
        status = "designer.error.json_line|" + line + "|" + reason;
    }
}
