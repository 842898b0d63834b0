/*
 * Captures the current render state at construction and writes it back in close(), for use with
 * try-with-resources around drawing that changes GL state. The saved state covers RenderSystem
 * matrices, shader, shader colour and textures, the bindings of texture units 0 to 2, depth,
 * blend, cull, polygon offset, scissor, viewport, colour mask and both framebuffers. Field
 * initializers read the scalar state, and the constructor fills the array-valued state. It must be
 * created and closed on the render thread.
 */
package com.jalvinex.productivebeesgenesis.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class RenderStateSnapshot implements AutoCloseable {
    /**
     * Each matrix is copied into a new Matrix4f, so later changes to the matrices RenderSystem
     * returns do not alter the snapshot.
     */
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
    private final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
    private final VertexSorting sorting = RenderSystem.getVertexSorting();
    private final ShaderInstance shader = RenderSystem.getShader();
    /**
     * The colour array is cloned for the same reason.
     */
    private final float[] shaderColor = RenderSystem.getShaderColor().clone();
    /**
     * Saved because the constructor switches the active texture unit while it reads the bindings.
     */
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    /**
     * Covers texture units 0 to 2; both arrays are length 3, and every loop bounds itself by their
     * length.
     */
    private final int[] shaderTextures = new int[3];
    private final int[] textureBindings = new int[3];

    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final int blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int blendDestRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int blendDestAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
    private final float polygonFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
    private final float polygonUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final int[] scissorBox = new int[4];
    private final int[] viewport = new int[4];
    private final int[] colorWrite = new int[4];
    private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

    public RenderStateSnapshot() {
        RenderSystem.assertOnRenderThread();
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, colorWrite);
        // GL_TEXTURE_BINDING_2D reports only the active unit, so each unit is selected in turn
        // before it is read.
        for (int i = 0; i < textureBindings.length; i++) {
            shaderTextures[i] = RenderSystem.getShaderTexture(i);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            textureBindings[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        // Restores the original unit, so taking a snapshot does not itself change the state.
        RenderSystem.activeTexture(activeTexture);
    }

    @Override
    public void close() {
        // Resets the buffer uploader and clears whatever shader the drawing left current before
        // the saved state is applied.
        BufferUploader.reset();
        ShaderInstance currentShader = RenderSystem.getShader();
        if (currentShader != null) {
            currentShader.clear();
        }

        // The projection is restored together with the vertex sorting captured with it.
        RenderSystem.setProjectionMatrix(projection, sorting);
        RenderSystem.getModelViewStack().set(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setTextureMatrix(textureMatrix);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        for (int i = 0; i < shaderTextures.length; i++) {
            RenderSystem.setShaderTexture(i, shaderTextures[i]);
        }

        // The saved shader may be null; it is wrapped in a supplier and applied only when present.
        RenderSystem.setShader(() -> shader);
        if (shader != null) {
            shader.apply();
        }

        // Rebinding each unit moves the active unit, so the saved active unit is restored
        // afterwards.
        for (int i = 0; i < textureBindings.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            RenderSystem.bindTexture(textureBindings[i]);
        }
        RenderSystem.activeTexture(activeTexture);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        RenderSystem.depthFunc(depthFunction);
        RenderSystem.depthMask(depthWrite);
        if (depth) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        // The blend function and equation are set whether or not blending is enabled, so the
        // values are correct either way.
        RenderSystem.blendFuncSeparate(
                blendSourceRgb, blendDestRgb, blendSourceAlpha, blendDestAlpha);
        GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
        if (blend) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        if (cull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
        RenderSystem.polygonOffset(polygonFactor, polygonUnits);
        if (polygonOffset) {
            RenderSystem.enablePolygonOffset();
        } else {
            RenderSystem.disablePolygonOffset();
        }
        // GL returns the colour mask as integers; a non-zero value means that channel is writable.
        RenderSystem.colorMask(
                colorWrite[0] != 0, colorWrite[1] != 0, colorWrite[2] != 0, colorWrite[3] != 0);
        // When scissoring was on, it is re-enabled with the saved box.
        if (scissor) {
            RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        } else {
            RenderSystem.disableScissor();
        }
    }
}
