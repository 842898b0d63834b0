/*
 * Filters the bee map that ModEventHandler.tabContents reads from BeeReloadListener. Every id that
 * BeeDesignerIdentity.isAlias flags is dropped, so alias identities get no entry in the tab
 * contents.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import cy.jdkdigital.productivebees.event.ModEventHandler;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ModEventHandler.class, remap = false)
public abstract class PbDesignerAliasTabMixin {
    @Redirect(method = "tabContents", at = @At(value = "INVOKE", target = "Lcy/jdkdigital/productivebees/setup/BeeReloadListener;getData()Ljava/util/Map;"))
    private static Map<ResourceLocation, CompoundTag> productivebeesgenesis$visibleBees(BeeReloadListener listener) {
        // Leave alias identities out of the tab contents, keeping the original order.
        Map<ResourceLocation, CompoundTag> visible = new LinkedHashMap<>();
        // Builds a fresh map on each call instead of editing the listener's map, so the reload
        // data itself is left untouched.
        listener.getData().forEach((id, tag) -> {
            if (!BeeDesignerIdentity.isAlias(id)) visible.put(id, tag);
        });
        // An empty or all-alias data map yields an empty result, which gives the tab no bee
        // entries from this source.
        return visible;
    }
}
