// Stand-in for Mekanism's mekanism.api.recipes.MekanismRecipe: the base of Mekanism's machine recipes (never crafted in a grid), only the members this mod calls.
package mekanism.api.recipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public abstract class MekanismRecipe<INPUT extends RecipeInput> implements Recipe<INPUT> {

    @Override
    public ItemStack assemble(INPUT input, HolderLookup.Provider provider) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider provider) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Whether the recipe has inputs that nothing matches (e.g. an empty tag). */
    public abstract boolean isIncomplete();
}
