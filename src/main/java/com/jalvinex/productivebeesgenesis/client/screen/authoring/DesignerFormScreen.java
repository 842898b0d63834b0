/*
 * Base class for every designer page. It supplies the window chrome, the tab and choice controls,
 * the form-row helpers and all pointer and keyboard routing. A page build starts in begin(), which
 * clears every per-build collection and recomputes the frame from the viewport. Helpers such as
 * text, number, toggle, gene and item then add Row entries to the list shared with formLayout, and
 * finishRows() hands those rows to the layout for banding and rendering. rebuild() re-runs init()
 * and restores focus to the matching text field. Input coordinates are divided by the UI scale and
 * shifted by the page transition before they reach the overridable clickContent, releaseContent,
 * scrollContent, dragContent and keyContent hooks. anchor() records the row where each named
 * location starts, so focusLocation() can expand a collapsed group, scroll to that row and
 * highlight it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerFieldTypes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.jalvinex.productivebeesgenesis.init.ModItems;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

/**
 * Shared chrome, keyboard/mouse handling, pagination, and form-row mechanics for the designer screens.
 */
public abstract class DesignerFormScreen extends Screen {
    static final int BACKGROUND = 0xF21C2025;
    /**
     * These colours are static and not final, so any assignment to them changes the title, label
     * and accent colours of every designer screen at once. Labels draw in MUTED, the title in
     * FOREGROUND, and the status dot in ACCENT.
     */
    static int FOREGROUND = 0xFFE7E9EC, MUTED = 0xFFADB5BD, ACCENT = 0xFFE6BD50;
    final DesignerFormLayout formLayout = new DesignerFormLayout(this);
    /**
     * Same list object as formLayout.rows, so every Row added here goes straight into the layout;
     * begin() empties it before each build.
     */
    protected final List<Row> rows = formLayout.rows;
    /**
     * Keys are "scope/name" as built in group(). Unlike most state, begin() does not clear these
     * two sets, so collapsed groups stay collapsed through rebuilds of this screen instance.
     */
    private final Set<String> collapsedGroups = new HashSet<>();
    private final Set<String> initializedGroups = new HashSet<>();
    /**
     * Maps a location path to the key of the group it was anchored in, so focusLocation() can
     * expand that group before scrolling to it.
     */
    private final Map<String, String> locationGroups = new HashMap<>();
    /**
     * Name of the most recent section or group header; anchor() attributes later locations to it
     * until begin() resets it.
     */
    private String buildingGroup = "";
    /**
     * contentTop starts at 76 only until begin() sets it to frameTop + 28.
     */
    protected int page, left, contentWidth, contentTop = 76;
    /**
     * Either blank (idle), a translation key, or a pipe-separated message that statusMessage()
     * decodes; render() clears it whenever the feedback helper reports so.
     */
    protected String status = "";
    final DesignerGhostTargets ghosts = new DesignerGhostTargets(this);
    protected int frameLeft, frameWidth, frameTop, frameHeight;
    /**
     * Static, so the window position, size and pin state are shared by all designer screens and
     * survive page changes.
     */
    private static final DesignerWindowLayout WINDOW = new DesignerWindowLayout();
    private final DesignerInventoryTray inventory = new DesignerInventoryTray();
    /**
     * Null means the visibility follows inventoryPolicy; toggleInventory() sets it, and begin()
     * discards it when the preference policy text changes.
     */
    private Boolean inventoryOverride;
    private String inventoryPolicy = "inventory_auto";
    /**
     * At most one dropdown popup exists at a time; while it is set, it receives clicks, scrolling,
     * keys and typed characters before anything else.
     */
    private DesignerDropdown popup;
    private boolean jeiDragging;
    private boolean scrollbarDragging;
    /**
     * Vertical distance between the thumb top and the grab point, so the thumb does not jump under
     * the pointer while dragging.
     */
    private double scrollbarOffset;
    protected int layoutWidth, layoutHeight;
    /**
     * Placeholder viewport with unit scales and empty bounds, used until the first begin()
     * computes the real one.
     */
    private DesignerWindowLayout.Viewport viewport =
            new DesignerWindowLayout.Viewport(1f, 1f, 0, 0, 0, 0, new DesignerWindowLayout.Bounds(0, 0, 0, 0));
    private boolean returnButton;
    protected int titleWidth;
    final DesignerTransition transition = new DesignerTransition();
    /**
     * True only while rebuild() runs init(), which keeps begin() from replaying the enter
     * transition on a rebuild.
     */
    private boolean rebuilding;
    /**
     * Static because opening() is a static event handler. It is set while a deferred leaveTo
     * change runs, so the screen change made inside that change is not intercepted again.
     */
    private static boolean completingTransition;
    private final DesignerAutoScroll autoScroll = new DesignerAutoScroll();
    /**
     * Mouse button whose press stopped auto-scroll. Its release and drags are swallowed so the
     * same click does not also act on content; -1 means none.
     */
    private int autoScrollStoppedButton = -1;
    /**
     * System.nanoTime() of the previous rendered frame. 0 marks that no previous frame exists, so
     * elapsed-time steps treat the first frame as zero.
     */
    private long lastScrollFrame;
    /**
     * Status string already used to mark fields invalid, so markInvalidFields() walks the widgets
     * once per distinct status rather than every frame.
     */
    private String markedStatus = "";
    private int reservedStatusHeight;
    /**
     * Location path to row index. Insertion ordered; because anchor() uses putIfAbsent, the first
     * anchor of a path wins.
     */
    private final Map<String, Integer> locations = new LinkedHashMap<>();
    protected Screen editorParent;
    private String locationScope = "";
    /**
     * Row index (source) to highlight after focusLocation(); -1 means none. highlightUntil is a
     * Util.getMillis() deadline, and highlightedError selects the error style.
     */
    int highlightedSource = -1;
    boolean highlightedError;
    long highlightUntil;
    /**
     * Motion state per tab strip or segmented control, keyed by an identity string; indicator()
     * caps it at 64 entries and evicts in insertion order.
     */
    private final Map<String, DesignerMotionValue> tabIndicators = new LinkedHashMap<>();
    final DesignerOutputList outputs = new DesignerOutputList(this);
    private final DesignerFeedback feedback = new DesignerFeedback();

    protected DesignerFormScreen(Component title) { super(title); }

    /**
     * Adds the "designer." prefix only when missing, so tr("tab.x") and tr("designer.tab.x")
     * resolve to the same key.
     */
    static Component tr(String key) {
        return Component.translatable(key.startsWith("designer.") ? key : "designer." + key);
    }

    /**
     * Resets all per-build state and recomputes geometry. It must run before a build adds rows or
     * widgets, because clearWidgets() and rows.clear() here would wipe anything created earlier.
     */
    protected void begin() {
        autoScroll.stop();
        autoScrollStoppedButton = -1;
        // Preferences are reloaded on every build. If the stored visibility policy differs from
        // the one in use, the manual tray override is dropped so the new policy takes effect.
        DesignerPreferences.load();
        var visibility = DesignerPreferences.text("inventory_visibility");
        if (!inventoryPolicy.equals(visibility)) {
            inventoryOverride = null;
            inventoryPolicy = visibility;
        }
        // A hidden tray must not keep holding a dragged stack.
        if (!inventoryVisible()) inventory.release();
        DesignerTheme.apply();
        font = DesignerFonts.body();
        // A rebuild keeps the page in place; only a fresh init plays the enter animation.
        if (!rebuilding) transition.enter();
        outputs.outputTransfer = null;
        clearWidgets();
        formLayout.rowViews.clear();
        formLayout.scrollingControls.clear();
        markedStatus = "";
        lastScrollFrame = 0;
        rows.clear();
        formLayout.groupStarts.clear();
        formLayout.groupSurfaces = List.of();
        locations.clear();
        locationGroups.clear();
        buildingGroup = "";
        highlightedSource = -1;
        highlightUntil = 0;
        highlightedError = false;
        locationScope = "";
        formLayout.recipeHeaders.clear();
        formLayout.labels.clear();
        formLayout.bands = List.of();
        formLayout.sections.clear();
        ghosts.targets.clear();
        popup = null;
        // The viewport depends on the screen size, the GUI scale, the ui_scale preference, whether
        // JEI is loaded and whether the tray is visible. Toggling the tray therefore changes the
        // layout, which is why toggleInventory() rebuilds.
        viewport = WINDOW.viewport(width, height, minecraft.getWindow().getGuiScale(), DesignerPreferences.number("ui_scale"),
                ModList.get().isLoaded("jei"), inventoryVisible());
        layoutWidth = viewport.layoutWidth();
        layoutHeight = viewport.layoutHeight();
        var window = viewport.contentBounds();
        frameLeft = window.left();
        frameTop = window.top();
        frameWidth = window.width();
        frameHeight = window.height();
        // Computed before rows are laid out, because editorBottom(), and with it the scrollable
        // body height, subtracts the reserved status height.
        updateStatusHeight();
        // Example: frameLeft 100 and frameWidth 400 give left 108 and contentWidth 376. That
        // leaves the scrollbar at left + contentWidth + 2, 7 px wide, inside the frame. titleWidth
        // becomes 199, keeping the title clear of the five header icons.
        left = frameLeft + 8;
        contentWidth = frameWidth - 24;
        contentTop = frameTop + 28;
        titleWidth = frameWidth - 201;
        // The tray is laid out in window coordinates with an 8 px margin on each side, not in the
        // scaled layout coordinates.
        if (inventoryVisible()) inventory.layout(8, viewport.windowWidth() - 16, viewport.windowHeight());

        // Only the root BeeDesignerScreen lacks a back icon. Other pages get one, and the title is
        // narrowed by 24 px; renderContent() and renderBackground() also shift the title and item
        // icon right when it is present.
        returnButton = !(this instanceof BeeDesignerScreen);
        if (returnButton) {
            addRenderableWidget(new DesignerTheme.Icon(frameLeft + 6, frameTop + 5,
                    DesignerTheme.Symbol.BACK, this::onClose));
            titleWidth -= 24;
        }
        var inventoryLabel = tr(inventoryVisible() ? "inventory_hide" : "inventory_show");
        // Header icons are placed right to left at offsets 29 (close), 54 (settings), 79 (pin),
        // 104 (theme) and 129 (inventory) from the frame's right edge.
        var inventoryButton = addRenderableWidget(new DesignerStackButton(frameLeft + frameWidth - 129, frameTop + 4, 22,
                new ItemStack(Items.CHEST), "", this::toggleInventory).square());
        inventoryButton.setMessage(inventoryLabel);
        inventoryButton.setTooltip(Tooltip.create(inventoryLabel.copy().append("\n")
                .append(tr("inventory_toggle_help"))));
        // The tooltip delay is the tooltip_ms preference in milliseconds.
        inventoryButton.setTooltipDelay(Duration.ofMillis((long) DesignerPreferences.number("tooltip_ms")));
        addRenderableWidget(new DesignerTheme.Icon(frameLeft + frameWidth - 104, frameTop + 5,
                DesignerTheme.Symbol.THEME, () -> {
                    DesignerTheme.toggle();
                    // The rebuild lets the page recreate its widgets after the theme switch.
                    rebuild();
                }));
        addRenderableWidget(new DesignerTheme.Icon(frameLeft + frameWidth - 54, frameTop + 5,
                DesignerTheme.Symbol.SETTINGS, () -> leaveTo(() ->
                        minecraft.setScreen(new DesignerSettingsScreen(this)))));
        addRenderableWidget(new DesignerTheme.Pin(frameLeft + frameWidth - 79, frameTop + 5,
                WINDOW.pinned(), () -> {
                    WINDOW.togglePin();
                    // Pinning changes whether the resize grip and move hint are shown, so the page
                    // is rebuilt.
                    rebuild();
                }));
        addRenderableWidget(new DesignerTheme.Icon(frameLeft + frameWidth - 29, frameTop + 5,
                DesignerTheme.Symbol.CLOSE, this::closeWindow));
    }

    /** Closes the designer window unless prepareWindowClose() refuses. */
    private void closeWindow() {
        // A page that returns false from prepareWindowClose() keeps the window open, for example
        // to defer closing.
        if (!prepareWindowClose()) return;
        continueWindowClose();
    }

    /** Closes the whole designer: the root screen closes itself, nested pages defer to their parent. */
    protected final void continueWindowClose() {
        // The root screen closes itself. A nested page calls closeWindow() on its designer parent,
        // so every page up the chain can veto through prepareWindowClose() before the root finally
        // closes. Any other parent falls back to BeeDesignerClient.closeEditorWindow().
        if (this instanceof BeeDesignerScreen) onClose();
        else if (editorParent instanceof DesignerFormScreen parent) parent.closeWindow();
        else BeeDesignerClient.closeEditorWindow();
    }

    /** Screens override this to veto or defer closing the window. */
    protected boolean prepareWindowClose() { return true; }

    /** Screens override this to show the inventory under the automatic visibility policy. */
    protected boolean showsInventory() { return false; }

    /**
     * The manual override wins. Otherwise the policy text decides, and "inventory_auto" defers to
     * the page's showsInventory(). Any other preference text throws, so the policy must be one of
     * the three listed values.
     */
    protected final boolean inventoryVisible() {
        return inventoryOverride != null ? inventoryOverride : switch (inventoryPolicy) {
            case "inventory_auto" -> showsInventory();
            case "inventory_always" -> true;
            case "inventory_never" -> false;
            default -> throw new IllegalStateException("Unknown inventory visibility policy: " + inventoryPolicy);
        };
    }

