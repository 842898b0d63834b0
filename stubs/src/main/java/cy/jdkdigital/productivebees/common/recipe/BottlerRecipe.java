// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.BottlerRecipe: a bottler recipe (item plus fluid -> item), only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class BottlerRecipe extends BeeRecipe {
    /** JSON: "ingredient" (item ingredient), "fluid" ({"fluid", "amount"}) and "result" (item stack). */
    public static final MapCodec<BottlerRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(recipe -> recipe.itemInput),
            SizedFluidIngredient.FLAT_CODEC.fieldOf("fluid").forGetter(recipe -> recipe.fluidInput),
            ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
    ).apply(instance, BottlerRecipe::new));

    public final Ingredient itemInput;
    public final SizedFluidIngredient fluidInput;
    public final ItemStack result;

    public BottlerRecipe(Ingredient itemInput, SizedFluidIngredient fluidInput, ItemStack result) {
        this.itemInput = itemInput;
        this.fluidInput = fluidInput;
        this.result = result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.BOTTLER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BOTTLER_TYPE.get();
    }
}
