/*
 * Hooks the end of BeeCreator.create so that each bee definition tag it builds is handed to
 * ContainerFlower.attach, along with its id and source JSON.
 */
package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.util.BeeCreator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap is off because BeeCreator is a mod class whose member names need no mapping.
 */
@Mixin(value = BeeCreator.class, remap = false)
public abstract class BeeContainerFlowerDataMixin
{
    @Inject(method = "create", at = @At("RETURN"))
    private static void productivebeesgenesis$containerFlower(ResourceLocation id, JsonObject json,
                                                              CallbackInfoReturnable<CompoundTag> callback)
    {
        // The tag returned by create is passed on, and the return value is left as it is.
        ContainerFlower.attach(id, json, callback.getReturnValue());
    }
}
