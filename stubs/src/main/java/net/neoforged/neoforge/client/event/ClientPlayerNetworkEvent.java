// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the client joining or leaving a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client has joined a world: its level, player and connection exist. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** Posted when the client leaves the world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
