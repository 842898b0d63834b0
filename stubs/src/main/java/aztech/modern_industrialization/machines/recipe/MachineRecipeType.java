// Stand-in for Modern Industrialization's aztech.modern_industrialization.machines.recipe.MachineRecipeType: a kind of
// machine recipe, registered both as the recipe type and as its serializer; its flags say whether its recipes take item
// and fluid inputs and outputs.
package aztech.modern_industrialization.machines.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class MachineRecipeType implements RecipeType<MachineRecipe>, RecipeSerializer<MachineRecipe> {
    private final ResourceLocation id;
    private final MapCodec<MachineRecipe> codec = MachineRecipe.codec(this);
    private final StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> streamCodec = ByteBufCodecs.fromCodecWithRegistries(codec.codec());
    private boolean allowItemInput;
    private boolean allowFluidInput;
    private boolean allowItemOutput;
    private boolean allowFluidOutput;

    public MachineRecipeType(ResourceLocation id) {
        this.id = id;
    }

    public MachineRecipeType withItemInputs() {
        allowItemInput = true;
        return this;
    }

    public MachineRecipeType withFluidInputs() {
        allowFluidInput = true;
        return this;
    }

    public MachineRecipeType withItemOutputs() {
        allowItemOutput = true;
        return this;
    }

    public MachineRecipeType withFluidOutputs() {
        allowFluidOutput = true;
        return this;
    }

    @Override
    public MapCodec<MachineRecipe> codec() {
        return codec;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> streamCodec() {
        return streamCodec;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
