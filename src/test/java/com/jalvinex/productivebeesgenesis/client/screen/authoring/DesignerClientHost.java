package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static org.junit.jupiter.api.Assertions.fail;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.init.ModItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.lwjgl.glfw.GLFW;

/**
 * The headless client of these tests with its integrated server: the mods load once per JVM for
 * the client side, in one game folder; each test plays a new world on a server thread of its own,
 * as singleplayer does, and drives the open screen by mouse and keyboard. One client frame is a
 * client tick and a drawn frame; the text the last frame drew is kept.
 */
public final class DesignerClientHost implements AutoCloseable {
    private static final long TIMEOUT_MS = 20_000;

    private final ClientHost host;
    public final Minecraft minecraft;
    final IntegratedServer server;
    final ServerPlayer player;

    /** Starts a new world and joins it as a creative operator holding the bee designer. */
    public DesignerClientHost() {
        this(world -> {});
    }

    /** As above, in a world prepared by {@code world} (e.g. datapacks) before its server starts. */
    public DesignerClientHost(Consumer<Path> world) {
        host = new ClientHost(world);
        minecraft = host.minecraft;
        server = host.server;
        player = host.player;
        onServer(() -> {
            player.setGameMode(GameType.CREATIVE);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
            return null;
        });
    }

    /** The client's game folder, where the designer keeps its workspace. */
    public Path gameDir() {
        return minecraft.gameDirectory.toPath();
    }

    /** Runs the task on the server thread and waits for it. */
    <T> T onServer(Supplier<T> task) {
        return host.onServer(task);
    }

