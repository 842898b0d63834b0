// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.DataComponentIngredient ("neoforge:components"): items
// that also carry given data components; strict means the stack's component changes must be exactly those.
package net.neoforged.neoforge.common.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

/**
 * Items are a plain List<Item> and components a DataComponentPatch here, where NeoForge's record
 * holds a HolderSet<Item> and a DataComponentPredicate.
 */
public record DataComponentIngredient(List<Item> items, DataComponentPatch components, boolean strict) implements ICustomIngredient {
    /** One item id or a list of them. */
    private static final Codec<List<Item>> ITEMS_CODEC = Codec.either(BuiltInRegistries.ITEM.byNameCodec(), BuiltInRegistries.ITEM.byNameCodec().listOf(1, Integer.MAX_VALUE))
            .xmap(either -> either.map(List::of, list -> list), list -> list.size() == 1 ? Either.left(list.getFirst()) : Either.right(list));

    public static final MapCodec<DataComponentIngredient> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ITEMS_CODEC.fieldOf("items").forGetter(DataComponentIngredient::items),
            DataComponentPatch.CODEC.fieldOf("components").forGetter(DataComponentIngredient::components),
            Codec.BOOL.optionalFieldOf("strict", false).forGetter(DataComponentIngredient::strict))
            .apply(instance, DataComponentIngredient::new));

    public static final IngredientType<DataComponentIngredient> TYPE = new IngredientType<>(CODEC);

    public DataComponentIngredient {
        items = List.copyOf(items);
    }

    /** The stack's item with the stack's component changes. */
    public static Ingredient of(boolean strict, ItemStack stack) {
        return of(strict, stack.getComponentsPatch(), stack.getItem());
    }

    public static Ingredient of(boolean strict, DataComponentPatch components, ItemLike... items) {
        return new DataComponentIngredient(Arrays.stream(items).map(ItemLike::asItem).toList(), components, strict).toVanilla();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty() || !items.contains(stack.getItem())) return false;
        if (strict) return stack.getComponentsPatch().equals(components);
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : components.entrySet()) {
            Object actual = stack.get(entry.getKey());
            // A component removed in the patch must be absent from the stack here, while
            // NeoForge's non-strict match uses a predicate that only holds expected values.
            if (entry.getValue().isPresent() ? !entry.getValue().get().equals(actual) : actual != null) return false;
        }
        return true;
    }

    @Override
    public Stream<ItemStack> getItems() {
        return items.stream().map(item -> {
            ItemStack stack = new ItemStack(item);
            stack.applyComponents(components);
            return stack;
        });
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return TYPE;
    }
}
