// Stand-in for NeoForge's net.neoforged.neoforge.event.AddReloadListenerEvent: posted when the server (re)loads its
// data packs, so mods add reload listeners that run after the game's own.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final RegistryAccess registryAccess;

    public AddReloadListenerEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    /** The added listeners, in the order they were added. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }
}
