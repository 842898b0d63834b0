/*
 * Draws designer frames, buttons and icons in the AE2 look. refresh() records whether AE2's states
 * texture can be found, and button() and icon() use that texture only when refresh() has found it.
 * Otherwise button() falls back to frame(), which draws a bevel with plain fills, and icon()
 * returns false so the caller draws its own icon. enabled() reads the skin and theme preferences
 * to decide whether this look applies.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws designer frames, buttons and icons in the AE2 style, using AE2's states texture when present. */
final class DesignerAeSkin {
    private static final ResourceLocation STATES =
            ResourceLocation.fromNamespaceAndPath("ae2", "textures/guis/states.png");
    private static boolean statesAvailable;

    private DesignerAeSkin() {
    }

    /**
     * Must run before drawing with the texture, and again whenever the resource manager may have
     * changed.
     */
    static void refresh() {
        statesAvailable = Minecraft.getInstance().getResourceManager().getResource(STATES)
                .isPresent();
    }

    static boolean enabled() {
        return DesignerPreferences.text("skin").equals("ae")
                || DesignerPreferences.text("theme").startsWith("ae_");
    }

    static void frame(GuiGraphics graphics, int x, int y, int width, int height,
            int fill, boolean pressed) {
        // Too small for a two-pixel border, so the area is filled flat.
        if (width < 4 || height < 4) {
            graphics.fill(x, y, x + width, y + height, fill);
            return;
        }
        boolean light = DesignerTheme.colors().light();
        int outer = light ? 0xFF413F54 : 0xFF14131E;
        int dark = light ? 0xFF878FA5 : 0xFF484B62;
        int bright = light ? 0xFFF2F2F2 : 0xFF79798F;
        // Three nested fills: an outer ring, a dark ring and the fill. The highlight and shadow
        // lines then overdraw the dark ring. Pressing swaps which sides are light, so the frame
        // looks sunken.
        graphics.fill(x, y, x + width, y + height, outer);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, dark);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fill);
        int top = pressed ? dark : bright;
        int bottom = pressed ? bright : dark;
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, top);
        graphics.fill(x + 1, y + 1, x + 2, y + height - 1, top);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, bottom);
        graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, bottom);
    }

    static void button(GuiGraphics graphics, int x, int y, int width, int height,
            int fill, boolean selected, boolean hovered, boolean pressed) {
        // The texture path applies only in a light theme and for at least 8×8 pixels; every other
        // case falls back to frame.
        if (!statesAvailable || !DesignerTheme.colors().light() || width < 8 || height < 8) {
            frame(graphics, x, y, width, height, fill, pressed);
            return;
        }
        // Picks the 18×20 texture cell at u 212 when selected, 194 when hovered and 176 otherwise,
        // all at v 128. Pressing moves the button down a pixel and shortens it by one.
        int u = selected ? 212 : hovered ? 194 : 176;
        nineSlice(graphics, x, y + (pressed ? 1 : 0), width, height - (pressed ? 1 : 0), u, 128, 18, 20);
    }

    /**
     * Keeps two-pixel corners and edges at their size and stretches the centre. For a 40×20 target
     * from an 18×20 cell, the middle column maps 14 source pixels onto 36.
     */
    private static void nineSlice(GuiGraphics graphics, int x, int y, int width, int height,
            int u, int v, int sourceWidth, int sourceHeight) {
        RenderSystem.enableBlend();
        for (int row = 0; row < 3; row++) {
            int targetY = row == 0 ? 0 : row == 1 ? 2 : height - 2;
            int targetHeight = row == 1 ? height - 4 : 2;
            int sourceY = row == 0 ? 0 : row == 1 ? 2 : sourceHeight - 2;
            int sourceHeightPart = row == 1 ? sourceHeight - 4 : 2;
            for (int column = 0; column < 3; column++) {
                int targetX = column == 0 ? 0 : column == 1 ? 2 : width - 2;
                int targetWidth = column == 1 ? width - 4 : 2;
                int sourceX = column == 0 ? 0 : column == 1 ? 2 : sourceWidth - 2;
                int sourceWidthPart = column == 1 ? sourceWidth - 4 : 2;
                graphics.blit(STATES, x + targetX, y + targetY, targetWidth, targetHeight,
                        u + sourceX, v + sourceY, sourceWidthPart, sourceHeightPart, 256, 256);
            }
        }
    }

    /**
     * Returns false when the texture is missing or the symbol has no cell, so the caller can draw
     * its own icon. CLOSE and BACK share column 96 but use different rows.
     */
    static boolean icon(GuiGraphics graphics, DesignerTheme.Symbol symbol, int x, int y) {
        if (!statesAvailable) return false;
        int u = switch (symbol) {
            case SETTINGS -> 32;
            case PIN -> 144;
            case CLOSE -> 96;
            case BACK -> 96;
            case DELETE -> 0;
            default -> -1;
        };
        int v = switch (symbol) {
            case SETTINGS -> 64;
            case PIN -> 0;
            case CLOSE -> 0;
            case BACK -> 16;
            case DELETE -> 112;
            default -> -1;
        };
        if (u < 0) return false;
        RenderSystem.enableBlend();
        graphics.blit(STATES, x, y, u, v, 16, 16);
        return true;
    }
}
