/*
 * Copies a pbg_migrated_to string from a bee definition JSON into the CompoundTag that
 * BeeCreator.create returns, so the migration target travels with the built bee data.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.util.BeeCreator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BeeCreator.class)
public abstract class PbBeeIdentityDefinitionMixin {
    @Inject(method = "create", at = @At("RETURN"))
    private static void productivebeesgenesis$retainIdentityTarget(ResourceLocation resource, JsonObject json, CallbackInfoReturnable<CompoundTag> cir) {
        // Carry the migration target from the definition JSON into the created NBT.
        if (json.has("pbg_migrated_to")) {
            // Runs at RETURN and writes into the returned tag itself, so no new return value is
            // set. Definitions without the key leave the tag as created.
            cir.getReturnValue().putString("pbg_migrated_to", json.get("pbg_migrated_to").getAsString());
        }
    }
}
