// Stand-in for Mekanism's mekanism.common.recipe.WrappedShapedRecipe: a crafting recipe that wraps a vanilla shaped recipe, only the members this mod calls.
package mekanism.common.recipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public abstract class WrappedShapedRecipe implements CraftingRecipe {

    private final ShapedRecipe internal;

    protected WrappedShapedRecipe(ShapedRecipe internal) {
        this.internal = internal;
    }

    public ShapedRecipe getInternal() {
        return internal;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return internal.matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        return internal.assemble(input, provider);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return internal.canCraftInDimensions(width, height);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider provider) {
        return internal.getResultItem(provider);
    }

    @Override
    public List<Ingredient> getIngredients() {
        return internal.getIngredients();
    }

    @Override
    public String getGroup() {
        return internal.getGroup();
    }

    @Override
    public boolean showNotification() {
        return internal.showNotification();
    }

    @Override
    public CraftingBookCategory category() {
        return internal.category();
    }
}