    private void toggleInventory() {
        // Flips relative to what is shown now, so the first toggle under any policy inverts the
        // current state.
        inventoryOverride = !inventoryVisible();
        // Dropping focus first means rebuild() finds no focused field to restore.
        setFocused(null);
        rebuild();
    }

    /** Lets a page record its draft state; does nothing by default. */
    protected void snapshotDraft(DesignerDraftSnapshot draft) {}

    /** Pending draft state of the page; empty by default. */
    protected String pendingDraftState() { return ""; }

    /**
     * Leaves the current page, shows this one again, then runs the operation.
     */
    protected final void resumePage(Runnable operation) {
        // The operation runs only after this page has been made the current screen again, so it
        // can rely on this page's widgets and state.
        leaveTo(() -> {
            minecraft.setScreen(this);
            operation.run();
        });
    }

    /** A themed button; wide buttons outside the footer shrink to their label. */
    protected Button button(int x, int y, int width, Component label, Runnable onPress) {
        // Width is at least 10. Outside the footer, buttons wider than 160 shrink to their label.
        // Example: width 200 with a 40 px label gives max(72, 58) = 72, then min(200, 72) = 72.
        int buttonWidth = Math.max(10, width);
        if (y != footerY() && width > 160) buttonWidth =
                Math.min(width, Math.max(72, font.width(label) + 18));
        // Footer buttons are never shrunk to their label. When the 10 px minimum widens one that
        // touches the right edge, x moves left so the right edge stays aligned.
        if (y == footerY() && x + width >= left + contentWidth - 2) x += width - buttonWidth;
        var button = addRenderableWidget(new DesignerTheme.Action(
                x, y, buttonWidth, label, onPress));
        // While rows are being created, positions are not final and the controls are not in the
        // footer, so fitting is left out.
        if (!formLayout.creatingRows && y == footerY()) fitFooter(button);
        // The label counts as overflowing when it is wider than the button minus 10 px of padding;
        // the full text then becomes the tooltip.
        if (font.width(label) > button.getWidth() - 10) button.setTooltip(Tooltip.create(label));
        return button;
    }

    @Override protected <T extends net.minecraft.client.gui.components.events.GuiEventListener
            & net.minecraft.client.gui.components.Renderable & net.minecraft.client.gui.narration.NarratableEntry>
            T addRenderableWidget(T drawable) {
        // While rows are created, controls are registered for input without being rendered directly.
        return formLayout.creatingRows ? super.addWidget(drawable) : super.addRenderableWidget(drawable);
    }

    /**
     * Adds a DesignerSlider built from the given label and press functions; during row creation it
     * is registered for input only, like every widget here.
     */
    void slider(int x, int y, int width, double value,
            java.util.function.DoubleFunction<Component> label, java.util.function.DoubleConsumer onPress) {
        addRenderableWidget(new DesignerSlider(x, y, width, value, label, onPress));
    }

    /**
     * A button styled as the page's primary action.
     */
    protected Button primaryButton(int x, int y, int width, Component label, Runnable onPress) {
        // Unlike button(), the width is only raised to a 20 px minimum and never shrunk to the
        // label, and no overflow tooltip is added.
        var button = addRenderableWidget(new DesignerTheme.Action(
                x, y, Math.max(20, width), label, onPress).primary());
        if (!formLayout.creatingRows && y == footerY()) fitFooter(button);
        return button;
    }

    /** Gives a footer button the footer height and narrows it or an overlapping sibling to keep a gap. */
    private void fitFooter(Button button) {
        button.setHeight(footerHeight());
        for (var sibling : children()) {
            if (!(sibling instanceof Button other) || other == button || other.getY() != footerY()
                    || formLayout.scrollingControls.contains(other)) continue;
            int requiredGap = 6;
            if (button.getX() < other.getRight() + requiredGap
                    && button.getRight() + requiredGap > other.getX()) {
                if (button.getX() >= other.getX()) {
                    other.setWidth(Math.max(16, button.getX() - other.getX() - requiredGap));
                    // A narrowed sibling whose label no longer fits gets the full text as its
                    // tooltip, unless it already has one.
                    if (other.getTooltip() == null && font.width(other.getMessage()) > other.getWidth() - 10)
                        other.setTooltip(Tooltip.create(other.getMessage()));
                } else button.setWidth(Math.max(16, other.getX() - button.getX() - requiredGap));
            }
        }
    }

    /**
     * Fades the current page before permitting navigation to another editor page.
     */
    protected final void leaveTo(Runnable change) {
        // Leaving always stops auto-scroll first.
        autoScroll.stop();
        // When another screen is on top, the change is forwarded to it if it is a designer page,
        // so the visible page animates. Any other screen gets the change run at once without
        // animation.
        if (minecraft != null && minecraft.screen != this) {
            if (minecraft.screen instanceof DesignerFormScreen nested) nested.leaveTo(change);
            else change.run();
            return;
        }
        // Otherwise the change is handed to this page's leave transition, wrapped so
        // completingTransition is true while it runs and reset even if it throws.
        transition.leave(() -> {
            // Screen changes made here are not intercepted by opening().
            completingTransition = true;
            try {
                change.run();
            } finally {
                completingTransition = false;
            }
        });
    }

    /** Plays the leave animation before a designer screen is replaced by another designer screen or closed. */
    static void opening(net.neoforged.neoforge.client.event.ScreenEvent.Opening event) {
        // Intercepts only moves away from a designer page to another designer page, or to no
        // screen at all. It ignores a change made inside a leaveTo, disabled animation, opening a
        // non-designer screen and re-opening the same screen.
        if (completingTransition || !DesignerPreferences.animate()
                || !(event.getCurrentScreen() instanceof DesignerFormScreen current)
                || event.getNewScreen() != null && !(event.getNewScreen() instanceof DesignerFormScreen)
                || event.getCurrentScreen() == event.getNewScreen()) return;
        var mc = Minecraft.getInstance();
        // Without a player, level and connection the change goes ahead unanimated.
        if (mc.player == null || mc.level == null || mc.getConnection() == null) return;
        var destination = event.getNewScreen();
        // The original change is cancelled and replayed after the leave animation. It is applied
        // only if the page is still current and the world still exists then. A null destination
        // closes the screen.
        event.setCanceled(true);
        current.leaveTo(() -> {
            if (mc.screen == current && mc.player != null && mc.level != null) mc.setScreen(destination);
        });
    }

    /** Gives tab, dropdown, or entry navigation a page-specific body motion. */
    protected final void animatePage() { animatePage(1); }

    /** Directional page changes reveal the destination body from the source side. */
    protected final void animatePage(int direction) {
        // The new page starts scrolled to the top, with its rows realized for that position before
        // the enter motion starts.
        autoScroll.stop();
        formLayout.scroll.jump(0);
        formLayout.realizeRows();
        transition.enter(direction);
    }

    /** Advances the page transition; stops auto-scroll while the window is inactive or an overlay is shown. */
    final void advanceTransition() {
        // Auto-scroll needs the pointer in the window; while the window is unfocused or an overlay
        // covers it, auto-scroll is stopped.
        if (!minecraft.isWindowActive() || minecraft.getOverlay() != null) autoScroll.stop();
        transition.tick();
    }

    /**
     * The tab/page navigation: segmented tabs, tabs with a menu for the overflow, or a dropdown when narrow.
     *
     * @return the y the next row should start at
     */
    protected final int tabs(int x, int y, int width, String current, String[] choices,
            java.util.function.Predicate<String> enabled, java.util.function.Consumer<String> onPress) {
        // Each tab is its label width plus 16 px, at least 36 px, with 3 px between tabs; required
        // is the total strip width.
        int[] widths = Arrays.stream(choices).mapToInt(
                choice -> Math.max(36, font.width(navigationLabel(choice)) + 16)).toArray();
        int required = Arrays.stream(widths).sum() + 3 * (choices.length - 1);
        // With more than three choices, the "menus" navigation preference always uses a dropdown,
        // even when the tabs would fit.
        if (choices.length > 3 && DesignerPreferences.text("navigation_layout").equals("menus")) {
            dropdown(x, y, width, current, choices, enabled, onPress);
            return y + 24;
        }
        if (required > width) {
            // Three or fewer tabs that do not fit become a dropdown rather than a partial strip.
            if (choices.length <= 3) {
                dropdown(x, y, width, current, choices, enabled, onPress);
                return y + 24;
            }
            // An unknown current choice counts as index 0.
            int currentIndex = Math.max(0, Arrays.asList(choices).indexOf(current));
            var visible = new ArrayList<Integer>();
            // The budget leaves 31 px for the 26 px overflow menu and its 5 px gap.
            int budget = width - 31;
            // Keep the current tab, the first tab and the current tab's neighbours first, then fill in order.
            for (int index : new int[] {currentIndex, 0, currentIndex - 1, currentIndex + 1,
                    1, 2, 3, 4, 5, 6, 7}) {
                if (index < 0 || index >= choices.length || visible.contains(index)) continue;
                // A tab that does not fit is skipped, not treated as the end, so later narrower
                // tabs can still use the remaining budget.
                if (widths[index] + (visible.isEmpty() ? 0 : 3) > budget) continue;
                budget -= widths[index] + (visible.isEmpty() ? 0 : 3);
                visible.add(index);
            }
            // If even the current tab does not fit, the whole navigation falls back to a dropdown.
            if (!visible.isEmpty() && visible.contains(currentIndex)) {
                // Shown tabs keep their original order no matter which priority picked them.
                visible.sort(Integer::compareTo);
                String[] shown = visible.stream().map(index -> choices[index])
                        .toArray(String[]::new);
                String[] remaining = IntStream.range(0, choices.length)
                        .filter(index -> !visible.contains(index)).mapToObj(index -> choices[index])
                        .toArray(String[]::new);
                int available = width - 31;
                // The shown tabs are stretched across the 31-px-reduced width, and the overflow
                // menu lists every hidden choice.
                renderTabs(x, y, available, current, shown, enabled, onPress);
                menu(x + available + 5, y, 26, "more_pages", remaining, enabled, onPress);
                return y + 24;
            }
            dropdown(x, y, width, current, choices, enabled, onPress);
            return y + 24;
        }
        renderTabs(x, y, width, current, choices, enabled, onPress);
        return y + 24;
    }

    private void renderTabs(int x, int y, int width, String current, String[] choices,
            java.util.function.Predicate<String> enabled, java.util.function.Consumer<String> onPress) {
        // Spare width is shared out, with the remainder going one pixel each to the first tabs.
        // Example: width 200 with tabs 50, 60 and 40 plus 6 px of gaps leaves 44; 44 / 3 = 14
        // remainder 2, giving 65, 75 and 54. When the tabs overflow, the grant is zero and nothing
        // is shrunk.
        int[] tabWidths = Arrays.stream(choices).mapToInt(
                choice -> Math.max(36, font.width(navigationLabel(choice)) + 16)).toArray();
        int remainingWidth = width - Arrays.stream(tabWidths).sum() - 3 * (choices.length - 1);
        int widthGrant = Math.max(0, remainingWidth);
        for (int index = 0; index < tabWidths.length; index++) tabWidths[index] +=
                widthGrant / tabWidths.length + (index < widthGrant % tabWidths.length ? 1 : 0);
        int selectedIndex = Math.max(0, Arrays.asList(choices).indexOf(current));
        // The key combines the location scope and the choice list, so the same strip finds its
        // indicator motion again after a rebuild and slides instead of jumping.
        var motionKey = locationScope + "|" + String.join(",", choices);
        var tabMotion = indicator(motionKey, selectedIndex);
        addRenderableWidget(new DesignerTabIndicator(x, y, tabWidths, selectedIndex, tabMotion));
        int tabOffset = 0;
        for (int index = 0; index < choices.length; index++) {
            var choice = choices[index];
            var label = navigationLabel(choice);
            int selected = index;
            addRenderableWidget(new DesignerTheme.Tab(x + tabOffset, y, tabWidths[index], label,
                    choice.equals(current), () -> {
                        if (choice.equals(current)) return;
                        onPress.accept(choice);
                        // Animate only while this page is still shown.
                        if (minecraft.screen == this && selected != selectedIndex)
                            transition.enter(Integer.compare(selected, selectedIndex));
                    })).active = enabled.test(choice);
            tabOffset += tabWidths[index] + 3;
        }
    }

    /** Segmented buttons for a small set of choices, or a dropdown when they don't fit. */
    protected final void selection(int x, int y, int width, String current, String[] choices,
            java.util.function.Consumer<String> onPress) {
        // Choice segments use a 28 px minimum, narrower than the 36 px navigation tabs.
        int[] choiceWidths = Arrays.stream(choices).mapToInt(
                        choice -> Math.max(28, font.width(selectionLabel(choice)) + 16))
                .toArray();
        // Segments are used only for two to six choices that include the current value and fit in
        // width; otherwise a dropdown is shown.
        if (choices.length >= 2 && choices.length <= 6 && Arrays.asList(choices).contains(current)
                && Arrays.stream(choiceWidths).sum() + 3 * (choices.length - 1) <= width)
            segmented(x, y, current, choices, choiceWidths,
                    "choice|" + locationScope + "|" + x + "/" + y + "|" + String.join(",", choices), onPress);
        else dropdown(x, y, width, current, choices, selected -> {
            // The dropdown path ignores picking the value that is already selected.
            if (!selected.equals(current)) onPress.accept(selected);
        });
    }

