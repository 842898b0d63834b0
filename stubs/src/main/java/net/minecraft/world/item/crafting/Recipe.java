// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: a data-driven recipe, written and read through its serializer.
package net.minecraft.world.item.crafting;

import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** Any recipe, dispatched on "type" by the registered serializer's codec. */
    Codec<Recipe<?>> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch(Recipe::getSerializer, RecipeSerializer::codec));

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default List<Ingredient> getIngredients() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    default boolean showNotification() {
        return true;
    }

    default String getGroup() {
        return "";
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    /** True when an ingredient matches nothing (e.g. an empty tag). */
    default boolean isIncomplete() {
        List<Ingredient> ingredients = getIngredients();
        return !ingredients.isEmpty() && ingredients.stream().anyMatch(Ingredient::hasNoItems);
    }
}
