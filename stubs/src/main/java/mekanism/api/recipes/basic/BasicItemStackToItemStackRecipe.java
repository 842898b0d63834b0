// Stand-in for Mekanism's mekanism.api.recipes.basic.BasicItemStackToItemStackRecipe: an item-to-item recipe with a fixed output, only the members this mod calls.
package mekanism.api.recipes.basic;

import java.util.List;
import java.util.Objects;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * An item-to-item recipe with one ingredient and a fixed output; the constructor rejects a null or
 * empty output and stores a copy, and each output getter returns a fresh copy, so callers cannot
 * change the stored stack.
 */
public class BasicItemStackToItemStackRecipe extends ItemStackToItemStackRecipe {

    private final ItemStackIngredient input;
    private final ItemStack output;
    private final RecipeType<ItemStackToItemStackRecipe> recipeType;
    @Nullable
    private final RecipeSerializer<?> serializer;

    /**
     * @param serializer null for recipes made at runtime (e.g. from vanilla smelting), which are
     *                   never written out
     */
    public BasicItemStackToItemStackRecipe(ItemStackIngredient input, ItemStack output, RecipeType<ItemStackToItemStackRecipe> recipeType,
            @Nullable RecipeSerializer<?> serializer) {
        this.input = Objects.requireNonNull(input, "Input cannot be null.");
        Objects.requireNonNull(output, "Output cannot be null.");
        if (output.isEmpty()) {
            throw new IllegalArgumentException("Output cannot be empty.");
        }
        this.output = output.copy();
        this.recipeType = recipeType;
        this.serializer = serializer;
    }

    @Override
    public ItemStackIngredient getInput() {
        return input;
    }

    @Override
    public ItemStack getOutput(ItemStack input) {
        return output.copy();
    }

    @Override
    public List<ItemStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider provider) {
        return output.copy();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializer;
    }

    @Override
    public RecipeType<?> getType() {
        return recipeType;
    }
}
