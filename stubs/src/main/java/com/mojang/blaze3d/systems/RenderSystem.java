// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: the GL state switches. With no GL context the switches do nothing; the matrices, shader, shader colour and shader textures are kept so they read back as set.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f TEXTURE = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    /**
     * Minecraft's RenderSystem starts with distance-to-origin sorting; this stub starts with
     * ORTHOGRAPHIC_Z.
     */
    private static VertexSorting vertexSorting = VertexSorting.ORTHOGRAPHIC_Z;
    private static ShaderInstance shader;

    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    /** The headless client has no render thread of its own; every thread may draw. */
    public static void assertOnRenderThread() {}

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        // Minecraft replaces its projection matrix with a copy, so a matrix returned earlier keeps
        // the old values; this stub overwrites the one shared instance, and does so at once on any
        // thread.
        PROJECTION.set(projection);
        vertexSorting = sorting;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** The model-view matrix becomes the top of the model-view stack. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getTextureMatrix() {
        return TEXTURE;
    }

    public static void setTextureMatrix(Matrix4f matrix) {
        TEXTURE.set(matrix);
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // Minecraft defers this to the render thread when it is called from elsewhere; here the
        // supplier runs at once.
        shader = supplier.get();
    }

    public static void activeTexture(int texture) {}

    public static void bindTexture(int texture) {}

    public static void viewport(int x, int y, int width, int height) {}

    public static void depthFunc(int function) {}

    public static void depthMask(boolean write) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void blendFuncSeparate(int sourceRgb, int destRgb, int sourceAlpha, int destAlpha) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void polygonOffset(float factor, float units) {}

    public static void enablePolygonOffset() {}

    public static void disablePolygonOffset() {}

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}
}
