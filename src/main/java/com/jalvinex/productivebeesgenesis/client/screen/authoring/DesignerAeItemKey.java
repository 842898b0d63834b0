/*
 * Turns an item stack, AE key or fluid into an AE2 key and writes it into a JSON resource as its
 * type, id and data. Keys that the resource bridge cannot resolve back are rejected with the
 * designer.error.ae_roundtrip message. Every path ends in selectKey, which reads the client
 * world's registries.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2GenericResourceBridge;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerAeItemKey {
    private DesignerAeItemKey() {
    }

    static void select(JsonObject resource, ItemStack stack) {
        // A wrapped stack that fails to unwrap is rejected rather than being treated as a plain
        // item.
        GenericStack backing = GenericStack.isWrapped(stack) ?
                GenericStack.unwrapItemStack(stack) : null;
        if (GenericStack.isWrapped(stack) && backing == null)
            throw new IllegalArgumentException("designer.error.ae_roundtrip");
        selectKey(resource, backing == null ? AEItemKey.of(stack) : backing.what());
    }

    static void selectKey(JsonObject resource, AEKey key) {
        var level = Minecraft.getInstance().level;
        // Only keys the resource bridge can resolve back are accepted.
        if (key == null ||
                Ae2GenericResourceBridge.resolve(level.registryAccess(),
                        ResourceKey.aeKey(key.getType().getId(), key.getId(), key.toTag(level.registryAccess()))) == null)
            throw new IllegalArgumentException("designer.error.ae_roundtrip");
        resource.addProperty("type", key.getType().getId().toString());
        resource.addProperty("id", key.getId().toString());
        // The data field is the key's NBT tag converted to JSON, and getOrThrow throws if the
        // encoding fails.
        resource.add("data", CompoundTag.CODEC
                .encodeStart(JsonOps.INSTANCE, key.toTag(Minecraft.getInstance().level.registryAccess()))
                .getOrThrow());
    }

    static void selectFluid(JsonObject resource, FluidStack stack) {
        selectKey(resource, AEFluidKey.of(stack));
    }
}
