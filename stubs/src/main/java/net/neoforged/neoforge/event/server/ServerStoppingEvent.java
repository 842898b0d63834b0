// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: a server lifecycle step, posted on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
