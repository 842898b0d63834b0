// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe: two parent bees that breed an offspring bee, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.function.Supplier;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeBreedingRecipe extends BeeRecipe {
    /** JSON: "parent1", "parent2" and "offspring" (bee type ids). */
    public static final MapCodec<BeeBreedingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BEE.fieldOf("parent1").forGetter(recipe -> recipe.parent1),
            BEE.fieldOf("parent2").forGetter(recipe -> recipe.parent2),
            BEE.fieldOf("offspring").forGetter(recipe -> recipe.offspring)
    ).apply(instance, BeeBreedingRecipe::new));

    public final Supplier<BeeIngredient> parent1;
    public final Supplier<BeeIngredient> parent2;
    public final Supplier<BeeIngredient> offspring;

    public BeeBreedingRecipe(Supplier<BeeIngredient> parent1, Supplier<BeeIngredient> parent2, Supplier<BeeIngredient> offspring) {
        this.parent1 = parent1;
        this.parent2 = parent2;
        this.offspring = offspring;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BEE_BREEDING.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_BREEDING_TYPE.get();
    }
}
