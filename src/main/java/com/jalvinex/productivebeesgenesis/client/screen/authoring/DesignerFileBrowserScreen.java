/*
 * Lets the user pick a file or folder by browsing the local file system, listing one directory at
 * a time off the render thread. Every move goes through read, which bumps a generation counter,
 * hands list to a single-thread executor, and applies the Listing on the client thread only if no
 * newer read, close or removal happened in between. init rebuilds all widgets from the current
 * state and filters the cached entries by the search query; the first init also starts the first
 * listing. Confirming a row or pressing the open button passes the chosen file, or in DIRECTORY
 * mode the current folder, to the callback and returns to the parent screen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Chooser for import files, companion scripts, and export folders. */
final class DesignerFileBrowserScreen extends DesignerFormScreen {
    /**
     * One worker thread with a one-slot queue: at most one listing runs and one waits, so a third
     * rapid request is rejected in read and reported as a queue error instead of piling up. The
     * daemon flag keeps this thread from holding the game open.
     */
    private static final ThreadPoolExecutor DIRECTORY = new ThreadPoolExecutor(
        1,
        1,
        20L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "Bee designer directory");
            thread.setDaemon(true);
            return thread;
        });

    private final Screen parent;
    private final Consumer<Path> selected;
    private final Mode mode;
    /**
     * Previously visited folders, newest last; read caps it at 32 by dropping the oldest.
     */
    private final ArrayDeque<Path> history = new ArrayDeque<>();
    private Path location;
    /**
     * File selected in the list; cleared by each new listing and each search edit, and always null
     * in DIRECTORY mode because no files are listed there.
     */
    private Path chosen;
    private List<Entry> entries = List.of();
    private String query = "";
    /**
     * Path field text, kept apart from the widget so it survives init rebuilding the field.
     */
    private String pathText;
    private EditBox pathField;
    private Button openButton;
    /**
     * Time in milliseconds when a debounced search rebuild is due; 0 means none is pending.
     */
    private long searchAt;
    private boolean reading;
    /**
     * Set once the first init has started the first listing, so later rebuilds do not reread the
     * folder.
     */
    private boolean initialized;
    /**
     * True after any listing has succeeded; gates folder selection in DIRECTORY mode.
     */
    private boolean listed;
    /**
     * Set when the initial path could not be parsed, so the path error stays visible through the
     * first listing instead of being replaced by a blank status.
     */
    private boolean fallback;
    /**
     * Incremented by each read, onClose and removed; a finished listing whose token no longer
     * matches is dropped.
     */
    private long generation;
    private boolean truncated;
    /**
     * Time of the last file click, used with chosen to detect a double-click.
     */
    private long lastClick;

    static {
        // Lets the idle worker exit after the 20-second keep-alive, so no thread lingers while
        // nothing is being browsed.
        DIRECTORY.allowCoreThreadTimeOut(true);
    }

    DesignerFileBrowserScreen(Screen parent, String initialPath, boolean machine, Consumer<Path> selected) {
        // The flag maps to MACHINE, which also accepts .js scripts, or else to PROJECT.
        this(parent, initialPath, machine ? Mode.MACHINE : Mode.PROJECT, selected);
    }

    DesignerFileBrowserScreen(Screen parent, String initialPath, Mode mode, Consumer<Path> selected) {
        super(tr(mode == Mode.DIRECTORY ? "browse_folder" : "browse_file"));
        this.parent = parent;
        this.editorParent = parent;
        this.mode = mode;
        this.selected = selected;
        // A blank path starts in the game directory; a path that Path.of rejects also falls back
        // there and records the failure for display.
        try {
            this.location = initialPath.isBlank()
                ? Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath()
                : Path.of(initialPath).toAbsolutePath().normalize();
        } catch (RuntimeException exception) {
            this.location = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath();
            status = "designer.error.browser_path";
            fallback = true;
        }
        this.pathText = location.toString();
    }

    @Override
    protected void init() {
        begin();
        int y = frameTop + 32;
        button(left, y, 22, Component.literal("‹"), () -> {
            // Going back rereads with remember false, so the step back is not pushed onto history
            // again.
            if (!history.isEmpty()) read(history.removeLast(), false);
        }).active = !reading && !history.isEmpty();
        button(left + 26, y, 22, Component.literal("↑"), this::up)
            .setTooltip(Tooltip.create(tr("browser_up")));
        pathField = addRenderableWidget(new DesignerTheme.Input(
            font, left + 56, y + 5, contentWidth - 116, 20,
            tr("browser_path")));
        pathField.setMaxLength(4096);
        pathField.setValue(pathText);
        pathField.setResponder(value -> pathText = value);
        pathField.setTooltip(Tooltip.create(Component.literal(location.toString()).append("\n")
            .append(tr("browser_path_help"))));
        button(left + contentWidth - 52, y, 24, Component.literal("↵"), this::openPath).active = !reading;
        Button refresh = button(left + contentWidth - 24, y, 24, Component.literal("↻"),
            () -> read(location, false));
        refresh.setTooltip(Tooltip.create(tr("refresh")));
        refresh.active = !reading;

        y += 24;
        // Narrow layouts keep 78 pixels, which fits only the instance button; e.g. a content width
        // of 400 gives 160, room for the 74-pixel root dropdown and the 78-pixel button, and
        // leaves a 236-pixel search field.
        int searchWidth = contentWidth >= 380 ? 160 : 78;
        searchField(y, contentWidth - searchWidth - 4, query, value -> {
            query = value;
            // The chosen file may now be filtered out, so the selection is dropped; the rebuild is
            // put off 150 ms so tick applies it once typing pauses.
            chosen = null;
            if (openButton != null) openButton.active = mode == Mode.DIRECTORY && listed && !reading;
            searchAt = System.currentTimeMillis() + 150L;
        });
        List<Path> roots = new ArrayList<>();
        FileSystems.getDefault().getRootDirectories().forEach(roots::add);
        int quickX = left + contentWidth - searchWidth;
        if (searchWidth > 100) {
            // Lists every file-system root; picking one reads it and records the current folder in
            // history.
            dropdown(
                quickX,
                y,
                74,
                location.getRoot().toString(),
                roots.stream().map(Path::toString).toArray(String[]::new),
                value -> read(Path.of(value), true)).active = !reading;
            quickX += 80;
        }
        button(quickX, y, 78, tr("browser_instance"),
            () -> read(Minecraft.getInstance().gameDirectory.toPath(), true)).active = !reading;
        contentTop = y + 26;
        // Filtering runs only on the cached entries, matching the query against the indexed file
        // name, so typing never touches the disk.
        DesignerSearch.Query compiled = DesignerSearch.compile(query);
        List<Entry> shown = entries.stream()
            .filter(entry -> compiled.matches("", DesignerSearch.indexed(entry.path().getFileName().toString()), List.of()))
            .toList();
        if (frameHeight >= 240) {
            fixedNote(
                Component.translatable("designer.browser_results", shown.size()).append("  ·  ")
                    .append(tr(mode == Mode.DIRECTORY ? "browser_directory_help"
                        : mode == Mode.MACHINE ? "browser_machine_types" : "browser_project_types")),
                left,
                contentTop,
                contentWidth,
                16);
            contentTop += 18;
        }
        for (Entry entry : shown) {
            rows.add(new Row("", (x, rowY, width) ->
                addRenderableWidget(new FileEntry(x, rowY, width, entry)), 28));
        }
        // The empty note is held back while a listing is in progress, so it does not flash before
        // results arrive.
        if (shown.isEmpty() && !reading) {
            note("", tr(query.isBlank() ? "browser_empty" : "empty_search"));
        }
        // Warns that list stopped early, on its entry count or time budget.
        if (truncated) note("error", tr("browser_limit"));
        finishRows();

        int half = (contentWidth - 6) / 2;
        button(left, footerY(), half, Component.translatable("gui.cancel"), this::onClose);
        openButton = primaryButton(left + half + 6, footerY(), half, tr(
            mode == Mode.DIRECTORY ? "browser_select_directory" : "browser_open_selected"), this::openSelected);
        // A folder can be confirmed once any listing has succeeded, a file only once one is
        // selected; both wait while a read is pending.
        openButton.active = (mode == Mode.DIRECTORY ? listed : chosen != null) && !reading;
        if (!initialized) {
            initialized = true;
            read(location, false);
        }
    }

    @Override
    public void tick() {
        // Applies the debounced search, resetting to the first page so the filtered results start
        // at the top.
        if (searchAt != 0 && System.currentTimeMillis() >= searchAt) {
            searchAt = 0;
            page = 0;
            rebuild();
        }
    }

    private void up() {
        // A root has no parent, so up does nothing there.
        if (!reading && location.getParent() != null) read(location.getParent(), true);
    }

    private void openPath() {
        // Path.of throws for text the file system cannot parse; that is shown in the status
        // instead of propagating.
        try {
            read(Path.of(pathText), true);
        } catch (RuntimeException exception) {
            status = "designer.error.browser_path";
        }
    }

    private void choose(Entry entry) {
        if (reading) return;
        if (entry.directory()) {
            read(entry.path(), true);
            return;
        }
        long now = System.currentTimeMillis();
        // A second click on the same file within 350 ms opens it; e.g. clicks at 1000 and 1200 ms
        // are 200 ms apart and open, while a first click on another file only selects it.
        boolean doubled = entry.path().equals(chosen) && now - lastClick < 350L;
        chosen = entry.path();
        lastClick = now;
        status = chosen.getFileName().toString();
        openButton.active = true;
        if (doubled) openSelected();
    }

    private void openSelected() {
        if ((mode == Mode.DIRECTORY ? listed : chosen != null) && !reading) {
            // DIRECTORY mode returns the folder being shown; the other modes return the selected
            // file.
            selected.accept(mode == Mode.DIRECTORY ? location : chosen);
            minecraft.setScreen(parent);
        }
    }

    private void read(Path requested, boolean remember) {
        // The new token makes any listing still in flight stale, so only the latest request
        // updates the screen.
        long token = ++generation;
        reading = true;
        status = "designer.browser_loading";
        // Normalizing here means list and the error status see the same absolute path.
        Path target = requested.toAbsolutePath().normalize();
        try {
            CompletableFuture.supplyAsync(() -> list(target, mode), DIRECTORY)
                .whenComplete((result, error) -> minecraft.execute(() -> {
                    if (generation != token) return;
                    reading = false;
                    if (error == null) {
                        // Only a real move is recorded: rereading the same folder, or opening a
                        // file inside it, adds nothing to history.
                        if (remember && !location.equals(result.directory())) {
                            if (history.size() >= 32) history.removeFirst();
                            history.addLast(location);
                        }
                        // The listed folder can differ from the request: a file request lists, and
                        // moves to, the file's parent.
                        location = result.directory();
                        pathText = location.toString();
                        entries = result.entries();
                        listed = true;
                        truncated = result.truncated();
                        chosen = null;
                        // A fresh listing clears the query and returns to the first page, so a new
                        // folder is never filtered by the last folder's search.
                        query = "";
                        status = fallback ? "designer.error.browser_path" : "";
                        page = 0;
                    } else {
                        // On failure the location and entries stay as they were; the status holds
                        // the error key and, after a '|', the failing path.
                        status = "designer.error.browser_read|" + target;
                    }
                    // The constructor's parse error is kept only until the first listing finishes.
                    fallback = false;
                    // Skipped when another screen is showing.
                    if (minecraft.screen == this) rebuild();
                }));
        } catch (RejectedExecutionException exception) {
            reading = false;
            status = "designer.error.file_queue";
        }
        // Rebuild immediately so the loading status and disabled buttons show while the listing
        // runs.
        rebuild();
    }

    private static Listing list(Path requested, Mode mode) {
        // A regular-file path lists its parent folder instead; links are not followed here or in
        // the entry checks, so a link to a folder or file shows as neither and is skipped.
        Path directory = Files.isRegularFile(requested, LinkOption.NOFOLLOW_LINKS)
            ? requested.getParent()
            : requested;
        List<Entry> items = new ArrayList<>();
        int inspected = 0;
        boolean partial = false;
        long budgetStart = System.nanoTime();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                // Stops after 4096 entries or two seconds, whichever comes first, and marks the
                // listing partial; the 4097th entry trips the count, so a folder of exactly 4096
                // entries is complete.
                if (++inspected > 4096 || System.nanoTime() - budgetStart > 2_000_000_000L) {
                    partial = true;
                    break;
                }
                boolean directoryEntry = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
                String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
                // DIRECTORY mode shows folders only; PROJECT also shows .json and .zip files, and
                // MACHINE adds .js, all matched case-insensitively.
                boolean importable = mode != Mode.DIRECTORY && (lower.endsWith(".json")
                    || lower.endsWith(".zip")
                    || (mode == Mode.MACHINE && lower.endsWith(".js")));
                if (directoryEntry || (importable && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))) {
                    items.add(new Entry(path.toAbsolutePath().normalize(), directoryEntry));
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure, such as an unreadable folder, fails the future, so read shows a read
            // error.
            throw new IllegalStateException("Cannot list project directory", exception);
        }
        // Folders first, because reversed puts true before false, then names in case-insensitive
        // order.
        items.sort(Comparator
            .comparing(Entry::directory).reversed()
            .thenComparing(entry -> entry.path().getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        // List.copyOf gives an immutable list, so the client thread can keep it after the worker
        // is done.
        return new Listing(directory, List.copyOf(items), partial);
    }

    @Override
    protected boolean keyContent(int key, int scan, int modifiers) {
        // Ctrl+L focuses the path field with all its text selected: cursor at the end, highlight
        // anchored at 0.
        if (hasControlDown() && key == GLFW.GLFW_KEY_L) {
            setFocused(pathField);
            pathField.moveCursorToEnd(false);
            pathField.setHighlightPos(0);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (getFocused() == pathField) {
                openPath();
                return true;
            }
            // Enter on a focused row acts at once: a folder opens, a file is selected and returned
            // without a double-click.
            if (getFocused() instanceof FileEntry row) {
                if (row.entry.directory()) read(row.entry.path(), true);
                else {
                    chosen = row.entry.path();
                    openSelected();
                }
                return true;
            }
            // Otherwise Enter confirms the current selection, unless a button has focus, in which
            // case the key goes on to the superclass.
            if (chosen != null && !(getFocused() instanceof Button)) {
                openSelected();
                return true;
            }
        }
        if (hasAltDown() && key == GLFW.GLFW_KEY_UP) {
            up();
            return true;
        }
        return super.keyContent(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // Bumping the generation discards any listing still running, so it cannot rebuild this
        // screen after the parent is shown.
        ++generation;
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Any pending result will now be ignored, so the loading flag is cleared here as well.
        ++generation;
        reading = false;
        super.removed();
    }

    enum Mode {PROJECT, MACHINE, DIRECTORY}

    /**
     * List row for one entry; clicking it calls choose.
     */
    private final class FileEntry extends DesignerTheme.Action {
        private final Entry entry;

        FileEntry(int x, int y, int width, Entry entry) {
            super(x, y, width, Component.literal(entry.path().getFileName().toString()),
                () -> DesignerFileBrowserScreen.this.choose(entry));
            this.entry = entry;
            setHeight(26);
            setTooltip(Tooltip.create(Component.literal(entry.path().toString()).append("\n")
                .append(DesignerFormScreen.tr(entry.directory() ? "browser_enter_folder"
                    : "browser_file_help"))));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The highlight follows chosen every frame, so changing the selection needs no
            // rebuild.
            selected = entry.path().equals(chosen);
            renderSurface(graphics);
            int color = entry.directory() ? DesignerTheme.colors().accent() : MUTED;
            int iconX = getX() + 7;
            int iconY = getY() + 8;
            // Folders get a tab-and-box icon in the accent color, files a page outline with two
            // text lines in the muted color.
            if (entry.directory()) {
                graphics.fill(iconX, iconY, iconX + 6, iconY + 2, color);
                graphics.renderOutline(iconX, iconY + 2, 13, 9, color);
            } else {
                graphics.renderOutline(iconX + 2, iconY - 1, 9, 12, color);
                graphics.fill(iconX + 4, iconY + 3, iconX + 9, iconY + 4, color);
                graphics.fill(iconX + 4, iconY + 6, iconX + 9, iconY + 7, color);
            }
            String name = entry.path().getFileName().toString();
            // The badge is the uppercase extension, e.g. bees.json shows JSON; a name with no dot
            // shows the whole name, since lastIndexOf gives -1.
            String badge = entry.directory() ? "›"
                : name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
            // The name is clipped to the row width minus 80 pixels, leaving room for icon and
            // badge, and never to less than one pixel.
            graphics.drawString(font, font.plainSubstrByWidth(name, Math.max(1, width - 80)),
                getX() + 28, getY() + 9, FOREGROUND, false);
            graphics.drawString(font, badge, getX() + width - font.width(badge) - 10,
                getY() + 9, MUTED, false);
        }
    }

    private record Entry(Path path, boolean directory) {
    }

    private record Listing(Path directory, List<Entry> entries, boolean truncated) {
    }
}
