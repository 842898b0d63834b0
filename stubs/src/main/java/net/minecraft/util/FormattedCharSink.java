// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink: receives styled code points one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** False stops the iteration. */
    boolean accept(int position, Style style, int codePoint);
}
