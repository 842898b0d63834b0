// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the server a singleplayer client runs in its own process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir, false);
    }
}
