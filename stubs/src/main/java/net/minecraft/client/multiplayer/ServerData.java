// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server entry the client connects to, only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
