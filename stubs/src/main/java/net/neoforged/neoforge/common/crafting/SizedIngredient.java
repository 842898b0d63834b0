// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.SizedIngredient: an ingredient with a count.
package net.neoforged.neoforge.common.crafting;

import java.util.Arrays;
import java.util.Objects;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class SizedIngredient {
    /**
     * NESTED_CODEC reads count through this with optionalFieldOf, which leaves out a count of 1
     * when writing, whereas NeoForge's codec always writes the count.
     */
    private static final Codec<Integer> COUNT_CODEC = Codec.intRange(1, Integer.MAX_VALUE);

    /** The ingredient's own object with a "count" beside its fields, e.g. {"item": "minecraft:stone", "count": 2}. */
    public static final Codec<SizedIngredient> FLAT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<SizedIngredient, T>> decode(DynamicOps<T> ops, T input) {
            int count = 1;
            if (ops.get(input, "count").result().isPresent()) {
                DataResult<Integer> read = COUNT_CODEC.parse(ops, ops.get(input, "count").getOrThrow());
                if (read.error().isPresent()) return DataResult.error(() -> "Invalid count: " + read.error().get().message());
                count = read.getOrThrow();
            }
            int size = count;
            return Ingredient.CODEC_NONEMPTY.parse(ops, ops.remove(input, "count"))
                    .map(ingredient -> Pair.of(new SizedIngredient(ingredient, size), input));
        }

        @Override
        public <T> DataResult<T> encode(SizedIngredient input, DynamicOps<T> ops, T prefix) {
            return Ingredient.CODEC_NONEMPTY.encodeStart(ops, input.ingredient()).flatMap(encoded -> ops.getMap(encoded).result().isPresent()
                    ? ops.mergeToMap(encoded, ops.createString("count"), ops.createInt(input.count()))
                    : DataResult.error(() -> "A sized ingredient needs an ingredient written as one object"));
        }

        @Override
        public String toString() {
            return "SizedIngredient.FLAT_CODEC";
        }
    };

    /** {"ingredient": ..., "count": n}. */
    public static final Codec<SizedIngredient> NESTED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(SizedIngredient::ingredient),
            COUNT_CODEC.optionalFieldOf("count", 1).forGetter(SizedIngredient::count))
            .apply(instance, SizedIngredient::new));

    private final Ingredient ingredient;
    private final int count;

    public SizedIngredient(Ingredient ingredient, int count) {
        if (count <= 0) throw new IllegalArgumentException("Size must be positive");
        this.ingredient = Objects.requireNonNull(ingredient);
        this.count = count;
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    /** The item matches and there are at least count of it. */
    public boolean test(ItemStack stack) {
        return ingredient.test(stack) && stack.getCount() >= count;
    }

    public ItemStack[] getItems() {
        return Arrays.stream(ingredient.getItems()).map(stack -> stack.copyWithCount(count)).toArray(ItemStack[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SizedIngredient sized && sized.count == count && sized.ingredient.equals(ingredient);
    }

    @Override
    public int hashCode() {
        return 31 * ingredient.hashCode() + count;
    }

    @Override
    public String toString() {
        return count + "x " + ingredient;
    }
}
