/*
 * Adds a designer preview mode and a rainbow colour override to ConfigurableBee. Once
 * setPreviewData stores a copy of a definition tag, getNBTData returns that copy instead of the
 * bee's own data. Separately, the three colour getters are overridden when Myriad Creations is
 * enabled and the bee's type is the Myriad type. They return a colour derived from the wall clock
 * through getRainbowColor, packed into an opaque ARGB int.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.client.MyriadCreationsClientEventHandler;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerPreviewData;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ConfigurableBee.class)
public abstract class ConfigurableBeeColorMixin implements DesignerPreviewData
{
    @Unique
    private CompoundTag productivebeesgenesis$previewData;

    @Override
    public void productivebeesgenesis$setPreviewData(CompoundTag data)
    {
        // Copied so that later edits to the caller's tag do not change the preview definition.
        this.productivebeesgenesis$previewData = data.copy();
    }

    @Override
    public boolean productivebeesgenesis$isPreview()
    {
        // A bee counts as a preview only after setPreviewData has been called; until then the
        // field is null.
        return this.productivebeesgenesis$previewData != null;
    }

    @Inject(method = "getNBTData", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$previewDefinition(
            CallbackInfoReturnable<CompoundTag> callback)
    {
        // Returns the stored tag itself, not a fresh copy, so a caller that modifies the result
        // changes the preview data.
        if (this.productivebeesgenesis$previewData != null)
            callback.setReturnValue(this.productivebeesgenesis$previewData);
    }

    @Inject(method = "getColor", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$onGetColor(int layer, float partialTicks,
                                                   CallbackInfoReturnable<Integer> cir)
    {
        // Falls through to the original getColor when the feature is off or the bee is another
        // type. The same two checks guard all three colour hooks.
        if (!MyriadCreationsEventHandler.isMyriadCreationsEnabled()) return;

        ConfigurableBee self = productivebeesgenesis$getSelf();
        if (!PBConstants.MYRIADCREATIONS_TYPE.equals(self.getBeeType())) return;

        // The colour is driven by real time, not by the tick, so layer and partialTicks play no
        // part in the result.
        long time = System.currentTimeMillis();
        float[] rgb = MyriadCreationsClientEventHandler.getRainbowColor(time);

        cir.setReturnValue(productivebeesgenesis$floatToArgb(rgb));
    }

    @Inject(method = "getTertiaryColor", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$onGetTertiaryColor(float partialTicks,
                                                           CallbackInfoReturnable<Integer> cir)
    {
        if (!MyriadCreationsEventHandler.isMyriadCreationsEnabled()) return;

        ConfigurableBee self = productivebeesgenesis$getSelf();
        if (!PBConstants.MYRIADCREATIONS_TYPE.equals(self.getBeeType())) return;

        long time = System.currentTimeMillis();
        float[] rgb = MyriadCreationsClientEventHandler.getRainbowColor(time);

        cir.setReturnValue(productivebeesgenesis$floatToArgb(rgb));
    }

    @Inject(method = "getParticleColor", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$onGetParticleColor(CallbackInfoReturnable<Integer> cir)
    {
        if (!MyriadCreationsEventHandler.isMyriadCreationsEnabled()) return;

        ConfigurableBee self = productivebeesgenesis$getSelf();
        if (!PBConstants.MYRIADCREATIONS_TYPE.equals(self.getBeeType())) return;

        long time = System.currentTimeMillis();
        float[] rgb = MyriadCreationsClientEventHandler.getRainbowColor(time);

        cir.setReturnValue(productivebeesgenesis$floatToArgb(rgb));
    }

    @Unique
    private ConfigurableBee productivebeesgenesis$getSelf()
    {
        return (ConfigurableBee) (Object) this;
    }

    @Unique
    private static int productivebeesgenesis$floatToArgb(float[] rgb)
    {
        // A missing or short colour array falls back to opaque white.
        if (rgb == null || rgb.length < 3) return 0xFFFFFFFF;
        // Channels are expected in the range 0 to 1 and are truncated, not rounded, so 0.5 gives
        // 127.
        int r = (int) (rgb[0] * 255.0f);
        int g = (int) (rgb[1] * 255.0f);
        int b = (int) (rgb[2] * 255.0f);
        // Alpha is forced to 0xFF. For example, {1.0, 0.5, 0.0} packs to 0xFFFF7F00.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
