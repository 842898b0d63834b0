// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.FluidIngredient: a test on fluid stacks matching
// one fluid ({"fluid": id}) or a fluid tag ({"tag": id}), amounts left aside.
package net.neoforged.neoforge.fluids.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class FluidIngredient implements Predicate<FluidStack> {
    private static final Codec<Fluid> FLUID_NON_EMPTY_CODEC = ResourceLocation.CODEC.comapFlatMap(id -> {
        Fluid fluid = BuiltInRegistries.FLUID.containsKey(id) ? BuiltInRegistries.FLUID.get(id) : null;
        return fluid == null || fluid == Fluids.EMPTY ? DataResult.error(() -> "Unknown or empty fluid: " + id) : DataResult.success(fluid);
    }, BuiltInRegistries.FLUID::getKey);

    /** Exactly one of "fluid" and "tag". */
    public static final MapCodec<FluidIngredient> MAP_CODEC_NONEMPTY = RecordCodecBuilder.<Pair<Optional<Fluid>, Optional<TagKey<Fluid>>>>mapCodec(instance -> instance.group(
            FLUID_NON_EMPTY_CODEC.optionalFieldOf("fluid").forGetter(Pair::getFirst),
            TagKey.codec(Registries.FLUID).optionalFieldOf("tag").forGetter(Pair::getSecond))
            .apply(instance, Pair::of)).flatXmap(pair -> {
                if (pair.getFirst().isPresent() == pair.getSecond().isPresent()) {
                    return DataResult.error(() -> "A fluid ingredient needs exactly one of \"fluid\" and \"tag\"");
                }
                return DataResult.success(pair.getFirst().isPresent() ? single(pair.getFirst().get()) : tag(pair.getSecond().get()));
            }, ingredient -> ingredient instanceof Single single ? DataResult.success(Pair.of(Optional.of(single.fluid), Optional.empty()))
                    : ingredient instanceof Tagged tagged ? DataResult.success(Pair.of(Optional.empty(), Optional.of(tagged.tag)))
                    : DataResult.error(() -> "Cannot encode " + ingredient));

    /**
     * NeoForge's CODEC also reads a list as a compound ingredient and other kinds chosen by a
     * "type" key. This stub's codec takes only the "fluid" and "tag" forms.
     */
    public static final Codec<FluidIngredient> CODEC = MAP_CODEC_NONEMPTY.codec();

    FluidIngredient() {}

    /** Whether the stack's fluid matches; the amount is not looked at. */
    @Override
    public abstract boolean test(FluidStack stack);

    /** One stack (of 1000 mB) per matching fluid. */
    public abstract FluidStack[] getStacks();

    public boolean isEmpty() {
        return getStacks().length == 0;
    }

    public static FluidIngredient single(Fluid fluid) {
        if (fluid == Fluids.EMPTY) throw new IllegalArgumentException("A fluid ingredient cannot match the empty fluid");
        return new Single(fluid);
    }

    /** Matches the stack's fluid; its amount and components are not kept. */
    public static FluidIngredient single(FluidStack stack) {
        return single(stack.getFluid());
    }

    /**
     * NeoForge's of takes any number of fluids and combines them into one ingredient; this stub
     * takes exactly one.
     */
    public static FluidIngredient of(Fluid fluid) {
        return single(fluid);
    }

    public static FluidIngredient tag(TagKey<Fluid> tag) {
        return new Tagged(tag);
    }

    private static final class Single extends FluidIngredient {
        private final Fluid fluid;

        Single(Fluid fluid) {
            this.fluid = fluid;
        }

        @Override
        public boolean test(FluidStack stack) {
            return !stack.isEmpty() && stack.is(fluid);
        }

        @Override
        public FluidStack[] getStacks() {
            return new FluidStack[] {new FluidStack(fluid, 1000)};
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Single single && single.fluid == fluid;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(fluid);
        }

        @Override
        public String toString() {
            return "FluidIngredient[" + BuiltInRegistries.FLUID.getKey(fluid) + "]";
        }
    }

    private static final class Tagged extends FluidIngredient {
        private final TagKey<Fluid> tag;

        Tagged(TagKey<Fluid> tag) {
            this.tag = tag;
        }

        @Override
        public boolean test(FluidStack stack) {
            return !stack.isEmpty() && stack.getFluid().is(tag);
        }

        @Override
        public FluidStack[] getStacks() {
            List<FluidStack> stacks = new ArrayList<>();
            for (Fluid fluid : BuiltInRegistries.FLUID) {
                if (fluid != Fluids.EMPTY && fluid.is(tag)) stacks.add(new FluidStack(fluid, 1000));
            }
            return stacks.toArray(FluidStack[]::new);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Tagged tagged && tagged.tag.equals(tag);
        }

        @Override
        public int hashCode() {
            return tag.hashCode();
        }

        @Override
        public String toString() {
            return "FluidIngredient[#" + tag.location() + "]";
        }
    }
}
