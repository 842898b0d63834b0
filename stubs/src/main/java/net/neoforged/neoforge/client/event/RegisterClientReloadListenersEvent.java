// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: mod-bus event where mods add listeners to the client's resource reloads.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Consumer<PreparableReloadListener> registry;

    /** registry receives each listener; the client runs them on every resource reload. */
    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> registry) {
        this.registry = registry;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        registry.accept(listener);
    }
}
