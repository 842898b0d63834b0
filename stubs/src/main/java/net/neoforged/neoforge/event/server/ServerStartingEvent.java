// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent: a server lifecycle step, posted on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
