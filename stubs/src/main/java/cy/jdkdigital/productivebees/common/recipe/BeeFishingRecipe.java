// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BeeFishingRecipe: a bee caught by fishing in some biomes, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeFishingRecipe extends BeeRecipe {
    /** JSON: "bee" (bee type id), "chance" and "biomes" (one id or tag, or a list). */
    public static final MapCodec<BeeFishingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BEE.fieldOf("bee").forGetter(recipe -> recipe.output),
            Codec.FLOAT.optionalFieldOf("chance", 1F).forGetter(recipe -> recipe.chance),
            BIOMES.optionalFieldOf("biomes", Either.right(List.of())).forGetter(recipe -> recipe.biomes)
    ).apply(instance, BeeFishingRecipe::new));

    public final Supplier<BeeIngredient> output;
    public final float chance;
    /** The biomes as written: one id or #tag, or a list of them. */
    public final Either<String, List<String>> biomes;

    public BeeFishingRecipe(Supplier<BeeIngredient> output, float chance, Either<String, List<String>> biomes) {
        this.output = output;
        this.chance = chance;
        this.biomes = biomes;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BEE_FISHING.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_FISHING_TYPE.get();
    }
}
