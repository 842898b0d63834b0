// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: the kinds of narrated text, only the members this mod calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
