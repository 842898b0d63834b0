// Stand-in for Mekanism's mekanism.api.recipes.ingredients.ItemStackIngredient: an item ingredient with a count, only the members this mod calls.
package mekanism.api.recipes.ingredients;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class ItemStackIngredient implements InputIngredient<ItemStack> {

    private final Ingredient ingredient;
    private final int count;

    private ItemStackIngredient(Ingredient ingredient, int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive");
        }
        this.ingredient = Objects.requireNonNull(ingredient);
        this.count = count;
    }

    public static ItemStackIngredient of(Ingredient ingredient, int count) {
        return new ItemStackIngredient(ingredient, count);
    }

    public static ItemStackIngredient of(Ingredient ingredient) {
        return of(ingredient, 1);
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    @Override
    public boolean test(ItemStack stack) {
        return testType(stack) && stack.getCount() >= count;
    }

    @Override
    public boolean testType(ItemStack stack) {
        return stack != null && !stack.isEmpty() && ingredient.test(stack);
    }

    @Override
    public ItemStack getMatchingInstance(ItemStack stack) {
        return test(stack) ? stack.copyWithCount(count) : ItemStack.EMPTY;
    }

    @Override
    public long getNeededAmount(ItemStack stack) {
        return testType(stack) ? count : 0;
    }

    @Override
    public boolean hasNoMatchingInstances() {
        return ingredient.hasNoItems();
    }

    @Override
    public List<ItemStack> getRepresentations() {
        return Arrays.stream(ingredient.getItems()).map(stack -> stack.copyWithCount(count)).toList();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackIngredient other && count == other.count && ingredient.equals(other.ingredient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ingredient, count);
    }
}
