// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe: bees that turn one block into another, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import net.minecraft.world.level.block.state.BlockState;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BlockConversionRecipe extends BeeRecipe {
    /** JSON: "bees" (bee type ids), optional "from" and "to" (block states), "chance" and "pollinates". */
    public static final MapCodec<BlockConversionRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BEES.fieldOf("bees").forGetter(recipe -> recipe.bees),
            BlockState.CODEC.optionalFieldOf("from").forGetter(recipe -> recipe.from),
            BlockState.CODEC.fieldOf("to").forGetter(recipe -> recipe.to),
            Codec.FLOAT.optionalFieldOf("chance", 1F).forGetter(recipe -> recipe.chance),
            Codec.BOOL.optionalFieldOf("pollinates", false).forGetter(recipe -> recipe.pollinates)
    ).apply(instance, BlockConversionRecipe::new));

    public final List<Supplier<BeeIngredient>> bees;
    public final Optional<BlockState> from;
    public final BlockState to;
    public final float chance;
    public final boolean pollinates;

    public BlockConversionRecipe(List<Supplier<BeeIngredient>> bees, Optional<BlockState> from, BlockState to, float chance, boolean pollinates) {
        this.bees = List.copyOf(bees);
        this.from = from;
        this.to = to;
        this.chance = chance;
        this.pollinates = pollinates;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BLOCK_CONVERSION.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BLOCK_CONVERSION_TYPE.get();
    }
}
