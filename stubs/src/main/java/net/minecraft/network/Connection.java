// Stand-in for Minecraft's net.minecraft.network.Connection: a client/server link; memory links join an integrated server.
package net.minecraft.network;

public class Connection {
    private final boolean memory;

    public Connection(boolean memory) {
        this.memory = memory;
    }

    public boolean isMemoryConnection() {
        return memory;
    }
}
