// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe: what a bee type produces in a hive, only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class AdvancedBeehiveRecipe extends TagOutputRecipe implements Recipe<RecipeInput> {
    /** JSON: "ingredient" (bee type id) and "results" (chanced outputs). */
    public static final MapCodec<AdvancedBeehiveRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BeeRecipe.BEE.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
            ChancedOutput.LIST_CODEC.fieldOf("results").forGetter(recipe -> recipe.itemOutput)
    ).apply(instance, AdvancedBeehiveRecipe::new));

    public final Supplier<BeeIngredient> ingredient;

    public AdvancedBeehiveRecipe(Supplier<BeeIngredient> ingredient, List<ChancedOutput> itemOutput) {
        super(itemOutput);
        this.ingredient = ingredient;
    }

    /** Bees in a hive drive this recipe, so no crafting input matches it. */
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

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.ADVANCED_BEEHIVE.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get();
    }
}