    private void segmented(int x, int y, String current, String[] choices, int[] choiceWidths,
            String motionIdentity, java.util.function.Consumer<String> onPress) {
        // For gene lines the current value may sit on another line, and then selectedIndex is −1.
        int selectedIndex = Arrays.asList(choices).indexOf(current);
        var motion = indicator(motionIdentity, selectedIndex);
        addRenderableWidget(new DesignerTabIndicator(x, y, choiceWidths, selectedIndex, motion));
        int tabOffset = 0;
        for (int index = 0; index < choices.length; index++) {
            var choice = choices[index];
            addRenderableWidget(new DesignerTheme.Tab(x + tabOffset, y, choiceWidths[index],
                            selectionLabel(choice), choice.equals(current),
                            () -> {
                                if (choice.equals(current)) return;
                                onPress.accept(choice);
                                // Segments rebuild the page themselves after a change, since their
                                // callers only update JSON.
                                if (minecraft.screen == this) rebuild();
                            }))
                    .setTooltip(Tooltip.create(option(choice)));
            tabOffset += choiceWidths[index] + 3;
        }
    }

    private static Component selectionLabel(String choice) {
        return choice.equals("random") ? tr("option.random_short") : option(choice);
    }

    /**
     * Motion state per indicator; at most 64 are kept, evicting the oldest first.
     */
    private DesignerMotionValue indicator(String identity, int selection) {
        // When the map is full and the identity is new, the oldest inserted entry is evicted
        // first.
        if (!tabIndicators.containsKey(identity) && tabIndicators.size() >= 64)
            tabIndicators.remove(tabIndicators.keySet().iterator().next());
        // An existing motion is returned as is; only a new one is snapped to the current
        // selection, so it starts without an animation.
        return tabIndicators.computeIfAbsent(identity, ignored -> {
            var motion = new DesignerMotionValue();
            motion.snap(selection);
            return motion;
        });
    }

    private static Component navigationLabel(String id) {
        // A dedicated "designer.tab." translation is preferred, and option() resolves the rest.
        return Language.getInstance().has("designer.tab." + id) ? tr("tab." + id) : option(id);
    }

    /**
     * A form control presented as the bee being selected.
     */
    protected Button beeButton(int x, int y, int width, String current, Runnable onPress) {
        return addRenderableWidget(new DesignerBeeButton(x, y, width, current, onPress));
    }

    /**
     * A form control presented as the item being selected.
     */
    protected Button stackButton(int x, int y, int width, ItemStack stack, String fallback, Runnable onPress) {
        // The item button is created through fitted() rather than at the given width.
        return addRenderableWidget(new DesignerStackButton(x, y, width, stack, fallback, onPress).fitted());
    }

    /**
     * A compact search field with the Pinyin search hint, filling its row.
     */
    protected EditBox searchField(int y, String value, java.util.function.Consumer<String> onChange) {
        // Takes the whole content width; the two-argument form below shifts the field 4 px in and
        // 5 px down within its row.
        return searchField(y, contentWidth, value, onChange);
    }

    protected EditBox searchField(int y, int width, String value, java.util.function.Consumer<String> onChange) {
        // The field is always placed at left + 4, whatever width is passed. Its message is
        // tr("search"), which is how Ctrl+F in keyContent finds it.
        var field = new DesignerTheme.Input(font, left + 4, y + 5, width - 8, 20, tr("search"));
        // Queries are capped at 128 characters.
        field.setMaxLength(128);
        field.setHint(tr("search"));
        field.setTooltip(Tooltip.create(tr("search_pinyin_help")));
        field.setValue(value);
        field.setResponder(onChange);
        return addRenderableWidget(field);
    }

    /** Shows a field whose JSON value has the wrong type as a button that opens the JSON editor. */
    final boolean invalidField(String label, JsonObject object, String name, String expected) {
        var value = object.get(name);
        // A number stored as a JSON string is accepted for "number" fields, and the number row
        // then edits it as text.
        boolean legacyNumber = expected.equals("number") && value != null
                && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
        if (BeeDesignerFieldTypes.matches(value, expected) || legacyNumber) return false;
        String jsonText = value.toString();
        // Built in the three-part field_type form that statusMessage() decodes into the field
        // label and the expected type.
        String description = "designer.error.field_type|" + name + "|" + expected;
        // The row shows the raw JSON in the error colour; pressing it opens the JSON editor on the
        // whole object.
        rows.add(new Row(label, (x, y, width) -> button(x, y, width,
                Component.literal(jsonText).withColor(DesignerTheme.colors().error()), () ->
                        minecraft.setScreen(new DesignerJsonScreen(this, object, tr(label).getString())))
                .setTooltip(Tooltip.create(statusMessage(description).copy().append("\n" + jsonText)
                        .append("\n").append(tr("edit_json"))))));
        return true;
    }

    protected void text(String label, String current, java.util.function.Consumer<String> onChange) {
        // The EditBox is created inside the row factory, so it is rebuilt each time the layout
        // realizes the row. The current value is the one captured when the row was declared.
        rows.add(new Row(label, (x, y, width) -> {
            EditBox field = new DesignerTheme.Input(font, x + 4, y + 5, width - 8, 20, tr(label));
            // Up to 4096 characters.
            field.setMaxLength(4096);
            field.setValue(current);
            // Both name fields get an "inherit_name" hint as their empty-state placeholder.
            if (label.equals("name_zh") || label.equals("name_en"))
                field.setHint(tr("inherit_name"));
            field.setResponder(onChange);
            addRenderableWidget(field);
        }));
    }

    protected void field(String label, JsonObject object, String name, String fallback) {
        field(label, object, name, fallback, () -> {});
    }

    /**
     * The row is anchored before validation, so a location still points here even when only the
     * JSON-error button is shown.
     */
    protected void field(String label, JsonObject object, String name, String fallback, Runnable onChange) {
        anchor(name);
        if (invalidField(label, object, name, "string")) return;
        // Any property whose name ends in "Color" gets a swatch plus hex input.
        if (name.endsWith("Color")) {
            rows.add(new Row(label, (x, y, width) -> {
                String value = BeeDesignerDocument.text(object, name, fallback);
                // The swatch reads the live object value on each draw, so it follows typing in the
                // hex field.
                addRenderableWidget(new DesignerTheme.Swatch(x, y, 34,
                                () -> BeeDesignerDocument.text(object, name, fallback),
                                () -> minecraft.setScreen(
                                        new DesignerColorScreen(this, object, name))))
                        .setTooltip(Tooltip.create(tr(label)));
                var field = new DesignerTheme.Input(font, x + 44, y + 5, width - 48, 20, tr(label));
                field.setValue(value);
                // Seven characters fit "#RRGGBB". Any other text is still written into the object
                // but marks the field invalid.
                field.setMaxLength(7);
                field.setResponder(next -> {
                    object.addProperty(name, next);
                    field.invalid(!next.matches("#[0-9a-fA-F]{6}"));
                    onChange.run();
                });
                addRenderableWidget(field);
            }));
            return;
        }
        text(label, BeeDesignerDocument.text(object, name, fallback), next -> {
            // A blank entry removes the property only when there is no fallback; with a fallback,
            // the blank string is stored.
            if (next.isBlank() && fallback.isEmpty()) object.remove(name);
            else object.addProperty(name, next);
            onChange.run();
        });
    }

    protected void number(String label, JsonObject object, String name, String fallback) {
        // The range comes from DesignerNumberRange.forField, keyed by label and property name.
        number(label, object, name, fallback, DesignerNumberRange.forField(label, name));
    }

    protected void number(String label, JsonObject object, String name, String fallback,
            DesignerNumberRange bounds) {
        number(label, object, name, fallback, bounds, value -> {});
    }

    protected void number(String label, JsonObject object, String name, String fallback,
            DesignerNumberRange bounds, java.util.function.Consumer<String> afterChange) {
        anchor(name);
        if (invalidField(label, object, name, "number")) return;
        // Compact rows are 24 px tall and have no range description under the field. All other
        // number rows are 36 px tall, and the extra 12 px holds that description label.
        boolean compact = name.equals("min") || name.equals("max") || name.toLowerCase(java.util.Locale.ROOT).contains("chance")
                || label.equals("fluid_amount") || label.equals("processing_time")
                || label.equals("machine_amount") || label.equals("machine_processing_time")
                || label.equals("machine_eu") || label.equals("machine_priority")
                || name.equals("size") || name.equals("pollinatedSize") || name.equals("speed")
                || name.equals("attack") || name.equals("breedingItemCount");
        rows.add(new Row(label, (x, y, width) -> {
            // The control is at most 160 px wide: a 20 px minus button at x, the field from x +
            // 28, and a 20 px plus button at the right end. The field width is controlWidth − 56,
            // but never less than 20.
            int controlWidth = Math.min(width, 160);
            var field = new DesignerTheme.Input(font, x + 28, y + 5, Math.max(20, controlWidth - 56), 20, tr(label));
            // The binding lets rebuild() find the replacement for this property and give it focus
            // again.
            field.bind(object, name);
            field.setValue(BeeDesignerDocument.text(object, name, fallback));
            field.setTooltip(Tooltip.create(bounds.description()));
            // The stored value is checked against the range once when the row is realized.
            field.invalid(!bounds.valid(field.getValue()));
            if (!compact) formLayout.labels.add(new DesignerFormLayout.Label(bounds.description(), x + 4,
                    y + 22, Math.max(1, width - 8), 1, true));
            field.setResponder(value -> {
                try {
                    // Valid numbers are stored as JSON numbers through BigDecimal, so "1.50" is
                    // kept exactly rather than rounded.
                    object.addProperty(name, new java.math.BigDecimal(value));
                    field.invalid(!bounds.valid(value));
                } catch (NumberFormatException exception) {
                    // Keep an unfinished value for continued editing and mark the field invalid.
                    object.addProperty(name, value);
                    field.invalid(true);
                }
                afterChange.accept(value);
            });
            addRenderableWidget(field);
            // Steps by 1, or by 0.1 with Shift when the range allows fractions, then clamps to the
            // range. Example: "2.5" with Shift and plus gives 2.6; "2.9" plus 0.1 gives "3.0",
            // which is written as "3". EditBox.setValue fires the responder, so the clamped value
            // reaches the JSON through the responder above.
            for (var increment : new int[] {-1, 1}) button(
                    increment < 0 ? x : x + controlWidth - 20, y, 20,
                    Component.literal(increment < 0 ? "−" : "+"), () -> {
                        try {
                            var step = Screen.hasShiftDown() && !bounds.integer()
                                    ? new java.math.BigDecimal("0.1") : java.math.BigDecimal.ONE;
                            var next = new java.math.BigDecimal(field.getValue())
                                    .add(step.multiply(java.math.BigDecimal.valueOf(increment)));
                            field.setValue(bounds.clamp(next).stripTrailingZeros().toPlainString());
                        } catch (NumberFormatException exception) {
                            // A field that does not parse cannot be stepped; the status error
                            // reports that instead.
                            status = "designer.error.number";
                        }
                    });
        }, compact ? 24 : 36, false, 124));
    }

    /**
     * The Switch starts from the stored boolean or the fallback. Each press writes the negation of
     * the current value, so an absent property becomes explicit on the first press.
     */
    protected void toggle(String label, JsonObject object, String name, boolean fallback) {
        anchor(name);
        if (invalidField(label, object, name, "boolean")) return;
        rows.add(new Row(label, (x, y, width) -> {
            boolean value = object.has(name) ? object.get(name).getAsBoolean() : fallback;
            addRenderableWidget(new DesignerTheme.Switch(x, y, Math.min(width, 74), value,
                            () -> object.addProperty(
                                    name, !(object.has(name)
                                    ? object.get(name).getAsBoolean() : fallback))))
                    .setTooltip(Tooltip.create(tr(label)));
        }, 20, false, 74));
    }

    protected void choice(String label, JsonObject object, String name, String fallback, String... choices) {
        choice(label, object, name, fallback, () -> {}, choices);
    }

    /**
     * The value is read when the row is realized, and the callback fires only when a different
     * choice is picked.
     */
    protected void choice(String label, JsonObject object, String name, String fallback,
            Runnable afterChange, String... choices) {
        anchor(name);
        if (invalidField(label, object, name, "string")) return;
        rows.add(new Row(label, (x, y, width) -> {
            String value = BeeDesignerDocument.text(object, name, fallback);
            dropdown(x, y, width, value, choices, selected -> {
                if (!selected.equals(value)) {
                    object.addProperty(name, selected);
                    afterChange.run();
                }
            });
        }));
    }

