// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: posted on the game bus around each client tick, only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** Posted after the client ticked (queued tasks, the open screen). */
    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
