// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe: bees that turn a dropped item into another, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class ItemConversionRecipe extends BeeRecipe {
    /** JSON: "bees" (bee type ids), "ingredients" (ingredient), "result" (item stack), "chance" and "pollinates". */
    public static final MapCodec<ItemConversionRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BEES.fieldOf("bees").forGetter(recipe -> recipe.bees),
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredients").forGetter(recipe -> recipe.input),
            ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result),
            Codec.FLOAT.optionalFieldOf("chance", 1F).forGetter(recipe -> recipe.chance),
            Codec.BOOL.optionalFieldOf("pollinates", false).forGetter(recipe -> recipe.pollinates)
    ).apply(instance, ItemConversionRecipe::new));

    public final List<Supplier<BeeIngredient>> bees;
    public final Ingredient input;
    public final ItemStack result;
    public final float chance;
    public final boolean pollinates;

    public ItemConversionRecipe(List<Supplier<BeeIngredient>> bees, Ingredient input, ItemStack result, float chance, boolean pollinates) {
        this.bees = List.copyOf(bees);
        this.input = input;
        this.result = result;
        this.chance = chance;
        this.pollinates = pollinates;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.ITEM_CONVERSION.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.ITEM_CONVERSION_TYPE.get();
    }
}
