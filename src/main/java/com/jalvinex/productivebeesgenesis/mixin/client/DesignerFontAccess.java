/*
 * Makes Font's private getFontSet callable, returning the FontSet for a given font group
 * ResourceLocation.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface DesignerFontAccess {
    @Invoker("getFontSet")
    FontSet productivebeesgenesis$fontSet(ResourceLocation group);
}
