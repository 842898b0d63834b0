// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.ICustomIngredient: an ingredient with its own test
// logic, saved with the "type" of its IngredientType and wrapped in a vanilla Ingredient by toVanilla().
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** The stacks shown for this ingredient (e.g. in recipe viewers). */
    Stream<ItemStack> getItems();

    /** True when the match depends on the item alone. */
    boolean isSimple();

    IngredientType<?> getType();

    default Ingredient toVanilla() {
        return new Ingredient(this);
    }
}
