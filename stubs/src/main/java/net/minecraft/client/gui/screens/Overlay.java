// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay: a full-window layer over the screen, such as the resource loading overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
