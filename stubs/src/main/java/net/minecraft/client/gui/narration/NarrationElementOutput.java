// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: where a widget writes what the narrator says about it.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
