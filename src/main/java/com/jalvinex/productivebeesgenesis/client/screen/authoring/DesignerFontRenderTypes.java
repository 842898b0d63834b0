/*
 * Registers the editor's distance-field text shader and the font reload listener on the client mod
 * bus, and builds the render types used to draw designer text. The shaders handler stores the
 * loaded shader in a static field, and available() reports whether that load worked.
 * Distance-field render types read that field each time they bind, while raster types use the
 * standard position-texture-colour shader. The reload handler adds the listener from
 * DesignerFonts.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DesignerFontRenderTypes {
    /**
     * Written by the registration callback and read during rendering; volatile makes a new value
     * visible to readers on other threads.
     */
    private static volatile ShaderInstance distanceShader;

    private DesignerFontRenderTypes() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        // Cleared first, so a failed reload does not leave a shader from an earlier load in place.
        distanceShader = null;
        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "designer_text"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> distanceShader = shader);
        } catch (IOException exception) {
            // 加载失败时 distanceShader 保持为空，available() 随之返回 false。
            ProductiveBeesGenesis.LOGGER.error("编辑器距离场着色器加载失败，使用栅格字体", exception);
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(DesignerFonts.reloadListener());
    }

    static boolean available() {
        return distanceShader != null;
    }

    /**
     * A distance-field request also turns on linear texture filtering, because the blur flag
     * follows distanceField.
     */
    static RenderType create(ResourceLocation location, boolean distanceField) {
        // 距离场渲染同时启用纹理线性过滤。
        return create(location, distanceField, distanceField);
    }

    /**
     * Always the standard shader; blur alone decides texture filtering.
     */
    static RenderType raster(ResourceLocation location, boolean blur) {
        return create(location, false, blur);
    }

    private static RenderType create(ResourceLocation location, boolean distanceField, boolean blur) {
        RenderStateShard.ShaderStateShard shader = distanceField
                ? new RenderStateShard.ShaderStateShard(() -> DesignerFontRenderTypes.distanceShader)
                : new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);
        // Every call makes a new "designer_text" type: quads in position-texture-colour format, a
        // 16384-byte buffer, translucent blending, LEQUAL depth test, no culling, and colour
        // writes only, so text never writes depth.
        return RenderType.create(
                "designer_text",
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS,
                16_384,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(shader)
                        .setTextureState(new RenderStateShard.TextureStateShard(location, blur, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }
}
