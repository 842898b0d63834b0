// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: something on a screen the narrator can describe.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
