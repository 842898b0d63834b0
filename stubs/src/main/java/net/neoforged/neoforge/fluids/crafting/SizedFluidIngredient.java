// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient: a fluid ingredient with an amount.
package net.neoforged.neoforge.fluids.crafting;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Unlike NeoForge's class, this stub has no STREAM_CODEC, so a SizedFluidIngredient cannot be sent
 * over the network with it.
 */
public final class SizedFluidIngredient {
    /** The ingredient's fields and "amount" in one object, e.g. {"fluid": "minecraft:water", "amount": 250}; the amount is always written. */
    public static final Codec<SizedFluidIngredient> FLAT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FluidIngredient.MAP_CODEC_NONEMPTY.forGetter(SizedFluidIngredient::ingredient),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("amount").xmap(amount -> amount.orElse(1000), Optional::of)
                    .forGetter(SizedFluidIngredient::amount))
            .apply(instance, SizedFluidIngredient::new));

    /** {"ingredient": {...}, "amount": n}. */
    public static final Codec<SizedFluidIngredient> NESTED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FluidIngredient.CODEC.fieldOf("ingredient").forGetter(SizedFluidIngredient::ingredient),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("amount", 1000).forGetter(SizedFluidIngredient::amount))
            .apply(instance, SizedFluidIngredient::new));

    private final FluidIngredient ingredient;
    private final int amount;

    public SizedFluidIngredient(FluidIngredient ingredient, int amount) {
        if (amount <= 0) throw new IllegalArgumentException("Size must be positive");
        this.ingredient = Objects.requireNonNull(ingredient);
        this.amount = amount;
    }

    /** The stack's fluid with the stack's amount. */
    public static SizedFluidIngredient of(FluidStack stack) {
        return new SizedFluidIngredient(FluidIngredient.single(stack), stack.getAmount());
    }

    public static SizedFluidIngredient of(Fluid fluid, int amount) {
        return new SizedFluidIngredient(FluidIngredient.single(fluid), amount);
    }

    public FluidIngredient ingredient() {
        return ingredient;
    }

    public int amount() {
        return amount;
    }

    /** The fluid matches and there is at least amount of it. */
    public boolean test(FluidStack stack) {
        return ingredient.test(stack) && stack.getAmount() >= amount;
    }

    /** The matching fluids, each at this ingredient's amount. */
    public FluidStack[] getFluids() {
        // Builds a new array on every call, while NeoForge's class builds it once and returns the
        // cached array afterwards.
        return Arrays.stream(ingredient.getStacks()).map(stack -> stack.copyWithAmount(amount)).toArray(FluidStack[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SizedFluidIngredient sized && sized.amount == amount && sized.ingredient.equals(ingredient);
    }

    @Override
    public int hashCode() {
        return 31 * ingredient.hashCode() + amount;
    }

    @Override
    public String toString() {
        return amount + "x " + ingredient;
    }
}
