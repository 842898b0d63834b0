// Stand-in for MBD2's com.lowdragmc.mbd2.api.recipe.MBDRecipeType: the recipe type of an MBD2 machine, registered both as
// the recipe type and as its serializer (under the same id).
package com.lowdragmc.mbd2.api.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class MBDRecipeType implements RecipeType<MBDRecipe>, RecipeSerializer<MBDRecipe> {
    private final ResourceLocation id;
    private final MapCodec<MBDRecipe> codec = MBDRecipe.codec(this);
    private final StreamCodec<RegistryFriendlyByteBuf, MBDRecipe> streamCodec = ByteBufCodecs.fromCodecWithRegistries(codec.codec());

    public MBDRecipeType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public MapCodec<MBDRecipe> codec() {
        return codec;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, MBDRecipe> streamCodec() {
        return streamCodec;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
