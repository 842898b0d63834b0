// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: the message a widget shows on hover.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** The message's lines as the screen draws them. */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return Arrays.stream(message.getString().split("\n")).map(line -> Component.literal(line).getVisualOrderText()).toList();
    }

    /** The message's text. */
    @Override
    public String toString() {
        return message.getString();
    }
}
