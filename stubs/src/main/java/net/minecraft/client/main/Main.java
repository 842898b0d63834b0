// Stand-in for Minecraft's client main (net.minecraft.client.main.Main): the headless client, played as singleplayer. It
// loads the mods for the client side with the game folder ./run, starts the integrated server on a world folder (default
// run/saves/world, or the first argument) on a thread of its own and joins it as the player Dev, an operator in creative
// mode. Then it runs 20 client ticks and frames a second and takes console lines as the user's input, at most one a
// second so that each line sees what the lines before it did:
//   /<command>      runs as Dev's command on the server (its replies are printed)
//   use [x y z]     uses the item in Dev's main hand, or the block at x y z
//   click <x> <y>   a left click on the open screen at that position, where the pointer then stays (frames are drawn with it there)
//   type <text>     types the text into the open screen
//   key <name>      presses a key on the open screen: escape, enter, tab, backspace, left, right, up or down
//   screen          prints the open screen's class, each text the last frame drew with its position, and each item it drew
//                   (position, item id and count)
//   quit            leaves the world, stops the server and exits
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

public final class Main {
    /** GLFW's codes of the keys the input names. */
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "right", 262, "left", 263, "down", 264, "up", 265);
    private static final String INPUT = "/<command>, use [x y z], click <x> <y>, type <text>, key <name>, screen, quit";

    private final Minecraft minecraft;
    private final IntegratedServer server;
    private final ServerPlayer player;
    private GuiGraphics frame = new GuiGraphics();
    /** Where the last click left the pointer; outside the window before the first. */
    private int mouseX = -1;
    private int mouseY = -1;

    private Main(Minecraft minecraft, IntegratedServer server, ServerPlayer player) {
        this.minecraft = minecraft;
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("run");
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft minecraft = Minecraft.getInstance();
        ModLoader.loadMods(Dist.CLIENT);
        minecraft.reloadResourcePacks().join();
        IntegratedServer server = new IntegratedServer(args.length > 0 ? Path.of(args[0]) : gameDir.resolve("saves/world"));
        Thread serverThread = server.startOnThread();
        ServerPlayer player = minecraft.joinIntegratedServer(server, "Dev");
        server.execute(() -> player.setGameMode(GameType.CREATIVE));
        System.out.println("Dev joined the world; input: " + INPUT);
        new Main(minecraft, server, player).play(console());
        minecraft.disconnect();
        server.halt(false);
        serverThread.join();
        if (server.failure() != null) throw new IllegalStateException("The server thread failed", server.failure());
        System.out.println("Stopped the client");
    }

    /** The console's lines, read on a thread of its own. */
    private static BlockingQueue<String> console() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) lines.add(line.strip());
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
        }, "Client console handler");
        console.setDaemon(true);
        console.start();
        return lines;
    }

    /** Client ticks and frames at 20 a second, with the console's lines as input, until quit or the server stops. */
    private void play(BlockingQueue<String> input) throws InterruptedException {
        long next = System.nanoTime();
        int idle = 0;
        boolean playing = true;
        while (playing && server.isRunning()) {
            String line = idle > 0 ? null : input.poll();
            if (line != null) {
                playing = run(line);
                idle = IntegratedServer.TICKS_PER_SECOND;
            } else if (idle > 0) {
                idle--;
            }
            minecraft.tick();
            frame = minecraft.renderFrame(mouseX, mouseY);
            next += 1_000_000_000L / IntegratedServer.TICKS_PER_SECOND;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /** Runs one input line on the client thread; false once it is quit. */
    private boolean run(String line) {
        String[] words = line.split("\\s+");
        Screen screen = minecraft.screen;
        try {
            if (line.startsWith("/")) {
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
            } else if (line.equals("use")) {
                server.execute(() -> player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND));
            } else if (words[0].equals("use") && words.length == 4) {
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                server.execute(() -> player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false)));
            } else if (words[0].equals("click") && words.length == 3 && screen != null) {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                screen.mouseMoved(x, y);
                screen.mouseClicked(x, y, 0);
                screen.mouseReleased(x, y, 0);
                mouseX = (int) x;
                mouseY = (int) y;
            } else if (words[0].equals("type") && line.length() > 5) {
                line.substring(5).codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(0L, codePoint, 0));
            } else if (words[0].equals("key") && words.length == 2 && KEYS.containsKey(words[1])) {
                minecraft.keyboardHandler.keyPress(0L, KEYS.get(words[1]), 0, 1, 0);
                minecraft.keyboardHandler.keyPress(0L, KEYS.get(words[1]), 0, 0, 0);
            } else if (line.equals("screen")) {
                System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getName()));
                frame.drawnTexts().forEach(text -> System.out.println("  " + text.x() + " " + text.y() + " " + text.text()));
                frame.drawnItems().forEach(item -> System.out.println("  item " + item.x() + " " + item.y() + " "
                        + BuiltInRegistries.ITEM.getKey(item.stack().getItem()) + " " + item.stack().getCount()));
            } else if (line.equals("quit")) {
                return false;
            } else {
                System.out.println("Unknown input (or no screen is open): " + line + "; input: " + INPUT);
            }
        } catch (NumberFormatException e) {
            System.out.println("Not a number in: " + line);
        }
        return true;
    }
}