    /**
     * A bee gene row: "random" removes the attribute, so the recipe stores no constraint for this property.
     */
    void gene(String label, JsonObject object, String name, String... values) {
        // The location is "attributes/<gene>", and the type check applies to the whole attributes
        // object.
        anchor("attributes/" + name);
        if (invalidField(label, object, "attributes", "object")) return;
        // "random" is always the first choice. A stored value that is not among the choices is
        // added last so it stays visible. Example: values {a, b} with stored "c" gives random, a,
        // b, c.
        String[] choices = new String[values.length + 1];
        choices[0] = "random";
        System.arraycopy(values, 0, choices, 1, values.length);
        String current = BeeDesignerDocument.text(
                object.has("attributes") ? object.getAsJsonObject("attributes") : new JsonObject(), name, "random");
        if (!Arrays.asList(choices).contains(current)) {
            choices = Arrays.copyOf(choices, choices.length + 1);
            choices[choices.length - 1] = current;
        }
        java.util.function.Consumer<String> change = selected -> {
            if (selected.equals(current)) return;
            if (selected.equals("random")) {
                // Choosing random deletes the property; any other choice creates the attributes
                // object when needed and stores the value.
                if (object.has("attributes")) object.getAsJsonObject("attributes").remove(name);
            } else BeeDesignerDocument.object(object, "attributes").addProperty(name, selected);
        };
        String[] options = choices;
        // Only the "buttons" preference uses segments; any other value gives a dropdown.
        if (!DesignerPreferences.text("gene_layout").equals("buttons")) {
            rows.add(new Row(label, (x, y, width) -> dropdown(x, y, width, current, options, change)));
            return;
        }
        // The width of all segments on one line, including the 3 px gaps.
        int segmentsWidth = Arrays.stream(options).mapToInt(
                choice -> Math.max(28, font.width(selectionLabel(choice)) + 16)).sum()
                + 3 * (options.length - 1);
        // Inline only within 360 pixels and when the row stays unstacked or still fits the content width;
        // otherwise the choices wrap below their label.
        Row prototype = new Row(label, (x, y, width) -> geneSegments(
                x, y, width, current, options, name, change), 20, false, segmentsWidth);
        if (segmentsWidth <= 360 && (!DesignerFormLayout.stacked(prototype, contentWidth)
                || segmentsWidth <= contentWidth - 4)) {
            // The inline row's flow width adds the label width and 14 px of spacing to the
            // segments.
            rows.add(prototype.flow(font.width(tr(label)) + segmentsWidth + 14));
        } else {
            // Otherwise the label gets its own line. The choices wrap within contentWidth − 12,
            // and the row height is 16 px plus 23 px per choice line.
            int height = 16 + (geneChoices(options, contentWidth - 12).getLast().row() + 1) * 23;
            rows.add(new Row("", (x, y, width) -> {
                formLayout.labels.add(new DesignerFormLayout.Label(
                        tr(label), x + 6, y + 2, width - 12, 1, true));
                geneSegments(x + 6, y + 16, width - 12, current, options, name, change);
            }, height, true));
        }
    }

    private void geneSegments(int x, int y, int width, String current, String[] choices,
            String gene, java.util.function.Consumer<String> change) {
        // Each wrapped line becomes its own segmented strip with its own motion key. Only the line
        // that holds the current value shows a selected indicator.
        var allocations = geneChoices(choices, width);
        for (int line = 0; line <= allocations.getLast().row(); line++) {
            var segment = new ArrayList<GeneChoice>();
            for (var chosen : allocations) if (chosen.row() == line) segment.add(chosen);
            segmented(x, y + line * 23, current,
                    segment.stream().map(GeneChoice::value).toArray(String[]::new),
                    segment.stream().mapToInt(GeneChoice::width).toArray(),
                    "gene|" + locationScope + "|" + gene + "|" + line, change);
        }
    }

    private List<GeneChoice> geneChoices(String[] choices, int available) {
        var allocations = new ArrayList<GeneChoice>();
        int row = 0;
        int used = 0;
        for (var choice : choices) {
            int segment = Math.min(Math.max(1, available),
                    Math.max(28, font.width(selectionLabel(choice)) + 16));
            if (used > 0 && used + segment > available) { row++; used = 0; }
            allocations.add(new GeneChoice(choice, row, segment));
            used += segment + 3;
        }
        return allocations;
    }

    /**
     * A compact enum selector, deliberately not a cycling button.
     */
    protected Button dropdown(int x, int y, int width, String current, String[] choices,
            java.util.function.Consumer<String> selected) {
        // Every choice is enabled.
        return dropdown(x, y, width, current, choices, option -> true, selected);
    }

    protected Button dropdown(int x, int y, int width, String current, String[] choices,
            java.util.function.Predicate<String> enabled, java.util.function.Consumer<String> selected) {
        // The control shows the current choice's label and opens the popup list when pressed.
        var control = addRenderableWidget(new DesignerDropdown.Control(x, y, width, option(current),
                trigger -> openOptions(trigger, current, choices, enabled, selected)));
        control.setTooltip(Tooltip.create(option(current)));
        return control;
    }

    /** A dropdown labelled by a fixed key instead of the current choice. */
    protected final Button namedMenu(int x, int y, int width, String label, String[] choices,
            java.util.function.Predicate<String> enabled, java.util.function.Consumer<String> selected) {
        // choices[0] is passed as the current entry of the popup, so choices must not be empty.
        var control = addRenderableWidget(new DesignerDropdown.Control(x, y, width, tr(label),
                trigger -> openOptions(trigger, choices[0], choices, enabled, selected)));
        control.setTooltip(Tooltip.create(tr(label)));
        return control;
    }

    /** A compact "⋯" menu whose label key is shown as its tooltip. */
    protected final Button menu(int x, int y, int width, String label, String[] values,
            java.util.function.Predicate<String> valid, java.util.function.Consumer<String> selected) {
        // Like namedMenu, the first value is treated as current, so values must not be empty.
        var button = addRenderableWidget(new DesignerTheme.Action(x, y, width, Component.literal("⋯"),
                (Button.OnPress) pressed -> openOptions(pressed, values[0], values, valid,
                        selected)));
        button.setTooltip(Tooltip.create(tr(label)));
        return button;
    }

    private void openOptions(Button trigger, String current, String[] choices,
            java.util.function.Predicate<String> enabled, java.util.function.Consumer<String> selected) {
        // Scroll motion stops so the popup stays aligned with its trigger.
        formLayout.scroll.stop();
        // The popup is anchored to the trigger and confined to the frame inset by 4 px. On a pick
        // it closes, runs the callback, and rebuilds only if this page is still the current
        // screen.
        popup = new DesignerDropdown(trigger.getX(), trigger.getY(), trigger.getWidth(), current,
                choices, enabled, value -> {
                    popup = null;
                    selected.accept(value);
                    if (minecraft.screen == this) rebuild();
                }, new Rect2i(frameLeft + 4, frameTop + 4, frameWidth - 8, frameHeight - 8));
    }

    /**
     * Translation lookup order: the three weather_tolerance values use designer options. Then come
     * the attribute strings, the mod's bee tooltip keys, designer options, designer tabs and plain
     * "designer." keys. As a last resort the value itself is used as the key.
     */
    static Component option(String value) {
        if (value.equals("weather_tolerance.rain") || value.equals("weather_tolerance.none")
                || value.equals("weather_tolerance.any")) return tr("option." + value);
        var productiveBees = "productivebees.information.attribute." + value;
        if (Language.getInstance().has(productiveBees)) return Component.translatable(productiveBees);
        var productivebeesId = "gui.productivebeesgenesis.bee_tooltip." + value;
        if (Language.getInstance().has(productivebeesId)) return Component.translatable(productivebeesId);
        var designer = "designer.option." + value;
        if (Language.getInstance().has(designer)) return Component.translatable(designer);
        var tab = "designer.tab." + value;
        if (Language.getInstance().has(tab)) return Component.translatable(tab);
        var field = "designer." + value;
        return Language.getInstance().has(field)
                ? Component.translatable(field) : Component.translatable(value);
    }

    protected void item(String label, JsonObject object, String name, String fallback) {
        anchor(name);
        if (invalidField(label, object, name, "string")) return;
        // The stored id is wrapped as {"id": id} so DesignerStackButton.decode can build the stack
        // to display.
        rows.add(new Row(label, (x, y, width) -> {
            String id = BeeDesignerDocument.text(object, name, fallback);
            var reference = new JsonObject();
            reference.addProperty("id", id);
            java.util.function.Consumer<ItemStack> chosen = stack ->
                    object.addProperty(name, BeeDesignerSelections.plainItemId(stack));
            virtualItem(x, y, width, DesignerStackButton.decode(reference), id, chosen);
        }));
    }

    protected void bee(String label, JsonObject object, String name, String fallback) {
        anchor(name);
        // No type check here, so any stored value is read as text.
        rows.add(new Row(label, (x, y, width) -> {
            String value = BeeDesignerDocument.text(object, name, fallback);
            // The bee button leaves 28 px at the right for the 24 px "ID" button and a 4 px gap.
            beeButton(x, y, Math.max(30, width - 28), value, () -> minecraft.setScreen(
                    new DesignerBeePicker(this, selected -> object.addProperty(name, selected))));
            button(x + width - 24, y, 24, Component.literal("ID"), () ->
                            minecraft.setScreen(new DesignerChoiceScreen(this, value,
                                    selected -> object.addProperty(name, selected))))
                    .setTooltip(Tooltip.create(tr("edit_bee_id")));
            // The drop target covers the bee button. A dropped stack that is not a bee egg raises
            // an IllegalArgumentException carrying a status key instead of writing anything.
            ghost(x, y, Math.max(30, width - 28), stack -> stack instanceof ItemStack,
                    stack -> {
                        var key = BeeDesignerEggs.bee((ItemStack) stack);
                        if (key == null) throw new IllegalArgumentException("designer.error.invalid_bee_egg");
                        object.addProperty(name, key.toString());
                    });
        }));
    }

    void blockFlower(JsonObject object) {
        anchor("flowerBlock");
        rows.add(new Row("flower", (x, y, width) -> {
            // An id that does not parse shows AIR, which gives an empty stack, with the raw id as
            // its fallback text.
            String id = BeeDesignerDocument.text(object, "flowerBlock", "");
            ResourceLocation key = ResourceLocation.tryParse(id);
            Block block = key == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(key);
            addRenderableWidget(new DesignerStackButton(x, y, width,
                    new ItemStack(block), id, () -> minecraft.setScreen(DesignerResourcePicker.open(
                    this, "block", selected -> BeeDesignerSelections.flower(
                            object, selected, true, minecraft.level.registryAccess())))));
            ghost(x, y, width, stack -> stack instanceof ItemStack, stack -> BeeDesignerSelections.flower(
                    object, selection(stack), true, minecraft.level.registryAccess()));
        }));
    }

    /** Lays out the gathered rows and renders them through the form layout. */
    protected void finishRows() {
        // Layout runs first; renderRows is then registered as render-only, so it draws the rows
        // without taking input itself.
        formLayout.finishRows();
        addRenderableOnly(formLayout::renderRows);
    }

    void removeRowWidget(net.minecraft.client.gui.components.events.GuiEventListener control) {
        removeWidget(control);
    }

    /** Whether the page is playing its leave transition. */
    protected final boolean isLeaving() { return transition.leaving(); }

    static Component fieldHelp(String label) {
        var key = "designer.field_help." + label;
        return Language.getInstance().has(key) ? Component.translatable(key) : null;
    }

    /**
     * One past the band at the maximum scroll position, or 0 when nothing scrolls.
     */
    private int maxScrollRow() {
        // Converts the maximum scroll pixel into the band under it, plus one.
        return formLayout.scroll.maximum() > 0 ? formLayout.bandAtPixel(formLayout.scroll.maximum()) + 1 : 0;
    }

    protected boolean usesRowScrollbar() { return true; }

    protected final double scrollFraction() {
        // Returns 0 when nothing scrolls, which also avoids dividing by zero.
        return formLayout.scroll.maximum() <= 0 ? 0 : formLayout.scroll.position() / formLayout.scroll.maximum();
    }

    protected final double scrollOffset() { return formLayout.scroll.position(); }

    /** The middle-click auto-scroll target: a hovered code editor, else the row scroll. */
    protected DesignerScroll autoScrollAt(double mouseX, double mouseY) {
        // The hit area includes the 10 px scrollbar gutter right of the content.
        if (mouseX < left || mouseX >= left + contentWidth + 10
                || mouseY < contentTop || mouseY >= editorBottom()) return null;
        // A hovered, active code editor takes precedence over the page body; pages without a row
        // scrollbar return null here.
        for (var child : children()) if (child instanceof DesignerCodeEditor code
                && code.active && code.isMouseOver(mouseX, mouseY)) return code.autoScroll();
        return usesRowScrollbar() ? formLayout.scroll : null;
    }

    /**
     * Converts a row index to its band, then to that band's pixel offset.
     */
    protected final int rowOffset(int row) { return formLayout.bandOffsets[formLayout.bandAt(row)]; }

    protected final double contentOffsetX() { return transition.contentOffsetX(); }

    protected final void scrollToFraction(double fraction) {
        // The fraction is clamped to 0..1 before it is scaled to a pixel position.
        formLayout.scroll.jump(Math.max(0, Math.min(1, fraction)) * formLayout.scroll.maximum());
        formLayout.realizeRows();
    }

    /**
     * Previous/next buttons and a page counter in the footer, at its right end when priority is set.
     */
    protected final void pagination(int page, int pages, boolean priority,
                                    Runnable previous, Runnable next) {
        // With priority the controls end at the right edge: 112 px covers two 20 px buttons, their
        // 4 px gaps, the 58 px counter and spacing.
        int buttonsLeft = priority ? left + contentWidth - 112 : left;
        int y = footerY();
        // The buttons are disabled on the first and last page; the counter below shows the page
        // 1-based.
        button(buttonsLeft, y, 20, Component.literal("‹"), previous).active = page > 0;
        button(buttonsLeft + 24, y, 20, Component.literal("›"), next).active = page + 1 < pages;
        formLayout.labels.add(new DesignerFormLayout.Label(
                Component.literal(page + 1 + "/" + pages), buttonsLeft + 48, y + 6, 58));
    }

    /** Whether the frame is short enough for compact headers. */
    protected final boolean compactHeight() { return frameHeight < 192; }

    /** The lower edge of the scrollable form, keeping clicks away from the footer. */
    protected final int editorBottom() { return footerY() - statusHeight() - 6; }

