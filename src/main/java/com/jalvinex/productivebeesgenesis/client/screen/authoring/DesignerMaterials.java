/*
 * Draws rounded panels, borders and drop shadows by stretching small textures as nine-slice quads.
 * The radius picks one of three texture sets: at least WINDOW_RADIUS uses the window textures, at
 * least CARD_RADIUS the card textures, and anything smaller the control ones. surface paints the
 * fill through mask and then a border of the same size over it. Each draw turns the requested
 * radius into texture coordinates and emits up to nine quads into the shared buffer.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class DesignerMaterials {
    /**
     * Fill, border and shadow render types, each loaded once when the class initialises.
     */
    private static final RenderType CONTROL = renderType("control");
    private static final RenderType CARD = renderType("card");
    private static final RenderType WINDOW = renderType("window");
    private static final RenderType CONTROL_BORDER = renderType("control_border");
    private static final RenderType CARD_BORDER = renderType("card_border");
    private static final RenderType WINDOW_BORDER = renderType("window_border");
    private static final RenderType SHADOW = renderType("shadow");
    static final int CONTROL_RADIUS = 5;
    static final int CARD_RADIUS = 8;
    static final int WINDOW_RADIUS = 10;

    private DesignerMaterials() {}

    private static RenderType renderType(String name) {
        return DesignerFontRenderTypes.raster(ResourceLocation.fromNamespaceAndPath(
                "productivebeesgenesis", "textures/gui/bee_designer/materials/" + name + ".png"), true);
    }

    static void surface(GuiGraphics graphics, int x, int y, int width, int height, int radius, int fill, int border) {
        // Nothing is drawn at zero or negative size; the fill goes first so the border lands on
        // top of it.
        if (width <= 0 || height <= 0) return;
        mask(graphics, x, y, width, height, radius, fill);
        RenderType material = CONTROL_BORDER;
        // source is the texture size against which nineSlice scales the radius into a texture
        // fraction.
        int source = 18;
        if (radius >= WINDOW_RADIUS) {
            material = WINDOW_BORDER;
            source = 28;
        } else if (radius >= CARD_RADIUS) {
            material = CARD_BORDER;
            source = 24;
        }
        nineSlice(graphics, material, x, y, width, height, source, radius, border);
    }

    static void mask(GuiGraphics graphics, int x, int y, int width, int height, int radius, int fill) {
        RenderType material = CONTROL;
        int source = 18;
        if (radius >= WINDOW_RADIUS) {
            material = WINDOW;
            source = 28;
        } else if (radius >= CARD_RADIUS) {
            material = CARD;
            source = 24;
        }
        nineSlice(graphics, material, x, y, width, height, source, radius, fill);
    }

    static void shadow(GuiGraphics graphics, int x, int y, int width, int height, boolean window) {
        // Alpha is 36 in the light theme and 62 in the dark theme, halved for non-window panels
        // (62 becomes 31); alpha << 24 makes a black tint of that strength.
        int alpha = DesignerTheme.light ? 36 : 62;
        if (!window) alpha /= 2;
        // The shadow extends 6 pixels left and right, 4 above and 8 below the panel.
        nineSlice(graphics, SHADOW, x - 6, y - 4, width + 12, height + 12, 48, 18, alpha << 24);
    }

    // Draws the texture as a 3x3 grid so the corners keep their size while the edges and centre stretch.
    private static void nineSlice(GuiGraphics graphics, RenderType material,
                                  int x, int y, int width, int height, int source, int requested, int color) {
        // A fully transparent color draws nothing.
        if (width <= 0 || height <= 0 || color >>> 24 == 0) return;
        // The on-screen corner is capped at half the shorter side, so a 6x20 control with radius 5
        // gets 3-pixel corners that do not overlap.
        int radius = Math.min(requested, Math.min(width, height) / 2);
        // The texture fraction uses the requested radius, not the capped one; radius 5 on an 18
        // source gives about 0.28.
        float s = (float) requested / source;
        var vertices = graphics.bufferSource().getBuffer(material);
        Matrix4f pose = graphics.pose().last().pose();
        for (int row = 0; row < 3; row++) {
            float top = coordinate(row, y, height, radius), bottom = coordinate(row + 1, y, height, radius);
            for (int column = 0; column < 3; column++) {
                float left = coordinate(column, x, width, radius), right = coordinate(column + 1, x, width, radius);
                // Bands of zero size are skipped, as when the width is exactly twice the radius
                // and the middle column has no width.
                if (right > left && bottom > top) {
                    DesignerGlyphAtlas.quad(vertices, pose, left, top, right, bottom,
                            sample(column, s), sample(row, s), sample(column + 1, s), sample(row + 1, s), color);
                }
            }
        }
    }

    /**
     * Gives the screen edges of the three bands: the start, the end of the first corner, the start
     * of the last corner, and the end.
     */
    private static float coordinate(int band, int origin, int length, int radius) {
        return switch (band) {
            case 0 -> origin;
            case 1 -> origin + radius;
            case 2 -> origin + length - radius;
            default -> origin + length;
        };
    }

    /**
     * Maps the same four edges to texture coordinates 0, corner, 1 - corner and 1.
     */
    private static float sample(int band, float corner) {
        return switch (band) {
            case 0 -> 0;
            case 1 -> corner;
            case 2 -> 1 - corner;
            default -> 1;
        };
    }
}
