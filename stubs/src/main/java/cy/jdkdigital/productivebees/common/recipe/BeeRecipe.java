// Stand-in helper (no counterpart to match): the common part of the bee mod's recipes that no crafting grid makes, only what the recipes below need.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.Level;

abstract class BeeRecipe implements Recipe<RecipeInput> {
    /** A bee named by its type id, resolved lazily (see {@link BeeIngredientFactory#getIngredient}). */
    static final Codec<Supplier<BeeIngredient>> BEE = Codec.STRING.xmap(BeeIngredientFactory::getIngredient, BeeIngredientFactory::name);
    static final Codec<List<Supplier<BeeIngredient>>> BEES = BEE.listOf();
    /** Biomes as written in a recipe: one biome id or #tag, or a list of them. */
    static final Codec<Either<String, List<String>>> BIOMES = Codec.either(Codec.STRING, Codec.STRING.listOf());

    /** The world (bees, blocks, entities) drives these recipes, so no crafting input matches them. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }
}
