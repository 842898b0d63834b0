// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: posted on the game bus around each rendered frame, only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent() {}

    /** Posted after the frame was drawn. */
    public static class Post extends RenderFrameEvent {
        public Post() {}
    }
}
