/*
 * Adds a glow pass at the end of Productive Bees' BeeBodyLayer.render. Each body layer instance
 * holds one model type and model. MyriadCreationsClientEventHandler.renderBeeGlow gets that
 * layer's model, the current pose, buffers and light, and the bee's texture. Invisible bees get no
 * glow.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.MyriadCreationsClientEventHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import cy.jdkdigital.productivebees.client.render.entity.layers.BeeBodyLayer;
import cy.jdkdigital.productivebees.client.render.entity.model.ProductiveBeeModel;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the bee glow after Productive Bees' body layer, using that layer's
 * model and the bee's texture.
 */
@Mixin(value = BeeBodyLayer.class, remap = false)
public abstract class NativeBeeGlowLayerMixin
        extends RenderLayer<ProductiveBee, ProductiveBeeModel<ProductiveBee>> {
    /**
     * This layer's model type, compared with the bee's renderer string to pick the one layer that
     * draws the glow.
     */
    @Shadow @Final private String modelType;

    /**
     * The layer's own model, reused for the glow so it has the same shape as the body just drawn.
     */
    @Shadow @Final private EntityModel<ProductiveBee> model;

    /**
     * Present so the class compiles against RenderLayer's constructor. The target's own
     * constructor is what runs.
     */
    protected NativeBeeGlowLayerMixin(RenderLayerParent<ProductiveBee, ProductiveBeeModel<ProductiveBee>> parent) {
        super(parent);
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;ILcy/jdkdigital/productivebees/"
            + "common/entity/bee/ProductiveBee;FFFFFF)V", at = @At("TAIL"))
    private void productivebeesgenesis$glow(
            PoseStack stack, MultiBufferSource source, int packedLight, ProductiveBee bee,
            float limbAngle, float limbDistance, float ageInTicks, float headYRot, float headXRot,
            float partialTick, CallbackInfo ci) {
        // Only the layer whose model type matches the bee's renderer draws the glow.
        if (!modelType.equals(bee.getRenderer()) || bee.isInvisible()) {
            return;
        }
        // getTextureLocation comes from RenderLayer, which asks the parent renderer for the bee's
        // texture. Because the hook is at TAIL, the glow is drawn after the body.
        MyriadCreationsClientEventHandler.renderBeeGlow(bee, model, stack, source,
                packedLight, getTextureLocation(bee));
    }
}
