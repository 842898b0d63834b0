// Stand-in for Minecraft's net.minecraft.client.multiplayer.CommonListenerCookie: what a client listener hands to the next phase's listener; this mod reads none of it.
package net.minecraft.client.multiplayer;

public final class CommonListenerCookie {
}
