// Stand-in for Mekanism's mekanism.client.gui.GuiUtils: drawing helpers; with nothing rendered they draw nothing.
package mekanism.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class GuiUtils {
    private GuiUtils() {}

    /** Draws a nine-sliced texture region stretched to width by height. */
    public static void blitNineSlicedSized(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width,
            int height, int sliceSize, int uWidth, int vHeight, int uOffset, int vOffset, int textureWidth,
            int textureHeight) {}
}
