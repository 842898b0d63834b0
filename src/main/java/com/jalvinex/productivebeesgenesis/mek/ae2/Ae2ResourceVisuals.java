/*
 * Renders AE2 resource keys on the client. Keys arrive as Object and are cast to AEKey, so any
 * other argument throws ClassCastException.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Client-side helpers for displaying AE2 resource keys. */
public final class Ae2ResourceVisuals {
    private Ae2ResourceVisuals() {}

    public static Component name(Object key) { return AEKeyRendering.getDisplayName((AEKey) key); }

    public static void draw(GuiGraphics graphics, Object key) {
        // Draws at the origin; where it lands depends on the graphics pose.
        AEKeyRendering.drawInGui(Minecraft.getInstance(), graphics, 0, 0, (AEKey) key);
    }
}
