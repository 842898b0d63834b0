// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe: a bee fed an item turns into another bee, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import net.minecraft.world.item.crafting.Ingredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeConversionRecipe extends BeeRecipe {
    /** JSON: "source" and "result" (bee type ids), "item" (ingredient) and "chance". */
    public static final MapCodec<BeeConversionRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BEE.fieldOf("source").forGetter(recipe -> recipe.source),
            BEE.fieldOf("result").forGetter(recipe -> recipe.result),
            Ingredient.CODEC_NONEMPTY.fieldOf("item").forGetter(recipe -> recipe.item),
            Codec.FLOAT.optionalFieldOf("chance", 1F).forGetter(recipe -> recipe.chance)
    ).apply(instance, BeeConversionRecipe::new));

    public final Supplier<BeeIngredient> source;
    public final Supplier<BeeIngredient> result;
    public final Ingredient item;
    public final float chance;

    public BeeConversionRecipe(Supplier<BeeIngredient> source, Supplier<BeeIngredient> result, Ingredient item, float chance) {
        this.source = source;
        this.result = result;
        this.item = item;
        this.chance = chance;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BEE_CONVERSION.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_CONVERSION_TYPE.get();
    }
}
