// Stand-in for Modular Machinery Reborn's es.degrassi.mmreborn.common.crafting.MachineRecipeSerializer: the serializer of
// every machine's recipes (modular_machinery_reborn:machine_recipe).
package es.degrassi.mmreborn.common.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Serves the recipe codec and a network codec derived from it.
 */
public class MachineRecipeSerializer implements RecipeSerializer<MachineRecipe> {
    private static final StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(MachineRecipe.CODEC.codec());

    @Override
    public MapCodec<MachineRecipe> codec() {
        return MachineRecipe.CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> streamCodec() {
        return STREAM_CODEC;
    }
}
