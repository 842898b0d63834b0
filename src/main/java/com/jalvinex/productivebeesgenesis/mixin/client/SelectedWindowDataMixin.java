package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.inventory.CustomWindowData;

import mekanism.common.inventory.container.SelectedWindowData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives Mekanism's selected window data a save name of this mod's choosing, so this mod's windows
 * (whose window type is UNSPECIFIED) keep their saved positions apart from each other.
 */
@Mixin(value = SelectedWindowData.class, remap = false)
public abstract class SelectedWindowDataMixin implements CustomWindowData {
    /**
     * Null until a name is set; for example "window_resource_sides" for the resource side window.
     */
    @Unique private String productivebeesgenesis$customSaveName;

    @Override
    public void productivebeesgenesis$setCustomSaveName(String name) {
        this.productivebeesgenesis$customSaveName = name;
    }
}
