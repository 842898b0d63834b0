// Stand-in for Minecraft's dedicated-server main (net.minecraft.server.Main): loads the mods through the stand-in
// loader, opens the world folder (default ./world, or the first argument) and reads console lines as commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Bootstrap.bootStrap();
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"), true);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (server.isRunning() && (line = in.readLine()) != null) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.handleConsoleInput(command);
                    }
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.runServer();
        System.out.println("Stopped the server");
    }
}