    /** Height reserved for the status strip, updated every frame. */
    private int statusHeight() { return reservedStatusHeight; }

    private void updateStatusHeight() {
        // Blank and transient statuses reserve room only for the idle readout: 14 px when it has
        // text, otherwise none. A real status gets two lines (24 px) on frames at least 200 px
        // tall, else one line (14 px).
        reservedStatusHeight = status.isBlank() || DesignerFeedback.transientStatus(status)
                ? (idleStatus().getString().isBlank() ? 0 : 14)
                : (frameHeight >= 200 ? 24 : 14);
    }

    /** The status strip's content while nothing is happening — a page's live readout. */
    protected Component idleStatus() { return Component.empty(); }

    /** The status strip's tooltip, so a quiet message may still carry detail. */
    protected Component statusTooltip(Component message) { return message; }

    /** A click on the strip; returns whether the page took it. */
    protected boolean statusClicked() { return false; }

    /**
     * Mirrors the geometry used by renderContent(). The idle badge starts at frameLeft + 8 and is
     * sized to its text, while a status card spans the frame from frameLeft + 6.
     */
    private boolean overStatus(double mouseX, double mouseY, Component message) {
        int statusTop = footerY() - statusHeight() - 3;
        int pillWidth = status.isBlank()
                ? Math.min(frameWidth - 16, font.width(message) + 26) : frameWidth - 12;
        int pillLeft = frameLeft + (status.isBlank() ? 8 : 6);
        // An empty message never counts as hovered.
        return !message.getString().isBlank() && mouseX >= pillLeft && mouseX < pillLeft + pillWidth
                && mouseY >= statusTop && mouseY < statusTop + statusHeight();
    }

    /** The action row retained below every scrollable body. */
    protected final int footerY() { return frameTop + frameHeight - footerHeight() - 3; }

    /** Footer row height, scaled with the frame height. */
    private int footerHeight() { return frameHeight < 180 ? 22 : Math.max(24, Math.min(28, frameHeight / 14)); }

    /** Re-initializes this page and restores focus to the matching text field. */
    protected void rebuild() {
        // Focus details are captured before init() replaces every widget: the field's message,
        // value, cursor and, for styled inputs, their extra state.
        var focusedField = getFocused() instanceof EditBox box ? box : null;
        var focusedMessage = focusedField == null ? net.minecraft.network.chat.Component.empty() : focusedField.getMessage();
        var focusedValue = focusedField == null ? "" : focusedField.getValue();
        int cursor = focusedField == null ? 0 : focusedField.getCursorPosition();
        var focusedStyledState = focusedField instanceof DesignerTheme.Input field ? field.state() : null;
        // page is used here as a band index. The layout receives that band's first source row and
        // the current width for the coming layout pass; an out-of-range page passes −1.
        formLayout.restoredSource = page < formLayout.bands.size() ? formLayout.bands.get(page).source() : -1;
        formLayout.restoredWidth = contentWidth;
        // Drop focus before the widgets are recreated.
        setFocused(null);
        rebuilding = true;
        // rebuilding is reset even when init() throws, so later builds still play their enter
        // transition.
        try { init(); } finally {
            rebuilding = false;
        }
        if (focusedField != null) {
            for (var child : children()) {
                // A bound input matches the new input for the same object and property. Any other
                // field matches by equal message and value, and the first match wins.
                boolean sameField = focusedField instanceof DesignerTheme.Input bound && bound.bound()
                        ? child instanceof DesignerTheme.Input replacement && bound.sameField(replacement)
                        : child instanceof EditBox box && box.getMessage().equals(focusedMessage)
                        && box.getValue().equals(focusedValue);
                if (child instanceof EditBox replacement && sameField) {
                    setFocused(replacement);
                    // The cursor is clamped to the new text length.
                    replacement.setCursorPosition(Math.min(cursor, replacement.getValue().length()));
                    if (replacement instanceof DesignerTheme.Input styled && focusedStyledState != null)
                        styled.restore(focusedStyledState);
                    else replacement.setHighlightPos(replacement.getCursorPosition());
                    break;
                }
            }
        }
    }

    /** Releases any window drag and rebuilds the page for the new size. */
    protected void repositionElements() {
        // A window drag is released before rebuilding, since the old drag geometry no longer
        // applies.
        WINDOW.release();
        rebuild();
    }

