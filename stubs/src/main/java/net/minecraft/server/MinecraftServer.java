// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a world folder, a 20-tick-per-second loop with
// its task queue, the command dispatcher and the lifecycle hooks. No world simulation.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    public static final int TICKS_PER_SECOND = 20;
    private final Path worldDir;
    private final boolean dedicated;
    private final RecipeManager recipeManager = new RecipeManager();
    private volatile boolean running = true;
    private volatile Thread serverThread;
    private Commands commands;
    private int tickCount;

    public MinecraftServer(Path worldDir, boolean dedicated) {
        super("Server");
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.dedicated = dedicated;
    }

    @Override
    protected Thread getRunningThread() {
        return serverThread;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Path getServerConfigDirectory() {
        return worldDir.resolve("serverconfig");
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    /** Opens the world folder and runs the start hooks on the calling thread, which becomes the server thread. */
    public void startServer() {
        serverThread = Thread.currentThread();
        try {
            Files.createDirectories(worldDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleHooks.handleServerAboutToStart(this);
        commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() {
        running = false;
        ServerLifecycleHooks.handleServerStopping(this);
        runAllTasks();
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** Starts, ticks every 50 ms until halted, then stops. */
    public void runServer() {
        startServer();
        try {
            long next = System.nanoTime();
            while (running) {
                tickServer();
                next += 1_000_000_000L / TICKS_PER_SECOND;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stopServer();
        }
    }
}
