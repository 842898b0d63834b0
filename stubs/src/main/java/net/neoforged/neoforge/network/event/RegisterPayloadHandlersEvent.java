// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: posted once on each mod
// bus by the loader so mods register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {}

    /** A registrar for payloads of the given protocol version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
