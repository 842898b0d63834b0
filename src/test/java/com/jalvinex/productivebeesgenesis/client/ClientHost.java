package com.jalvinex.productivebeesgenesis.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.resource.ResourceCommandsTest;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.client.gui.GuiMekanism;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The headless client of the client tests with its integrated server, as singleplayer plays: the
 * mods load once per JVM for the client side, in a temporary game folder; each host plays a new
 * world on a server thread of its own, and the player "Dev" (an operator) joins it. One client
 * frame is a client tick and a drawn frame; the text of the last frame is kept.
 */
public final class ClientHost implements AutoCloseable {
    public static final String PLAYER = "Dev";
    private static final long TIMEOUT_MS = 20_000;
    /** Where the tests' machine stands. */
    public static final BlockPos MACHINE = new BlockPos(1, 64, 1);
    private static int worlds;

    public final Minecraft minecraft;
    public final IntegratedServer server;
    public final ServerPlayer player;
    private final Thread serverThread;
    private GuiGraphics frame = new GuiGraphics();
    /** Where frames are drawn with the pointer; outside the window unless a test points somewhere. */
    private int mouseX = -1;
    private int mouseY = -1;

    /** A new world, prepared by {@code world} (e.g. datapacks) before its server starts. */
    public ClientHost(Consumer<Path> world) {
        minecraft = client();
        Path folder = minecraft.gameDirectory.toPath().resolve("saves").resolve("client-world" + ++worlds);
        try {
            Files.createDirectories(folder);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        world.accept(folder);
        server = new IntegratedServer(folder);
        serverThread = server.startOnThread();
        player = minecraft.joinIntegratedServer(server, PLAYER);
    }

    /** The one client of this JVM, with the mods loaded for the client side and resources loaded once. */
    private static synchronized Minecraft client() {
        if (ModList.get().size() == 0) {
            try {
                Path gameDir = Files.createTempDirectory("client-host");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(gameDir)));
                FMLPaths.loadAbsolutePaths(gameDir);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            Minecraft minecraft = Minecraft.getInstance();
            ModLoader.loadMods(Dist.CLIENT);
            minecraft.reloadResourcePacks().join();
        }
        return Minecraft.getInstance();
    }

    /** Runs the task on the server thread and waits for it. */
    public <T> T onServer(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        try {
            return result.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            throw new AssertionError("server task failed", exception);
        }
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** Runs a console line on the server and returns its replies. */
    public List<String> run(String command) {
        return onServer(() -> {
            List<String> replies = new ArrayList<>();
            server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> replies.add(message.getString()), 4,
                    "Server", server), command);
            return replies;
        });
    }

    /** The player right-clicks the block from above with what it holds (the client's use packet runs the use on the server). */
    public void use(BlockPos pos) {
        onServer(() -> player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false)));
    }

    // ---- frames ----

    /** One client tick, then one frame drawn with the pointer where the test last pointed (outside the window at first). */
    public void frame() {
        if (server.failure() != null) throw new AssertionError("the server thread failed", server.failure());
        minecraft.tick();
        frame = minecraft.renderFrame(mouseX, mouseY);
        try {
            Thread.sleep(5);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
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
        until(type.getSimpleName(), () -> type.isInstance(minecraft.screen));
        return type.cast(minecraft.screen);
    }

    /** Runs frames until this text is drawn. */
    public void untilShown(String text) {
        until("\"" + text + "\"", () -> shown(text));
    }

    /** What the last frame drew. */
    public GuiGraphics lastFrame() {
        return frame;
    }

    /** The texts the last frame drew. */
    public List<String> texts() {
        return frame.drawnTexts().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    public boolean shown(String text) {
        return texts().stream().anyMatch(drawn -> drawn.contains(text));
    }

    public String describe() {
        Screen screen = minecraft.screen;
        return (screen == null ? "no screen" : screen.getClass().getSimpleName()) + " showing " + texts();
    }

    // ---- input ----

    /** The first widget of the type among the open screen's children and, depth first, their children. */
    public <T extends GuiEventListener> T widget(Class<T> type) {
        return widgets(type).stream().findFirst().orElseGet(() -> fail("no " + type.getSimpleName() + " on " + describe()));
    }

    /** The widgets of the type on the open screen: its children and its Mekanism windows (front first), with their elements. */
    public <T extends GuiEventListener> List<T> widgets(Class<T> type) {
        List<GuiEventListener> roots = new ArrayList<>();
        if (minecraft.screen instanceof GuiMekanism<?> mekanism) roots.addAll(mekanism.getWindows());
        roots.addAll(minecraft.screen.children());
        return find(type, roots);
    }

    /** Widgets of the type among the given listeners and their element children. */
    public static <T> List<T> find(Class<T> type, List<? extends GuiEventListener> listeners) {
        List<T> found = new ArrayList<>();
        for (GuiEventListener listener : listeners) {
            if (type.isInstance(listener)) found.add(type.cast(listener));
            if (listener instanceof mekanism.client.gui.element.GuiElement element) found.addAll(find(type, element.children()));
        }
        return found;
    }

    /** A left click at the widget's centre: press and release, then a frame. */
    public void click(AbstractWidget widget) {
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    /** A left click at x, y on the open screen: press and release, then a frame. */
    public void click(double x, double y) {
        Screen screen = minecraft.screen;
        screen.mouseMoved(x, y);
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        frame();
    }

    /** The open Mekanism screen's menu slot over the player's inventory slot (0 to 8: the hotbar). */
    public Slot inventorySlot(int index) {
        return ((GuiMekanism<?>) minecraft.screen).getMenu().slots.stream()
                .filter(slot -> slot.container instanceof Inventory && slot.getContainerSlot() == index).findFirst().orElseThrow();
    }

    /** A left click at the centre of the open Mekanism screen's slot. */
    public void click(Slot slot) {
        GuiMekanism<?> screen = (GuiMekanism<?>) minecraft.screen;
        click(screen.getLeft() + slot.x + 8, screen.getTop() + slot.y + 8);
    }

    /** Moves the pointer to x, y for the frames that follow. */
    public void pointAt(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    // ---- the resource machine the tests share ----

    /** A resource recipe: each stone-bee comb centrifuged gives 5000 FE. */
    public static void energyRecipe(Path world) {
        try {
            ResourceCommandsTest.energyRecipe(world);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Places the honey centrifuge, binds it to Dev's account and stands Dev beside it. */
    public void boundCentrifuge() {
        onServer(() -> {
            player.setPos(1.5, 64, 2.5);
            return null;
        });
        run("setblock 1 64 1 productivebeesgenesis:mek_centrifuge");
        run("execute as " + PLAYER + " run pbgresources bind 1 64 1");
    }

    /** Pipes stone-bee combs and power into the centrifuge and waits until it has worked them all. */
    public void produce(int combs) {
        TileEntityMekCentrifuge machine = onServer(() -> {
            var centrifuge = (TileEntityMekCentrifuge) level().getBlockEntity(MACHINE);
            ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), combs);
            comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            centrifuge.inputSlot(0).insertItem(comb, Action.EXECUTE, AutomationType.EXTERNAL);
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            return centrifuge;
        });
        until("the combs to be centrifuged", () -> onServer(() -> machine.inputSlot(0).isEmpty()));
    }

    private static void delete(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // A temporary folder left behind is harmless.
        }
    }

    @Override
    public void close() {
        minecraft.disconnect();
        server.halt(false);
        try {
            serverThread.join(TIMEOUT_MS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