    /** A right click with the held item: the client's use-item packet runs the use on the server. */
    public void useItem() {
        onServer(() -> player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND));
    }

    // ---- frames ----

    /** One client tick, then one frame drawn with the pointer parked outside the window. */
    public void frame() {
        host.frame();
    }

    /** Runs frames until the condition holds. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " on " + describe());
            frame();
        }
        frame();
    }

    /** Runs frames until a screen of this type is open, and returns it. */
    public <T extends Screen> T until(Class<T> type) {
        until(type.getSimpleName(), () -> type.isInstance(minecraft.screen) && settled());
        return type.cast(minecraft.screen);
    }

    /** Runs frames until this text is drawn. */
    public void untilShown(String text) {
        until("\"" + text + "\"", () -> shown(text));
    }

    /** No page transition is running on the open designer page. */
    private boolean settled() {
        return !(minecraft.screen instanceof DesignerFormScreen form)
                || !form.transition.leaving() && Math.abs(form.transition.contentOffsetX()) < 0.02F;
    }

    // ---- what the last frame drew ----

    List<String> texts() {
        return host.texts();
    }

    /** The text the last frame drew last with exactly this content. */
    GuiGraphics.DrawnText drawn(String text) {
        return host.lastFrame().drawnTexts().stream().filter(t -> t.text().equals(text)).reduce((first, second) -> second)
                .orElseGet(() -> fail("\"" + text + "\" is not drawn on " + describe()));
    }

    public boolean shown(String text) {
        return texts().stream().anyMatch(drawn -> drawn.contains(text));
    }

    public String describe() {
        Screen screen = minecraft.screen;
        return (screen == null ? "no screen" : screen.getClass().getSimpleName()) + " showing " + texts();
    }

    // ---- input ----

    /** The open screen's widgets that match. */
    <T extends GuiEventListener> List<T> widgets(Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (GuiEventListener child : minecraft.screen.children()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) found.add(type.cast(child));
        }
        return found;
    }

    /** The visible widget labelled with exactly this text, else the first whose label contains it. */
    public Optional<AbstractWidget> find(String text) {
        List<AbstractWidget> labelled = widgets(AbstractWidget.class, widget -> widget.visible && label(widget).contains(text));
        return labelled.stream().filter(widget -> label(widget).equals(text)).findFirst().or(() -> labelled.stream().findFirst());
    }

    /**
     * The widget labelled with this text (see find), once the page has settled and shows it (a
     * page still loading lays it out later); on a designer page, the page is scrolled with the
     * wheel until the widget is laid out and in view (down first, then back up).
     */
    AbstractWidget widget(String text) {
        until("the page to settle", this::settled);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        Optional<AbstractWidget> widget = scrolledTo(text);
        while (widget.isEmpty() && System.currentTimeMillis() < end) {
            frame();
            widget = scrolledTo(text);
        }
        return widget.orElseGet(() -> fail("no widget \"" + text + "\" on " + describe() + " among "
                + widgets(AbstractWidget.class, w -> w.visible).stream().map(DesignerClientHost::label).toList()));
    }

    private Optional<AbstractWidget> scrolledTo(String text) {
        Optional<AbstractWidget> widget = find(text);
        boolean down = true;
        for (int turn = 0; turn < 200 && minecraft.screen instanceof DesignerFormScreen form
                && (widget.isEmpty() || hidden(form, widget.get())); turn++) {
            DesignerScroll scroll = form.formLayout.scroll;
            if (widget.isPresent()) down = widget.get().getY() > form.contentTop;
            else if (down && scroll.target() >= scroll.maximum()) down = false;
            else if (!down && scroll.target() <= 0) break;
            wheel(form, down);
            widget = find(text);
        }
        return widget;
    }

    /**
     * Scrolls the designer page with the wheel until this text is drawn inside the page's
     * scrolling body (down first, then back up).
     */
    public void scrollToText(String text) {
        boolean down = true;
        for (int turn = 0; turn < 200 && minecraft.screen instanceof DesignerFormScreen form && !inView(form, text); turn++) {
            DesignerScroll scroll = form.formLayout.scroll;
            if (down && scroll.target() >= scroll.maximum()) down = false;
            else if (!down && scroll.target() <= 0) break;
            wheel(form, down);
        }
        if (!(minecraft.screen instanceof DesignerFormScreen form && inView(form, text))) {
            fail("\"" + text + "\" is not drawn in view on " + describe());
        }
    }

    private boolean inView(DesignerFormScreen form, String text) {
        Rect2i body = form.screenArea(new Rect2i(form.left, form.contentTop, form.contentWidth,
                form.editorBottom() - form.contentTop));
        return host.lastFrame().drawnTexts().stream().anyMatch(drawn -> drawn.text().contains(text)
                && drawn.y() >= body.getY() && drawn.y() < body.getY() + body.getHeight());
    }

    /** One turn of the mouse wheel over the page's body, then a few frames. */
    void wheel(DesignerFormScreen form, boolean down) {
        Rect2i body = form.screenArea(new Rect2i(form.left, form.contentTop, form.contentWidth,
                form.editorBottom() - form.contentTop));
        form.mouseScrolled(body.getX() + body.getWidth() / 2.0, body.getY() + body.getHeight() / 2.0, 0, down ? -1 : 1);
        for (int i = 0; i < 3; i++) frame();
    }

    /** A widget of the page's scrolling body that lies outside the visible part of it. */
    static boolean hidden(DesignerFormScreen form, AbstractWidget widget) {
        return form.formLayout.scrollingControls.contains(widget)
                && (widget.getY() < form.contentTop || widget.getY() + widget.getHeight() > form.editorBottom());
    }

    static String label(AbstractWidget widget) {
        return widget.getMessage().getString();
    }

    /** Clicks the widget with the left button at its centre. */
    void click(AbstractWidget widget) {
        Rect2i area = new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        if (minecraft.screen instanceof DesignerFormScreen form) area = form.screenArea(area);
        click(area.getX() + area.getWidth() / 2.0, area.getY() + area.getHeight() / 2.0);
    }

    /** Clicks the widget labelled with this text (scrolled into view first). */
    public void click(String text) {
        click(widget(text));
    }

    /** Clicks where the last frame drew this text last (a popup's entry is drawn over the page). */
    void clickText(String text) {
        GuiGraphics.DrawnText drawn = drawn(text);
        click(drawn.x() + 2, drawn.y() + 3);
    }

    /** Opens the dropdown labelled with this text and picks the entry drawn with the other. */
    void choose(String dropdown, String entry) {
        pick(() -> widget(dropdown), entry);
    }

    /**
     * Clicks the trigger, then the entry its popup draws. A page rebuilt meanwhile (as when data
     * it loads arrives) has new widgets and no popup: the new trigger is clicked again, as a
     * player opens a menu that closed.
     */
    void pick(Supplier<AbstractWidget> trigger, String entry) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        AbstractWidget opened = trigger.get();
        click(opened);
        while (!(minecraft.screen.children().contains(opened)
                && host.lastFrame().drawnTexts().stream().anyMatch(drawn -> drawn.text().equals(entry)))) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for \"" + entry + "\" in the popup on " + describe());
            if (minecraft.screen.children().contains(opened)) frame();
            else click(opened = trigger.get());
        }
        clickText(entry);
    }

    /** A left click at a screen position: press and release, then a frame. */
    void click(double x, double y) {
        Screen screen = minecraft.screen;
        screen.mouseMoved(x, y);
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        frame();
    }

    /** Types the text into the focused field, character by character. */
    void type(String text) {
        text.codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(0L, codePoint, 0));
        frame();
    }

    /** Clicks the text field labelled with this text, selects what it holds and types over it. */
    void fill(String label, String text) {
        click(label);
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT_CONTROL);
        type(text);
    }

    /** Presses and releases a key, with the given modifier keys held. */
    void key(int key, int... held) {
        int modifiers = 0;
        for (int modifier : held) {
            minecraft.keyboardHandler.keyPress(0L, modifier, 0, 1, modifiers);
            modifiers |= switch (modifier) {
                case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> GLFW.GLFW_MOD_SHIFT;
                case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> GLFW.GLFW_MOD_CONTROL;
                case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> GLFW.GLFW_MOD_ALT;
                default -> 0;
            };
        }
        minecraft.keyboardHandler.keyPress(0L, key, 0, 1, modifiers);
        minecraft.keyboardHandler.keyPress(0L, key, 0, 0, modifiers);
        for (int modifier : held) minecraft.keyboardHandler.keyPress(0L, modifier, 0, 0, 0);
        frame();
    }

    // ---- steps shared by the designer tests ----

    /** Uses the designer item in hand, as a right click does, and waits for the library. */
    public BeeDesignerScreen open() {
        useItem();
        BeeDesignerScreen designer = until(BeeDesignerScreen.class);
        untilShown(tr("new"));
        return designer;
    }

    /** From the library: a new bee from the default template, opened in the editor. */
    public void newBee(String id, String englishName) {
        click(tr("new"));
        until(NewBeeScreen.class);
        fill(tr("id"), id);
        fill(tr("name_en"), englishName);
        click(tr("create"));
        until(BeeDesignerScreen.class);
        untilShown(id);
    }

    /** On the review tab: checks the open bee, then applies it to the world once the check passed. */
    public void checkAndApply() {
        click(option("review"));
        click(tr("check"));
        untilShown(tr("status.valid"));
        click(tr("apply"));
        until(DesignerConfirmationScreen.class);
        click(tr("confirm_action"));
        untilShown(tr("status.applied"));
    }

    /** Closes the editor with unsaved edits, saving them as a draft as its confirmation offers. */
    public void closeSavingDraft() {
        click(tr("close_editor"));
        until(DesignerConfirmationScreen.class);
        click(tr("confirm_action"));
        until("the designer to close", () -> minecraft.screen == null);
    }

    /** Opens the designer again and the local draft of this bee from its drafts screen. */
    public BeeDesignerScreen reopenDraft(String id) {
        open();
        click(tr("catalog_drafts"));
        until(DesignerDraftsScreen.class);
        click(id);
        return until(BeeDesignerScreen.class);
    }

    /** The designer's text for one of its translation keys ("designer." + key), in the client's language. */
    public static String tr(String key) {
        return DesignerFormScreen.tr(key).getString();
    }

    /** How the designer labels a choice, tab or menu entry. */
    public static String option(String value) {
        return DesignerFormScreen.option(value).getString();
    }

    @Override
    public void close() {
        host.close();
    }
}