    /** Rebuilds the page and resumes row auto-scroll when the layout is unchanged. */
    protected final void refreshScrollingRows() {
        // Auto-scroll resumes only if it was scrolling the rows and the UI scale and body
        // rectangle are unchanged, so the stored marker origin still lines up with the content.
        boolean markerVisible = autoScroll.targets(formLayout.scroll);
        double markerX = autoScroll.originX(), markerY = autoScroll.originY();
        var sourceLayout = new Rect2i(left, contentTop, contentWidth, editorBottom() - contentTop);
        float originalScale = viewport.uiScale();
        rebuild();
        if (markerVisible && originalScale == viewport.uiScale() && sourceLayout.getX() == left
                && sourceLayout.getY() == contentTop && sourceLayout.getWidth() == contentWidth
                && sourceLayout.getHeight() == editorBottom() - contentTop)
            autoScroll.start(formLayout.scroll, markerX, markerY);
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // One nanoTime stamp per frame drives auto-scroll, edge scrolling and scroll animation.
        long frame = System.nanoTime();
        if (feedback.observe(status, Util.getMillis())) status = "";
        updateStatusHeight();
        // The scroll range is the bottom offset of the last band against a body height of at least
        // 1 px.
        formLayout.scroll.extent(formLayout.bandOffsets[formLayout.bandOffsets.length - 1],
                Math.max(1, editorBottom() - contentTop));
        if (autoScroll.active()) {
            // Auto-scroll only runs while this screen is active and uncovered.
            if (minecraft.isWindowActive() && minecraft.screen == this
                    && popup == null && !transition.leaving()) {
                // Auto-scroll gets the pointer in layout coordinates and the seconds since the
                // last frame, or 0 on the first frame.
                autoScroll.advance(mouseY / viewport.uiScale(),
                        lastScrollFrame == 0 ? 0 : (frame - lastScrollFrame) / 1_000_000_000d);
            } else {
                autoScroll.stop();
            }
        }
        // While an output is dragged over the body, hovering within 18 px of its top or bottom
        // scrolls at 180 px per second. The frame time is capped at 0.05 s, so one step is at most
        // 9 px.
        if (outputs.outputTransfer != null && lastScrollFrame != 0
                && mouseX / viewport.uiScale() >= left
                && mouseX / viewport.uiScale() < left + contentWidth) {
            double guiY = mouseY / viewport.uiScale();
            int scrollDirection = guiY < contentTop + 18 ? -1 : (guiY > editorBottom() - 18 ? 1 : 0);
            formLayout.scroll.by(scrollDirection * Math.min(0.05,
                    (frame - lastScrollFrame) / 1_000_000_000d) * 180d);
        }
        // Scroll animation pauses while a popup is open, the scrollbar is dragged or the page is
        // leaving.
        if (lastScrollFrame != 0 && popup == null && !scrollbarDragging && !transition.leaving()) {
            formLayout.scroll.advance((frame - lastScrollFrame) / 1_000_000_000d,
                    DesignerPreferences.animate());
            formLayout.realizeRows();
        }
        lastScrollFrame = frame;
        // Flushing before and after the scaled pose keeps batched drawing from the unscaled and
        // scaled parts apart.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().scale(viewport.uiScale(), viewport.uiScale(), 1);
        try {
            // Content draws in layout coordinates, so the mouse position is divided by the UI
            // scale.
            renderContent(graphics, (int) (mouseX / viewport.uiScale()),
                    (int) (mouseY / viewport.uiScale()), partialTick);
            if (autoScroll.active()) DesignerTheme.autoScrollMarker(graphics,
                    (int) Math.round(autoScroll.originX()), (int) Math.round(autoScroll.originY()),
                    autoScroll.direction());
            var tutorial = DesignerTutorialScreen.current(this);
            // The tutorial overlay is hidden while JEI drags an ingredient.
            if (tutorial != null && !jeiDragging) tutorial.render(this, graphics,
                    (int) (mouseX / viewport.uiScale()), (int) (mouseY / viewport.uiScale()));
        } finally {
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        var titleFont = DesignerFonts.title();
        // The title is cut to titleWidth and starts further right when the back icon is present.
        graphics.drawString(titleFont, titleFont.plainSubstrByWidth(title.getString(),
                Math.max(1, titleWidth)),
                frameLeft + (returnButton ? 54 : 28), frameTop + 9, FOREGROUND, false);
        for (var row : formLayout.labels) {
            // Scrolling labels are skipped here, and so is a label whose text is exactly
            // "designer.", the result of tr() on an empty key.
            if (row.scrolling || row.text.getString().equals("designer.")) continue;
            var lines = row.lines;
            for (int line = 0; line < Math.min(row.maxLines, lines.size()); line++)
                graphics.drawString(font, lines.get(line), row.x, row.y + line * 10, MUTED, false);
            // The full label text becomes a tooltip only when the label is hovered and wider than
            // its slot.
            if (mouseX >= row.x && mouseX < row.x + row.width && mouseY >= row.y - 3
                    && mouseY < row.y + 12 && font.width(row.text) > row.width)
                graphics.renderTooltip(font, font.split(row.text, Math.min(300, layoutWidth - 30)), mouseX, mouseY);
        }
        for (var child : children()) {
            // Stack buttons show their hover details except during an output transfer; machine
            // entries always do. Both must lie in the revealed part of the body.
            if (outputs.outputTransfer == null && child instanceof DesignerStackButton button
                    && button.isHovered() && visibleControl(button, mouseY)) {
                button.renderDetails(graphics, mouseX, mouseY);
            } else if (child instanceof DesignerMachineEntryButton machine
                    && machine.isHovered() && visibleControl(machine, mouseY)) {
                machine.renderDetails(graphics, mouseX, mouseY);
            }
        }
        // The inventory and the window edges use the geometry scale rather than the UI scale.
        float inventoryScale = viewport.geometryScale() / viewport.uiScale();
        if (inventoryVisible()) {
            graphics.pose().pushPose();
            graphics.pose().scale(inventoryScale, inventoryScale, 1);
            inventory.render(graphics, (int) (mouseX / inventoryScale), (int) (mouseY / inventoryScale));
            graphics.pose().popPose();
        }
        // The scrollbar appears only when something scrolls. It is highlighted while dragged or
        // while the pointer is in its 10 px gutter.
        if (maxScrollRow() > 0 && usesRowScrollbar()) {
            var thumb = scrollThumb();
            DesignerTheme.scrollbar(graphics, left + contentWidth + 2, contentTop, 7,
                    editorBottom() - contentTop, thumb.getY(), thumb.getHeight(),
                    scrollbarDragging || mouseX >= left + contentWidth && mouseX < left + contentWidth + 10);
        }
        // The status strip sits directly above the footer.
        var shown = status.isBlank() ? idleStatus() : statusMessage(status);
        if (!shown.getString().isBlank()) {
            int y = footerY() - statusHeight() - 3;
            // The idle readout is drawn as a badge sized to its text; a real status is drawn as a
            // full-width card.
            if (status.isBlank()) DesignerTheme.badge(graphics, shown, frameLeft + 8, y,
                    Math.min(frameWidth - 16, font.width(shown) + 26), false);
            else {
                DesignerTheme.panel(graphics, "card", frameLeft + 6, y, frameWidth - 12, statusHeight());
                boolean failed = DesignerFeedback.error(status);
                int tone = failed ? DesignerTheme.colors().error() : FOREGROUND;
                if (failed) DesignerTheme.errorFrame(graphics, frameLeft + 6, y, frameWidth - 12, statusHeight());
                // Marking happens during drawing, so fields are flagged as soon as an error status
                // is shown.
                markInvalidFields(failed);
                DesignerTheme.statusIcon(graphics, frameLeft + 13, y + 4,
                        failed ? DesignerTheme.Symbol.WARNING : DesignerTheme.Symbol.DOT,
                        failed ? tone : ACCENT);
                var lines = font.split(shown, frameWidth - 42);
                // Two lines fit when the strip is at least 24 px tall, otherwise one; longer text
                // is left to the tooltip.
                for (int line = 0; line < Math.min(statusHeight() >= 24 ? 2 : 1, lines.size()); line++)
                    graphics.drawString(font, lines.get(line), frameLeft + 28,
                            y + 3 + line * 9, tone, false);
            }
            if (overStatus(mouseX, mouseY, shown)) graphics.renderTooltip(font,
                    font.split(statusTooltip(shown), Math.min(400, layoutWidth - 20)), mouseX, mouseY);
        }
        if (popup != null) popup.render(graphics, mouseX, mouseY);
        // The pointer takes a resize cursor over window edges, unless a popup or auto-scroll is
        // active; 0 restores the default.
        DesignerCursor.update(minecraft.getWindow().getWindow(),
                popup == null && !autoScroll.active() ? WINDOW.edgeAt(
                        mouseX / inventoryScale, mouseY / inventoryScale) : 0);
        // During a tray drag every drop target is outlined as accepting or rejecting the dragged
        // stack. A context hint says whether a drop would add, replace or be refused.
        if (inventory.isDragging()) {
            for (var target : ghosts.targets) {
                var area = ghosts.visibleTargetArea(target);
                boolean valid = target.accepts.test(inventory.dragged());
                DesignerTheme.dropTarget(graphics, area.getX(), area.getY(), area.getWidth(), area.getHeight(),
                        valid, target.replacing, area.contains(mouseX, mouseY));
                if (DesignerPreferences.enabled("context_hints") && area.contains(mouseX, mouseY))
                    graphics.renderTooltip(font, tr(valid ? (target.replacing
                            ? "drag_replace" : "drag_add") : "drag_reject"), mouseX, mouseY);
            }
        }
        outputs.renderDrag(graphics, mouseX, mouseY);
        // Unpinned windows draw a three-step resize grip in the bottom-right corner. They also
        // show a move hint over the title area when it is not covering a control.
        if (!WINDOW.pinned()) {
            int cornerX = frameLeft + frameWidth - 3, cornerY = frameTop + frameHeight - 3;
            for (int segment = 0; segment < 3; segment++) {
                graphics.fill(cornerX - segment * 3 - 1, cornerY - 1, cornerX - segment * 3, cornerY, MUTED);
                graphics.fill(cornerX - 1, cornerY - segment * 3 - 1, cornerX, cornerY - segment * 3, MUTED);
            }
            if (DesignerPreferences.enabled("context_hints") && popup == null && mouseX >= frameLeft + 28
                    && mouseX < frameLeft + 28 + titleWidth && mouseY >= frameTop + 4 && mouseY < frameTop + 25
                    && children().stream().noneMatch(child -> child.isMouseOver(mouseX, mouseY)))
                graphics.renderTooltip(font, font.split(tr("window_move_help"),
                        Math.min(300, layoutWidth - 30)), mouseX, mouseY);
        }
        feedback.render(graphics, left, editorBottom(), contentWidth, Util.getMillis());
    }

    /** Scrolling controls count as visible only inside the revealed part of the body. */
    private boolean visibleControl(net.minecraft.client.gui.components.events.GuiEventListener listener, double mouseY) {
        // Non-scrolling controls always count. Scrolling ones count only inside the part of the
        // body revealed so far. Example: a 200 px body at reveal 0.5 accepts only its top 100 px.
        return !formLayout.scrollingControls.contains(listener) || mouseY >= contentTop
                && mouseY < contentTop + (editorBottom() - contentTop)
                * transition.reveal();
    }

    public java.util.Optional<net.minecraft.client.gui.components.events.GuiEventListener> getChildAt(
            double mouseX, double mouseY) {
        // Picks the first child in registration order that is under the pointer and visible, so
        // hidden scrolling controls cannot take clicks.
        return children().stream().filter(child -> child.isMouseOver(mouseX, mouseY)
                && visibleControl(child, mouseY)).findFirst();
    }

    static Component statusMessage(String status) {
        // Validation can nest one typed localization under its owning field or application scope.
        var nested = status.split("\\|", 3);
        if (nested.length == 3 && nested[0].equals("designer.error.migration_invalid")) {
            var detail = statusMessage(nested[2]);
            if (nested[2].startsWith("designer.error.operation_detail|"))
                detail = Component.literal(nested[2].substring(
                        "designer.error.operation_detail|".length()));
            return Component.translatable(nested[0], nested[1], detail);
        }
        // Operation details carry raw text, alone or nested.
        if (status.startsWith("designer.error.operation_detail|"))
            return Component.translatable("designer.error.operation_detail",
                    status.substring("designer.error.operation_detail|".length()));
        // The −1 limit keeps trailing empty parts, so the part counts below stay exact. Example:
        // "designer.error.field_range|speed|0|10" gives four parts, formatted as tr("speed") with
        // "0" and "10".
        var fields = status.split("\\|", -1);
        if (fields.length == 4 && fields[0].equals("designer.error.field_range"))
            return Component.translatable(fields[0], tr(fields[1]), fields[2], fields[3]);
        // Field messages name the rejected field by its label.
        if (fields.length == 2 && fields[0].startsWith("designer.error.field_"))
            return Component.translatable(fields[0], tr(fields[1]));
        if (fields.length == 3 && fields[0].equals("designer.error.field_type"))
            return Component.translatable(fields[0], tr(fields[1]), fields[2]);
        // Dangling references are addressed by their page field, then the missing target.
        if (fields.length == 3 && fields[0].equals("designer.error.field_reference"))
            return Component.translatable(fields[0], tr(fields[1]), fields[2]);
        if (fields.length == 2 && fields[0].equals("designer.located"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 2 && fields[0].startsWith("designer.error.preview_"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 2 && fields[0].equals("designer.error.flower_entity_tag"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 2 && fields[0].equals("designer.error.browser_read"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 4 && fields[0].equals("designer.error.setting_range"))
            return Component.translatable(fields[0], tr(fields[1]), fields[2], fields[3]);
        if (fields.length == 3 && fields[0].equals("designer.error.json_line"))
            return Component.translatable(fields[0], fields[1], fields[2]);
        if (fields.length == 2 && fields[0].equals("designer.error.setting"))
            return Component.translatable(fields[0], tr(fields[1]));
        if (fields.length == 2 && fields[0].equals("designer.error.machine_migration_field"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 2 && fields[0].equals("designer.error.shared_recipe_conflict"))
            return Component.translatable(fields[0], fields[1]);
        if (fields.length == 2 && fields[0].startsWith("designer.error.theme_")) {
            // Theme errors name either a color channel or a theme field.
            var color = "designer.theme.color." + fields[1];
            // A theme colour translation is tried first, then a theme field; if neither exists,
            // the raw name is shown.
            if (!Language.getInstance().has(color)) color = "designer.theme.field." + fields[1];
            var subject = Language.getInstance().has(color) ? tr(color) : Component.literal(fields[1]);
            return Component.translatable(fields[0], subject);
        }
        if (fields.length == 2 && fields[0].equals("designer.error.preference_field")) {
            var name = "designer.settings_" + fields[1];
            var label = Language.getInstance().has(name) ? tr(name) : Component.literal(fields[1]);
            return Component.translatable(fields[0], label);
        }
        // Plain "Invalid setting: <name>" text is turned into the translated setting error.
        if (status.startsWith("Invalid setting: ")) return Component.translatable("designer.error.setting",
                tr(status.substring("Invalid setting: ".length())));
        // Any other error key with extra parts passes them as raw arguments. Other "designer."
        // strings are translated, and anything else is shown as literal text.
        return fields[0].startsWith("designer.error.") && fields.length > 1 ? Component.translatable(
                        fields[0], Arrays.copyOfRange(fields, 1, fields.length))
                : status.startsWith("designer.") ? tr(status) : Component.literal(status);
    }

    private void markInvalidFields(boolean failed) {
        // Only error statuses mark fields, once per distinct status.
        if (!failed || status.equals(markedStatus)) return;
        markedStatus = status;
        String[] parts = status.split("\\|", -1);
        if (parts.length < 2) return;
        // Marks the inputs whose label matches the field named by the status.
        var label = tr(parts[0].startsWith("designer.error.theme_")
                ? "theme.color." + parts[1] : parts[1]);
        for (var child : children()) if (child instanceof DesignerTheme.Input field &&
                field.getMessage().equals(label)) field.invalid(true);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop alpha is the backdrop preference times 255, placed in the top byte.
        // Example: 0.5 gives 127, so the colour is 0x7F080D15.
        graphics.fill(0, 0, layoutWidth, layoutHeight, (int) (DesignerPreferences.number("backdrop") * 255) << 24 | 0x080d15);
        DesignerTheme.panel(graphics, "panel", frameLeft, frameTop, frameWidth, frameHeight);
        // A 23 px header card, then the designer item icon, moved right past the back icon when
        // present.
        DesignerTheme.panel(graphics, "card", frameLeft + 4, frameTop + 4, frameWidth - 8, 23);
        graphics.renderItem(new ItemStack(ModItems.BEE_DESIGNER.get()), frameLeft + (returnButton ? 32 : 8), frameTop + 8);
        // A 1 px divider sits 5 px above the footer row.
        graphics.fill(frameLeft + 6, footerY() - 5, frameLeft + frameWidth - 6,
                footerY() - 4, DesignerTheme.colors().border());
    }

    /**
     * A wrapped text row without controls.
     */
    protected void note(String label, Component text) {
        // The height is estimated when the row is declared. A labelled note assumes 60% of the
        // content width minus 8, an unlabelled one the full width minus 8. Example: three wrapped
        // lines give 36 px and a 3-line limit.
        int noteWidth = label.isBlank() ? contentWidth - 8 : Math.max(60, contentWidth * 60 / 100 - 8);
        int noteHeight = Math.max(20, font.split(text, Math.max(1, noteWidth)).size() * 10 + 6);
        rows.add(new Row(label, (x, y, width) -> formLayout.labels.add(
                new DesignerFormLayout.Label(text, x + 4, y + 4, width - 8, Math.max(1, noteHeight / 10))),
                noteHeight, true));
    }

    /** A note at fixed coordinates, as many lines as its height holds. */
    final void fixedNote(Component text, int x, int y, int width, int height) {
        // Line count from height: 36 px holds (36 − 6) / 10 = 3 lines. The label scrolls only when
        // it is created during row creation.
        formLayout.labels.add(new DesignerFormLayout.Label(text, x + 4, y + 4, width - 8,
                Math.max(1, (height - 6) / 10), formLayout.creatingRows));
    }

    protected void section(String name) {
        // Later anchors belong to this section; plain sections never collapse.
        buildingGroup = name;
        anchor(name);
        // Headers are 16 px tall on compact frames, otherwise 20.
        int headerHeight = compactHeight() ? 16 : 20;
        formLayout.groupStarts.add(rows.size());
        rows.add(new Row("", (x, y, width) -> {
            formLayout.sections.add(new Rect2i(x, y, width, headerHeight - 2));
            formLayout.labels.add(new DesignerFormLayout.Label(option(name).copy()
                    .withStyle(style -> style.withBold(true)).withColor(FOREGROUND & 0xFFFFFF),
                    x + 6, y + 4, width - 12, 1, true));
        }, headerHeight));
    }

    /** A collapsible group, or a plain section when collapsing is disabled. */
    protected final void group(String name, Runnable contents) { group(name, false, contents); }

    protected final void group(String name, boolean startsCollapsed, Runnable contents) {
        // With collapsing disabled, a group is a plain section and keeps no collapse state.
        if (!DesignerPreferences.enabled("collapse_sections")) {
            section(name);
            contents.run();
            return;
        }
        buildingGroup = name;
        anchor(name);
        var key = locationScope + "/" + name;
        // startsCollapsed is honoured only the first time the key is seen on this screen, so a
        // group the user expanded stays open through rebuilds.
        if (initializedGroups.add(key) && startsCollapsed) collapsedGroups.add(key);
        int collapseFromRow = rows.size();
        formLayout.groupStarts.add(collapseFromRow);
        rows.add(new Row("", (x, y, width) -> {
            formLayout.sections.add(new Rect2i(x, y, width, 20));
            addRenderableWidget(new DesignerTheme.GroupHeader(x, y, width, option(name),
                    !collapsedGroups.contains(key), () -> {
                        if (!collapsedGroups.remove(key)) collapsedGroups.add(key);
                        rebuild();
                    }));
        }, 22));
        contents.run();
        if (collapsedGroups.contains(key)) {
            // Collapsing keeps only the header: the rows and group starts added by contents are
            // dropped after they were built, so their anchors are recorded first.
            rows.subList(collapseFromRow + 1, rows.size()).clear();
            formLayout.groupStarts.tailSet(collapseFromRow + 1, true).clear();
            // Locations inside the collapsed group point at its header.
            locationGroups.forEach((location, locationKey) -> {
                // Anchors inside this group are redirected to the header row, so locating them
                // lands on the header.
                if (locationKey.equals(key)) locations.put(location, collapseFromRow);
            });
        }
    }

    /** A recipe header with edit and delete buttons. */
    void recipeHeading(Component label, String id,
                       Runnable edit, Runnable remove) {
        // Anchored by the recipe id, so focusLocation() can jump to this heading.
        anchor(id);
        formLayout.groupStarts.add(rows.size());
        rows.add(new Row("", (x, y, width) -> {
            formLayout.sections.add(new Rect2i(x, y, width, 24));
            formLayout.labels.add(new DesignerFormLayout.Label(label.copy()
                    .withColor(FOREGROUND & 0xFFFFFF), x + 4, y + 6,
                    Math.max(40, width - 110), 1, true));
            button(x + width - 100, y + 1, 68, tr("edit_entry"), edit).setTooltip(
                    Tooltip.create(Component.literal(id)));
            var delete = addRenderableWidget(new DesignerTheme.Icon(x + width - 26, y + 1,
                    DesignerTheme.Symbol.DELETE, remove));
            delete.setTooltip(Tooltip.create(Component.translatable(
                    "designer.remove_named_recipe", label.getString()).append("\n" + id)));
            // The layout receives each heading's y and delete icon.
            formLayout.recipeHeaders.add(new DesignerFormLayout.RecipeHeader(y, delete));
        }, 26));
    }

    /** A header with an edit button. */
    void overviewHeading(Component label, Runnable selectSources) {
        // Starts a new group band but records no anchor.
        formLayout.groupStarts.add(rows.size());
        rows.add(new Row("", (x, y, width) -> {
            formLayout.sections.add(new Rect2i(x, y, width, 22));
            formLayout.labels.add(new DesignerFormLayout.Label(label.copy()
                    .withColor(FOREGROUND & 0xFFFFFF), x + 7, y + 6, Math.max(40, width - 84),
                    1, true));
            button(x + width - 72, y + 1, 68, tr("edit_entry"), selectSources);
        }, 24));
    }

    void outputHeading(Component label, JsonArray outputs, JsonObject output) {
        this.outputs.outputHeading(label, outputs, output);
    }

    /** An output header with only a remove button, for outputs the page lists in a fixed order. */
    void outputHeading(Component label, Runnable remove) {
        formLayout.groupStarts.add(rows.size());
        rows.add(new Row("", (x, y, width) -> {
            formLayout.sections.add(new Rect2i(x, y, width, 28));
            formLayout.labels.add(new DesignerFormLayout.Label(label.copy()
                    .withColor(FOREGROUND & 0xFFFFFF), x + 7, y + 7, Math.max(40, width - 84),
                    1, true));
            var removeButton = button(x + width - 72, y + 3, 68, tr("remove_output"), remove);
            removeButton.setTooltip(Tooltip.create(Component.translatable(
                    "designer.remove_named_output", label.getString())));
            // Recorded like a recipe header, with the remove button standing in for the delete
            // icon.
            formLayout.recipeHeaders.add(new DesignerFormLayout.RecipeHeader(y, removeButton));
        }, 30));
    }

    void virtualOutputItem(int x, int y, int width, ItemStack stack, String label,
            java.util.function.Consumer<ItemStack> chosen, JsonArray outputs, JsonObject output) {
        this.outputs.virtualOutputItem(x, y, width, stack, label, chosen, outputs, output);
    }

    /** Prefix for the locations recorded by anchor(). */
    protected final void scope(String group) { locationScope = group; }

    /** Records the next row as the target of a location under the current scope. */
    protected final void anchor(String name) {
        // Example: scope "bee" and name "size" give "bee/size"; an empty name records the scope
        // itself. The value is rows.size(), the index the next added row will take.
        var bestLocation = locationScope;
        if (!name.isEmpty()) {
            bestLocation = locationScope.isEmpty() ? name : locationScope + "/" + name;
        }
        locations.putIfAbsent(bestLocation, rows.size());
        // Remember the group so focusing the location can expand it.
        if (!buildingGroup.isBlank()) locationGroups.put(bestLocation, locationScope + "/" + buildingGroup);
    }

    /**
     * Resolves the location to a row, scrolls its band into view and highlights it for 8 seconds.
     * Returns false when the location is unknown or nothing is laid out.
     */
    final boolean focusLocation(String location, boolean modalError) {
        // A collapsed section that hides the destination must expand before it can be framed.
        var group = locationGroups.get(location);
        // Rebuilding after expanding makes the hidden rows exist before their index is used.
        if (group != null && collapsedGroups.remove(group)) rebuild();
        var index = locations.get(location);
        // Fall back to the last path segment, then to the enclosing paths.
        if (index == null) index = locations.get(
                location.substring(location.lastIndexOf('/') + 1));
        if (index == null) for (var candidate = location; index == null && candidate.contains("/"); ) {
            candidate = candidate.substring(0, candidate.lastIndexOf('/'));
            index = locations.get(candidate);
        }
        if (index == null || formLayout.bands.isEmpty()) return false;
        transition.settle();
        int source = 0;
        while (source + 1 < formLayout.bands.size() && formLayout.bands.get(source + 1).source() <= index) source++;
        // Up to 12 px of space is kept above the band, but only as much as the body has beyond the
        // band's height.
        int margin = Math.min(12, Math.max(0, editorBottom() - contentTop - formLayout.bands.get(source).height()));
        formLayout.scroll.jump(Math.max(0, formLayout.bandOffsets[source] - margin));
        formLayout.realizeRows();
        // For a band taller than the view, scroll its first fitting control in the anchored cell into view.
        realizeRegion: if (formLayout.bands.get(source).height() > editorBottom() - contentTop) {
            var anchor = formLayout.bands.get(source).cell(index);
            int anchorLeft = left + (anchor == null ? 0 : anchor.x());
            int anchorRight = anchorLeft + (anchor == null ? contentWidth : anchor.width());
            for (var row : formLayout.rowViews.get(source).widgets()) {
                var control = row.widget();
                // Picks the first visible control inside the anchored cell that is short enough to
                // fit the body, then scrolls just enough to bring it fully into view.
                if (!control.visible || control.getX() < anchorLeft || control.getRight() > anchorRight
                        || control.getHeight() > editorBottom() - contentTop) continue;
                int correction = control.getBottom() > editorBottom() ? control.getBottom() - editorBottom()
                        : control.getY() < contentTop ? control.getY() - contentTop : 0;
                if (correction != 0) {
                    formLayout.scroll.jump(formLayout.scroll.position() + correction);
                    formLayout.realizeRows();
                }
                break realizeRegion;
            }
        }
        highlightedSource = index;
        highlightedError = modalError;
        // While a tutorial is shown, a jump that is not an error gets no highlight.
        highlightUntil = modalError || DesignerTutorialScreen.current(this) == null
                ? Util.getMillis() + 8000 : 0;
        if (modalError) {
            var region = formLayout.bands.get(source).cell(index);
            int regionWidth = region == null ? contentWidth : region.width();
            int regionLeft = left + (region == null ? 0 : region.x());
            // A row can contain several editable values; invalidate only the declared anchor span.
            for (var row : formLayout.rowViews.get(source).widgets()) {
                if (row.widget() instanceof DesignerTheme.Input field && field.getX() >= regionLeft
                        && field.getX() < regionLeft + regionWidth) {
                    field.invalid(true);
                    setFocused(field);
                }
            }
        }
        return true;
    }

    /** The visible part of a location's cell, or null when it is scrolled out of view. */
    final Rect2i locationBounds(String location) {
        // Returns the visible slice of the first band holding the location's cell, clipped to the
        // body.
        var index = locations.get(location);
        if (index == null) return null;
        for (int cell = 0; cell < formLayout.bands.size(); cell++) {
            var region = formLayout.bands.get(cell).cell(index);
            if (region == null) continue;
            int top = Math.max(contentTop, contentTop + formLayout.bandOffsets[cell] - (int) formLayout.scroll.position());
            int bottom = Math.min(editorBottom(), contentTop + formLayout.bandOffsets[cell + 1] - (int) formLayout.scroll.position());
            return bottom <= top ? null : new Rect2i(left + region.x(), top, region.width(), bottom - top);
        }
        return null;
    }

    /** Expands a top-level group and keeps it from starting collapsed. */
    final void expandGroup(String name) {
        // The key "/" + name matches groups built with an empty scope. Marking it initialized
        // keeps startsCollapsed from applying again.
        initializedGroups.add("/" + name);
        if (collapsedGroups.remove("/" + name)) rebuild();
    }

    protected void virtualItem(int x, int y, int width, ItemStack fallback, String id,
                               java.util.function.Consumer<ItemStack> chosen) {
        virtualItem(x, y, width, fallback, id, chosen, false);
    }

    protected void virtualItem(int x, int y, int width, ItemStack fallback, String id,
                               java.util.function.Consumer<ItemStack> chosen, boolean choosesEmpty) {
        // The button is fitted to its content first, and the drop target then takes its actual
        // width and a 20 px height.
        var button = addRenderableWidget(new DesignerStackButton(x, y, width, fallback, id,
                () -> minecraft.setScreen(new BeeDesignerItemPicker(this, chosen, choosesEmpty))).fitted());
        // A drop replaces the value only when a fallback stack is shown; dropped stacks are copied
        // with a count of 1.
        ghost(x, y, button.getWidth(), 20, !fallback.isEmpty(), stack -> stack instanceof ItemStack,
                stack -> chosen.accept(((ItemStack) stack).copyWithCount(1)));
    }

    /** Shows an existing read-only resource reference without requiring file navigation. */
    void resourceView(JsonObject reference, boolean previewTexture) {
        // The press action is empty; the row only displays the reference.
        rows.add(new Row("preview", (x, y, width) -> addRenderableWidget(
                new DesignerResourceButton(x, y, width, reference, previewTexture, () -> { }))));
    }

    protected void ghost(int x, int y, int width, java.util.function.Predicate<Object> accepts,
                         java.util.function.Consumer<Object> chosen) {
        ghost(x, y, width, 20, accepts, chosen);
    }

    protected void ghost(int x, int y, int width, int height, java.util.function.Predicate<Object> accepts,
                         java.util.function.Consumer<Object> chosen) {
        // Targets registered without the flag are treated as replacing.
        ghost(x, y, width, height, true, accepts, chosen);
    }

    /** Registers a drop target for dragged inventory items; replacing marks whether a drop replaces the value. */
    protected void ghost(int x, int y, int width, int height, boolean replacing,
                         java.util.function.Predicate<Object> accepts, java.util.function.Consumer<Object> chosen) {
        ghosts.add(x, y, width, height, replacing, accepts, chosen);
    }

    public List<GhostTarget> ghostTargets() { return ghosts.ghostTargets(); }

    final Rect2i ghostTargetBounds(Rect2i local) {
        return ghosts.ghostTargetBounds(local);
    }

    /**
     * Whether a dropdown popup is open.
     */
    protected final boolean hasDropdown() { return popup != null; }

    protected final void renderDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (popup != null) popup.render(graphics, mouseX, mouseY);
    }

    /**
     * The editor frame in screen coordinates.
     */
    public Rect2i editorBounds() { return screenArea(new Rect2i(frameLeft, frameTop, frameWidth, frameHeight)); }

    public Rect2i popupBounds() {
        // Returns an empty rectangle when no popup is open.
        return popup == null ? new Rect2i(0, 0, 0, 0) : screenArea(popup.bounds());
    }

    /** Set while JEI drags an ingredient; stops auto-scroll. */
    public void jeiDragging(boolean active) {
        jeiDragging = active;
        if (active) autoScroll.stop();
    }

    public boolean isJeiDragging() { return jeiDragging; }

    /** A visible control's bounds, clipped to the body when the control scrolls. */
    final Rect2i controlBounds(AbstractWidget control) {
        // Returns null for a missing, hidden or unregistered control. Scrolling controls are
        // clipped to the body, and a control scrolled fully out returns null.
        if (control == null || !control.visible || !children().contains(control)) return null;
        int top = control.getY(), bottom = control.getBottom();
        if (formLayout.scrollingControls.contains(control)) {
            top = Math.max(contentTop, top);
            bottom = Math.min(editorBottom(), bottom);
        }
        return bottom > top ? new Rect2i(control.getX(), top,
                control.getWidth(), bottom - top) : null;
    }

    /** The item tray's bounds, empty while it is hidden. */
    public Rect2i inventoryBounds() {
        // The tray lives in geometry coordinates, so its bounds go through geometryArea; when
        // hidden it reports an empty rectangle.
        return inventoryVisible() ? viewport.geometryArea(inventory.bounds()) : new Rect2i(0, 0, 0, 0);
    }

    public Rect2i inventorySlotBounds(int slot) {
        return inventoryVisible() ? viewport.geometryArea(inventory.slotBounds(slot)) : new Rect2i(0, 0, 0, 0);
    }

    /** Applies the viewport transform to an area in layout coordinates. */
    final Rect2i screenArea(Rect2i native_) { return viewport.screenArea(native_); }

    /** Whether an inventory item is being dragged. */
    protected final boolean isInventoryDragging() { return inventory.isDragging(); }

    /**
     * Whether the window is being moved or resized.
     */
    protected final boolean isWindowDragging() { return WINDOW.dragging(); }

    /**
     * Converts a dragged object into the JSON selection used by the editor.
     */
    static JsonObject selection(Object value) {
        // Uses the level's registry access, so a level must be loaded.
        return BeeDesignerSelections.selection(value, Minecraft.getInstance().level.registryAccess());
    }

    @Override public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click that stops auto-scroll does nothing else. Its button is remembered so the
        // matching release and drags are swallowed too.
        if (autoScroll.stop()) {
            autoScrollStoppedButton = button;
            return true;
        }
        var tutorial = DesignerTutorialScreen.current(this);
        if (tutorial != null && !jeiDragging && tutorial.click(this, mouseX / viewport.uiScale(),
                mouseY / viewport.uiScale(), button)) {
            return true;
        }
        // Input is swallowed while the page is leaving.
        if (transition.leaving()) return true;
        double unscaledY = mouseY / viewport.uiScale();
        // Settling the transition and stopping scroll motion fixes positions before hit testing.
        transition.settle();
        formLayout.scroll.stop();
        double contentX = contentX(mouseX / viewport.uiScale(), unscaledY);
        // A middle click starts auto-scroll only when no popup, drag, window drag or output
        // transfer is active and autoScrollAt() finds a target.
        if (button == 2 && popup == null && !isDragging() && !inventory.isDragging()
                && !WINDOW.dragging() && outputs.outputTransfer == null && autoScroll.start(autoScrollAt(contentX, unscaledY),
                contentX, unscaledY)) return true;
        return clickContent(contentX, unscaledY, button);
    }

    protected boolean clickContent(double mouseX, double mouseY, int button) {
        // An open popup takes every click and is dropped once it reports closed.
        if (popup != null) {
            var current = popup;
            current.click(mouseX, mouseY, button);
            if (current.closed()) popup = null;
            return true;
        }
        // Window edges resize the window; the title bar, outside any control, moves it.
        if (button == 0 && !inventory.isDragging()) {
            if (overStatus(mouseX, mouseY, status.isBlank() ? idleStatus() : statusMessage(status))
                    && statusClicked()) return true;
            // Window edges are tested in geometry coordinates, which is why the pointer is divided
            // by the ratio of geometry scale to UI scale.
            float geometryGrip = viewport.geometryScale() / viewport.uiScale();
            var edge = WINDOW.edgeAt(mouseX / geometryGrip, mouseY / geometryGrip);
            if (edge != 0 && WINDOW.press(edge, mouseX / geometryGrip, mouseY / geometryGrip)) return true;
            // A press in the title bar that misses every control starts a window move, passed to
            // WINDOW.press as edge code 16.
            if (children().stream().noneMatch(child -> child.isMouseOver(mouseX, mouseY))
                    && mouseX >= frameLeft + 4 && mouseX < frameLeft + frameWidth - 4
                    && mouseY >= frameTop + 4 && mouseY < frameTop + 27
                    && WINDOW.press(16, mouseX / geometryGrip, mouseY / geometryGrip)) return true;
        }
        if (button == 0 && usesRowScrollbar() && maxScrollRow() > 0 && mouseX >= left + contentWidth
                && mouseX < left + contentWidth + 9 && mouseY >= contentTop && mouseY < editorBottom()) {
            scrollbarDragging = true;
            var thumb = scrollThumb();
            // Grabbing the thumb keeps its offset; a click on the track centres the thumb on the
            // pointer and jumps there.
            scrollbarOffset = thumb.contains((int) mouseX, (int) mouseY)
                    ? mouseY - thumb.getY() : thumb.getHeight() / 2d;
            scrollTo(mouseY);
            return true;
        }
        // The tray converts the pointer into geometry coordinates.
        if (inventoryVisible() && inventory.press(mouseX * viewport.uiScale() / viewport.geometryScale(),
                mouseY * viewport.uiScale() / viewport.geometryScale(), button)) return true;
        var child = getChildAt(mouseX, mouseY);
        if (child.isPresent() && child.get().mouseClicked(mouseX, mouseY, button)) {
            // If the click changed the screen or rebuilt the widgets, the pressed child is stale
            // and is not focused.
            if (minecraft.screen != this || !children().contains(child.get())) return true;
            setFocused(child.get());
            if (button == 0) setDragging(true);
            return true;
        }
        return false;
    }

    @Override public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Swallows the release of the click that stopped auto-scroll.
        if (autoScrollStoppedButton == button) {
            autoScrollStoppedButton = -1;
            return true;
        }
        if (autoScroll.active() && button == 2) return true;
        return releaseContent(contentX(mouseX / viewport.uiScale(), mouseY / viewport.uiScale()),
                mouseY / viewport.uiScale(), button);
    }

    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Releasing an output transfer always consumes the click; with no target under the pointer
        // it reports that in the status.
        if (button == 0 && outputs.outputTransfer != null) {
            var transfer = outputs.outputTransfer;
            outputs.outputTransfer = null;
            setDragging(false);
            if (ghosts.drop(mouseX, mouseY, transfer)) return true;
            status = "designer.status.output_no_target";
            return true;
        }
        // A stack button that has an output press pending gets the release itself.
        if (button == 0 && getFocused() instanceof DesignerStackButton stack && stack.outputPressed()) {
            setDragging(false);
            return stack.mouseReleased(mouseX, mouseY, button);
        }
        if (button == 0 && WINDOW.dragging()) {
            WINDOW.release();
            return true;
        }
        // Any other release ends scrollbar dragging.
        scrollbarDragging = false;
        if (button == 0 && inventory.isDragging()) {
            // The tray hands back the dragged stack, which is offered to the drop targets at the
            // pointer.
            var stack = inventory.release();
            if (ghosts.drop(mouseX, mouseY, stack)) return true;
            status = "designer.status.drag_no_target";
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override public final boolean mouseScrolled(double mouseX, double mouseY, double rawHorizontal,
                                                 double rawVertical) {
        autoScroll.stop();
        // Scrolling is swallowed while the page is leaving.
        if (transition.leaving()) return true;
        double unscaledY = mouseY / viewport.uiScale();
        transition.settle();
        return scrollContent(contentX(mouseX / viewport.uiScale(), unscaledY), unscaledY,
                rawHorizontal, rawVertical);
    }

    protected boolean scrollContent(double mouseX, double mouseY, double rawHorizontal, double rawVertical) {
        // An open popup scrolls its own list.
        if (popup != null) {
            popup.scroll(rawVertical);
            return true;
        }
        // A hovered scrolling widget, such as a log view, scrolls itself before the page does.
        for (var child : children()) if (child instanceof net.minecraft.client.gui.components.AbstractScrollWidget logs
                && logs.isMouseOver(mouseX, mouseY)) return logs.mouseScrolled(mouseX, mouseY, rawHorizontal, rawVertical);
        // Each wheel notch moves one row height, 20 px plus the row gap, and a positive wheel
        // value scrolls up. Example: a gap of 4 and one notch up moves 24 px toward the top.
        if (mouseX >= left && mouseX < left + contentWidth + 10 && mouseY >= contentTop
                && mouseY < editorBottom() && rawVertical != 0
                && formLayout.scroll.by(-rawVertical * (20 + DesignerPreferences.rowGap()))) return true;
        return super.mouseScrolled(mouseX, mouseY, rawHorizontal, rawVertical);
    }

    protected boolean scrollRows(int rows) {
        // One row is 20 px plus the row gap preference.
        return formLayout.scroll.by(rows * (20 + DesignerPreferences.rowGap()));
    }

    /** Scrolls by whole visible body heights. */
    protected final void scrollViewport(int pages) {
        formLayout.scroll.by(pages * Math.max(1, editorBottom() - contentTop));
    }

    private net.minecraft.client.renderer.Rect2i scrollThumb() {
        // The thumb is proportional, at least 18 px. Example: a 200 px body over 800 px of content
        // gives 50 px. At position 300 of a 600 max, it sits 75 px below contentTop.
        int viewport = Math.max(1, editorBottom() - contentTop);
        int height = Math.min(viewport, Math.max(18, viewport * viewport /
                Math.max(viewport, formLayout.bandOffsets[formLayout.bandOffsets.length - 1])));
        int y = contentTop + (int) Math.round((viewport - height) * formLayout.scroll.position()
                / Math.max(1, formLayout.scroll.maximum()));
        return new net.minecraft.client.renderer.Rect2i(left + contentWidth + 2, y, 7, height);
    }

    @Override public final void mouseMoved(double mouseX, double mouseY) {
        // Hover events use the same scaled and transition-shifted coordinates as clicks.
        super.mouseMoved(contentX(mouseX / viewport.uiScale(), mouseY / viewport.uiScale()),
                mouseY / viewport.uiScale());
    }

    private void scrollTo(double mouseY) {
        // The pointer position minus the grab offset is mapped across the thumb's travel, clamped
        // to 0..1, and scaled to the scroll range.
        int travel = editorBottom() - contentTop - scrollThumb().getHeight();
        formLayout.scroll.jump(Math.max(0, Math.min(1,
                (mouseY - contentTop - scrollbarOffset) / Math.max(1, travel))) * formLayout.scroll.maximum());
        formLayout.realizeRows();
    }

    @Override public final boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are swallowed during auto-scroll, for the button that stopped it, and while
        // leaving.
        if (autoScroll.active() || autoScrollStoppedButton == button || transition.leaving()) return true;
        return dragContent(contentX(mouseX / viewport.uiScale(), mouseY / viewport.uiScale()),
                mouseY / viewport.uiScale(), button, dragX / viewport.uiScale(), dragY / viewport.uiScale());
    }

    /** Maps the pointer x into content coordinates, following the page transition offset. */
    private double contentX(double x, double y) {
        // The body rectangle and popup state are passed so the viewport shifts only pointers
        // inside the transitioning body.
        return viewport.contentX(x, y, new Rect2i(left, contentTop, contentWidth,
                editorBottom() - contentTop), transition.contentOffsetX(), popup != null);
    }

    protected boolean dragContent(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Output transfers move with the pointer and are finished on release.
        if (button == 0 && outputs.outputTransfer != null) return true;
        if (button == 0 && WINDOW.dragging()) {
            // The window moves in geometry coordinates; the page rebuilds whenever the drag
            // changes the window.
            if (WINDOW.drag(mouseX * viewport.uiScale() / viewport.geometryScale(),
                    mouseY * viewport.uiScale() / viewport.geometryScale())) rebuild();
            return true;
        }
        if (scrollbarDragging && button == 0) {
            scrollTo(mouseY);
            return true;
        }
        // With a popup open, drags go no further.
        return popup != null || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (key 256) that stops auto-scroll is consumed; other keys continue normally.
        if (autoScroll.stop() && keyCode == 256) return true;
        return keyContent(keyCode, scanCode, modifiers);
    }

    protected boolean keyContent(int keyCode, int scanCode, int modifiers) {
        // Escape cancels an output transfer before anything else sees the key.
        if (outputs.outputTransfer != null && keyCode == 256) {
            // Escape cancels an output transfer before anything else handles it.
            outputs.outputTransfer = null;
            setDragging(false);
            status = "designer.status.output_no_target";
            return true;
        }
        if (transition.leaving()) return true;
        transition.settle();
        var tutorial = DesignerTutorialScreen.current(this);
        if (tutorial != null && popup == null && tutorial.key(this, keyCode, modifiers)) return true;
        // Shortcuts: Ctrl+comma opens settings, F2 toggles the theme, and Ctrl+0 resets the
        // window.
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_COMMA) {
            leaveTo(() -> minecraft.setScreen(new DesignerSettingsScreen(this)));
            return true;
        }
        if (popup == null && keyCode == GLFW.GLFW_KEY_F2) {
            DesignerTheme.toggle();
            rebuild();
            return true;
        }
        if (popup == null && Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_0) {
            WINDOW.reset();
            rebuild();
            return true;
        }
        if (popup == null && Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_F) {
            // Ctrl+F focuses the first field whose message is the search label. The cursor goes to
            // the end with the highlight anchored at 0, selecting all of its text.
            for (var child : children()) if (child instanceof EditBox field &&
                    field.getMessage().equals(tr("search"))) {
                setFocused(field);
                field.moveCursorToEnd(false);
                field.setHighlightPos(0);
                return true;
            }
        }
        if (popup != null) {
            var current = popup;
            boolean handled = current.key(keyCode);
            if (current.closed()) popup = null;
            // Keys the popup does not handle still reach the screen's default handling.
            return handled || super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Page keys scroll only while no text field has focus; in a text field they edit text.
        if (!(getFocused() instanceof EditBox) && (keyCode == GLFW.GLFW_KEY_PAGE_DOWN ||
                keyCode == GLFW.GLFW_KEY_PAGE_UP))
            return scrollRows(keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? visibleRowCount() : -visibleRowCount());
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean charTyped(char character, int modifiers) {
        autoScroll.stop();
        if (transition.leaving()) return true;
        // Typed characters go to an open popup instead of a focused field.
        if (popup != null) {
            popup.type(character);
            return true;
        }
        return super.charTyped(character, modifiers);
    }

    /** Rows that fit in the visible body, at least one. */
    protected final int visibleRowCount() { return Math.max(1, (editorBottom() - contentTop) / 20); }

    /**
     * Every piece of drag, scroll and transition state is reset when the screen goes away, and the
     * custom cursor is restored.
     */
    public void removed() {
        jeiDragging = false;
        autoScroll.stop();
        autoScrollStoppedButton = -1;
        transition.cancel();
        formLayout.scroll.stop();
        WINDOW.release();
        inventory.release();
        DesignerCursor.clear(minecraft.getWindow().getWindow());
    }

    /**
     * The game keeps running while the designer is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Plays the enter transition when the screen is shown. */
    public void added() {
        // Resetting lastScrollFrame keeps the first frame after showing from using a stale time
        // step.
        transition.enter();
        lastScrollFrame = 0;
    }

    /**
     * flowWidth 0 means the row is not flowed; joinsPrevious shares the line with the row before
     * it. The short constructors default to a 108 px minimum control width, and only the
     * height-only form makes the row wide.
     */
    protected record Row(String label, WidgetFactory widget, int height, boolean wide,
                int minimumControlWidth, int flowWidth, boolean joinsPrevious) {
        protected Row(String label, WidgetFactory widgets, int height, boolean wide, int controlWidth) {
            this(label, widgets, height, wide, controlWidth, 0, false);
        }

        protected Row(String label, WidgetFactory widgets, int height, boolean wide) {
            this(label, widgets, height, wide, 108);
        }

        protected Row(String label, WidgetFactory widgets) { this(label, widgets, 20, false, 108); }

        protected Row(String label, WidgetFactory widgets, int height) {
            this(label, widgets, height, true, 108);
        }

        /**
         * Copies every component except the flow width, which is replaced.
         */
        Row flow(int width) {
            return new Row(label, widget, height, wide, minimumControlWidth, width, joinsPrevious);
        }

        /** A copy that joins the previous row. */
        Row joined() {
            return new Row(label, widget, height, wide, minimumControlWidth, flowWidth, true);
        }
    }

    @FunctionalInterface
    protected interface WidgetFactory { void create(int x, int y, int width); }

    /**
     * One gene choice with its wrapped line index and segment width, produced by geneChoices().
     */
    private record GeneChoice(String value, int row, int width) { }

    public record GhostTarget(Rect2i area, java.util.function.Predicate<Object> accepts,
                              java.util.function.Consumer<Object> chosen, boolean replacing) {
        /**
         * Targets built without the flag are treated as replacing their value.
         */
        public GhostTarget(Rect2i area, java.util.function.Predicate<Object> accepts,
                           java.util.function.Consumer<Object> chosen) { this(area, accepts, chosen, true); }
    }
}
