// Stand-in for Minecraft's net.minecraft.client.GraphicsStatus: the graphics quality setting, only the members this mod calls.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY
}
