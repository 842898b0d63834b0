// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe: bees that spawn from a nest item in some biomes, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Either;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import net.minecraft.world.item.crafting.Ingredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeSpawningRecipe extends BeeRecipe {
    /** JSON: "ingredient" (the nest), "spawn_item" (optional), "results" (bee type ids) and "biomes" (one id or tag, or a list). */
    public static final MapCodec<BeeSpawningRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
            Ingredient.CODEC.optionalFieldOf("spawn_item", Ingredient.EMPTY).forGetter(recipe -> recipe.spawnItem),
            BEES.fieldOf("results").forGetter(recipe -> recipe.output),
            BIOMES.optionalFieldOf("biomes", Either.right(List.of())).forGetter(recipe -> recipe.biomes)
    ).apply(instance, BeeSpawningRecipe::new));

    public final Ingredient ingredient;
    /** The item used on the nest to spawn the bees; empty when none is needed. */
    public final Ingredient spawnItem;
    /** The biomes as written: one id or #tag, or a list of them. */
    public final Either<String, List<String>> biomes;
    public final List<Supplier<BeeIngredient>> output;

    public BeeSpawningRecipe(Ingredient ingredient, Ingredient spawnItem, List<Supplier<BeeIngredient>> output, Either<String, List<String>> biomes) {
        this.ingredient = ingredient;
        this.spawnItem = spawnItem;
        this.biomes = biomes;
        this.output = List.copyOf(output);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BEE_SPAWNING.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_SPAWNING_TYPE.get();
    }
}
