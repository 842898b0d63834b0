// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: the message a widget shows on hover.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** The message's text. */
    @Override
    public String toString() {
        return message.getString();
    }
}
