// Stand-in for Minecraft's net.minecraft.client.gui.components.Whence: what a cursor seek is relative to.
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE,
    RELATIVE,
    END
}
