package com.jalvinex.productivebeesgenesis.client.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.ResourceLocation;

/**
 * JEI plugin of the bee designer: tells JEI where the designer's form sits, which area its
 * inventory panel covers and which fields take ingredients dragged out of JEI.
 */
@JeiPlugin
public final class DesignerJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("productivebeesgenesis:designer");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        DesignerJeiGuiHandler.register(registration);
    }
}
