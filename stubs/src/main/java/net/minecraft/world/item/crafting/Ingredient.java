// Stand-in for Minecraft's (with NeoForge's additions) net.minecraft.world.item.crafting.Ingredient: a test on item
// stacks, either a list of items/tags or a NeoForge custom ingredient.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Value[0]);
    /** An ingredient; "[]" reads as {@link #EMPTY}. */
    public static final Codec<Ingredient> CODEC = Codec.lazyInitialized(() -> codec(true));
    public static final Codec<Ingredient> CODEC_NONEMPTY = Codec.lazyInitialized(() -> codec(false));
    /** A non-empty ingredient written as one object, its fields among other fields of that object (e.g. an amount). */
    public static final MapCodec<Ingredient> MAP_CODEC_NONEMPTY = new MapCodec<>() {
        @Override
        public <T> DataResult<Ingredient> decode(DynamicOps<T> ops, MapLike<T> input) {
            return CODEC_NONEMPTY.parse(ops, ops.createMap(input.entries()));
        }

        @Override
        public <T> RecordBuilder<T> encode(Ingredient input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            DataResult<Stream<Pair<T, T>>> fields = CODEC_NONEMPTY.encodeStart(ops, input).flatMap(ops::getMapValues);
            if (fields.isError()) return prefix.withErrorsFrom(fields);
            fields.getOrThrow().forEach(field -> prefix.add(field.getFirst(), field.getSecond()));
            return prefix;
        }
    };

    private final Value[] values;
    @Nullable private final ICustomIngredient customIngredient;
    @Nullable private ItemStack[] itemStacks;

    private Ingredient(Value[] values) {
        this.values = values;
        this.customIngredient = null;
    }

    /** Wraps a NeoForge custom ingredient (what {@code ICustomIngredient.toVanilla()} returns). */
    public Ingredient(ICustomIngredient customIngredient) {
        this.values = null;
        this.customIngredient = Objects.requireNonNull(customIngredient);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return fromValues(stacks.filter(stack -> !stack.isEmpty()).map(ItemValue::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return fromValues(Stream.of(new TagValue(tag)));
    }

    public static Ingredient fromValues(Stream<? extends Value> values) {
        Value[] array = values.toArray(Value[]::new);
        return array.length == 0 ? EMPTY : new Ingredient(array);
    }

    /** The stacks this ingredient shows (for a tag: one per tagged item). */
    public ItemStack[] getItems() {
        if (itemStacks == null) {
            itemStacks = customIngredient != null
                    ? customIngredient.getItems().toArray(ItemStack[]::new)
                    : Arrays.stream(values).flatMap(value -> value.getItems().stream()).toArray(ItemStack[]::new);
        }
        return itemStacks;
    }

    /** Vanilla ingredients match on the item alone; custom ones decide themselves. */
    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (customIngredient != null) return customIngredient.test(stack);
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack option : getItems()) {
            if (option.is(stack.getItem())) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return customIngredient == null && values.length == 0;
    }

    /** True when no stack can match (an empty ingredient or an empty tag). */
    public boolean hasNoItems() {
        // Only counts stacks, unlike NeoForge, which also reports no items when the only stack is
        // the barrier it puts in for an empty tag.
        return getItems().length == 0;
    }

    public boolean isSimple() {
        return customIngredient == null || customIngredient.isSimple();
    }

    public boolean isCustom() {
        return customIngredient != null;
    }

    @Nullable
    public ICustomIngredient getCustomIngredient() {
        return customIngredient;
    }

    public List<Value> getValues() {
        if (customIngredient != null) throw new IllegalStateException("A custom ingredient has no values");
        return List.of(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && Objects.equals(customIngredient, other.customIngredient)
                && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return customIngredient != null ? customIngredient.hashCode() : Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return customIngredient != null ? "Ingredient{" + customIngredient + "}" : "Ingredient" + Arrays.toString(values);
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        Codec<ICustomIngredient> custom = NeoForgeRegistries.INGREDIENT_TYPES.byNameCodec()
                .<ICustomIngredient>dispatch("type", ICustomIngredient::getType, IngredientType::codec);
        Codec<List<Value>> list = Codec.list(Value.CODEC, allowEmpty ? 0 : 1, Integer.MAX_VALUE);
        Codec<List<Value>> listOrSingle = Codec.either(list, Value.CODEC).xmap(
                either -> either.map(values -> values, List::of),
                values -> values.size() == 1 ? Either.right(values.getFirst()) : Either.left(values));
        Codec<Ingredient> vanilla = listOrSingle.comapFlatMap(
                values -> !allowEmpty && values.isEmpty()
                        ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
                        : DataResult.success(fromValues(values.stream())),
                Ingredient::getValues);
        Codec<Ingredient> customCodec = custom.xmap(Ingredient::new, ingredient -> ingredient.customIngredient);
        // As NeoForge reads them: an object with a "type" field is a custom ingredient of that type, whose errors
        // stand (no falling back to a vanilla reading of its "item"); anything else is a vanilla ingredient.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
                return (input.isCustom() ? customCodec : vanilla).encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
                boolean typed = ops.getMap(input).result().map(map -> map.get("type") != null).orElse(false);
                return (typed ? customCodec : vanilla).decode(ops, input);
            }
        };
    }

    /** One entry of a vanilla ingredient. */
    public interface Value {
        Codec<Value> CODEC = Codec.lazyInitialized(() -> Codec.xor(ItemValue.CODEC, TagValue.CODEC).xmap(
                either -> either.map(item -> item, tag -> tag),
                value -> value instanceof TagValue tag ? Either.right(tag) : Either.left((ItemValue) value)));

        Collection<ItemStack> getItems();
    }

    /** {"item": id}; equal when item and count are equal. */
    public record ItemValue(ItemStack item) implements Value {
        static final Codec<ItemValue> CODEC = BuiltInRegistries.ITEM.byNameCodec().fieldOf("item")
                .xmap(item -> new ItemValue(new ItemStack(item)), value -> value.item().getItem()).codec();

        @Override
        public Collection<ItemStack> getItems() {
            return List.of(item);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemValue other && item.getItem() == other.item.getItem() && item.getCount() == other.item.getCount();
        }

        @Override
        public int hashCode() {
            return 31 * item.getItem().hashCode() + item.getCount();
        }
    }

    /** {"tag": id}: every item in the tag. */
    public record TagValue(TagKey<Item> tag) implements Value {
        static final Codec<TagValue> CODEC = ResourceLocation.CODEC.fieldOf("tag")
                .xmap(id -> new TagValue(TagKey.create(Registries.ITEM, id)), value -> value.tag().location()).codec();

        @Override
        public Collection<ItemStack> getItems() {
            // An empty or unknown tag gives an empty list in this stub, unlike NeoForge, which
            // returns a single barrier stack named after the empty tag.
            return BuiltInRegistries.ITEM.getTag(tag)
                    .map(set -> set.stream().map(Holder::value).map(ItemStack::new).toList())
                    .orElse(List.of());
        }
    }
}
