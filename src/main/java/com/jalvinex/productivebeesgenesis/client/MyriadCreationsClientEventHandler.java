package com.jalvinex.productivebeesgenesis.client;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import com.mojang.blaze3d.vertex.PoseStack;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Client looks of Myriad Creations bees and of bees with a glow layer: the rainbow colour every
 * Myriad bee cycles through, and the glow drawn over a bee's body.
 */
public final class MyriadCreationsClientEventHandler {
    /** One full turn of the rainbow, in milliseconds. */
    private static final long RAINBOW_PERIOD_MS = 4_000L;
    private static final float RAINBOW_SATURATION = 0.65F;

    private MyriadCreationsClientEventHandler() {}

    /**
     * The rainbow colour at the given wall-clock time, as red, green and blue in 0..1: the hue turns
     * once every four seconds, so bees asking at the same moment get the same colour.
     */
    public static float[] getRainbowColor(long currentTimeMillis) {
        float hue = Math.floorMod(currentTimeMillis, RAINBOW_PERIOD_MS) / (float) RAINBOW_PERIOD_MS;
        return hsvToRgb(hue, RAINBOW_SATURATION, 1.0F);
    }

    /**
     * Draws the bee's glow layer after its body: the body model again with the bee's texture, full
     * bright, tinted with the definition's {@code glowColor} (white when unset; the rainbow for
     * Myriad bees). Only configurable bees whose definition sets {@code useGlowLayer} glow.
     */
    public static void renderBeeGlow(ProductiveBee bee, EntityModel<ProductiveBee> model, PoseStack pose,
            MultiBufferSource buffers, int packedLight, ResourceLocation texture) {
        if (!(bee instanceof ConfigurableBee configurable)) return;
        CompoundTag definition = configurable.getNBTData();
        if (definition == null || !definition.getBoolean("useGlowLayer")) return;
        int color;
        if (PBConstants.MYRIADCREATIONS_TYPE.equals(configurable.getBeeType()) && MyriadCreationsEventHandler.isMyriadCreationsEnabled()) {
            color = argb(getRainbowColor(System.currentTimeMillis()));
        } else {
            color = glowColor(definition.getString("glowColor"));
        }
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(texture)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    }

    /** An opaque ARGB colour from "#rrggbb"; white for anything else. */
    static int glowColor(String hex) {
        if (hex.length() == 7 && hex.charAt(0) == '#') {
            try {
                return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
            } catch (NumberFormatException ignored) {
                // Not a colour: the glow stays white.
            }
        }
        return 0xFFFFFFFF;
    }

    private static int argb(float[] rgb) {
        return 0xFF000000 | Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
    }

    private static float[] hsvToRgb(float hue, float saturation, float value) {
        float sector = hue * 6.0F;
        int index = (int) sector % 6;
        float fraction = sector - (int) sector;
        float p = value * (1 - saturation);
        float q = value * (1 - fraction * saturation);
        float t = value * (1 - (1 - fraction) * saturation);
        return switch (index) {
            case 0 -> new float[] {value, t, p};
            case 1 -> new float[] {q, value, p};
            case 2 -> new float[] {p, value, t};
            case 3 -> new float[] {p, q, value};
            case 4 -> new float[] {t, p, value};
            default -> new float[] {value, p, q};
        };
    }
}
