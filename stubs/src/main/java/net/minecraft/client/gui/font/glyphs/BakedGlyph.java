// Stand-in for Minecraft's net.minecraft.client.gui.font.glyphs.BakedGlyph: a glyph placed on a font texture; drawing emits its quad.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class BakedGlyph {
    /** The render type glyphs of this font use; the headless client's glyphs have no texture of their own. */
    public RenderType renderType(Font.DisplayMode mode) {
        return RenderType.gui();
    }

    /** Emits the glyph's 8-unit quad at (x, y); italic glyphs lean one unit per eight. */
    public void render(boolean italic, float x, float y, Matrix4f pose, VertexConsumer buffer, float red, float green,
            float blue, float alpha, int packedLight) {
        int color = Math.round(alpha * 255) << 24 | Math.round(red * 255) << 16 | Math.round(green * 255) << 8
                | Math.round(blue * 255);
        float lean = italic ? 1.0F : 0.0F;
        buffer.addVertex(pose, x + lean, y, 0).setUv(0, 0).setColor(color);
        buffer.addVertex(pose, x, y + 8, 0).setUv(0, 1).setColor(color);
        buffer.addVertex(pose, x + 5, y + 8, 0).setUv(1, 1).setColor(color);
        buffer.addVertex(pose, x + 5 + lean, y, 0).setUv(1, 0).setColor(color);
    }
}
