/*
 * Shared text colors and texture locations for the resource GUI, plus two helpers that draw from
 * the widgets sheet: a plain sprite and a nine-sliced button.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.mojang.blaze3d.systems.RenderSystem;

import mekanism.client.gui.GuiUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class ResourceGuiTextures {
    static final int TEXT = 0xFF30383D;
    static final int MUTED = 0xFF555F65;
    /**
     * Both locations resolve to productivebeesgenesis:textures/gui/resource/<name>.png.
     */
    static final ResourceLocation WINDOW = texture("window");
    static final ResourceLocation WIDGETS = texture("widgets");

    private ResourceGuiTextures() {}

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("productivebeesgenesis",
                "textures/gui/resource/" + path + ".png");
    }

    /**
     * Blits a width×height region at (u, v) from the widgets sheet, treated as 256×128. The color
     * is reset to opaque white first, and blending is on only for this draw.
     */
    static void sprite(GuiGraphics graphics, int x, int y, int u, int v, int width,
            int height) {
        graphics.setColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(WIDGETS, x, y, u, v, width, height, 256, 128);
        RenderSystem.disableBlend();
    }

    /**
     * Each variant reads a 16×16 tile on the row at v = 32, at u = variant × 16. For example,
     * variant 2 starts at u = 32.
     */
    static void button(GuiGraphics graphics, int x, int y, int width, int height,
            int variant) {
        graphics.setColor(1, 1, 1, 1);
        GuiUtils.blitNineSlicedSized(graphics, WIDGETS, x, y, width, height, 2, 16, 16, variant * 16, 32, 256,
                128);
    }
}
