// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.HandlerThread: where a payload handler runs.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    /** The receiving side's main thread. */
    MAIN,
    /** The thread that delivered the packet (in the stand-in, the sender's thread). */
    NETWORK
}
