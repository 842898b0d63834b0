// Stand-in for Modern Industrialization's aztech.modern_industrialization.machines.recipe.MachineRecipe: a machine recipe
// of one MachineRecipeType, read from its JSON ("eu", "duration", "item_inputs", "fluid_inputs", "item_outputs",
// "fluid_outputs", each entry with an "amount" and an optional "probability"). The machines that run it are not part of
// the stand-in.
package aztech.modern_industrialization.machines.recipe;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.crafting.FluidIngredient;

public class MachineRecipe implements Recipe<RecipeInput> {
    private static final Codec<Float> PROBABILITY = Codec.floatRange(0, 1);

    public final MachineRecipeType type;
    public final int eu;
    public final int duration;
    public final List<ItemInput> itemInputs;
    public final List<FluidInput> fluidInputs;
    public final List<ItemOutput> itemOutputs;
    public final List<FluidOutput> fluidOutputs;

    public MachineRecipe(MachineRecipeType type, int eu, int duration, List<ItemInput> itemInputs, List<FluidInput> fluidInputs,
                         List<ItemOutput> itemOutputs, List<FluidOutput> fluidOutputs) {
        this.type = type;
        this.eu = eu;
        this.duration = duration;
        this.itemInputs = List.copyOf(itemInputs);
        this.fluidInputs = List.copyOf(fluidInputs);
        this.itemOutputs = List.copyOf(itemOutputs);
        this.fluidOutputs = List.copyOf(fluidOutputs);
    }

    static MapCodec<MachineRecipe> codec(MachineRecipeType type) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("eu").forGetter(recipe -> recipe.eu),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("duration").forGetter(recipe -> recipe.duration),
                ItemInput.CODEC.listOf().optionalFieldOf("item_inputs", List.of()).forGetter(recipe -> recipe.itemInputs),
                FluidInput.CODEC.listOf().optionalFieldOf("fluid_inputs", List.of()).forGetter(recipe -> recipe.fluidInputs),
                ItemOutput.CODEC.listOf().optionalFieldOf("item_outputs", List.of()).forGetter(recipe -> recipe.itemOutputs),
                FluidOutput.CODEC.listOf().optionalFieldOf("fluid_outputs", List.of()).forGetter(recipe -> recipe.fluidOutputs))
                .apply(instance, (eu, duration, itemInputs, fluidInputs, itemOutputs, fluidOutputs) ->
                        new MachineRecipe(type, eu, duration, itemInputs, fluidInputs, itemOutputs, fluidOutputs)));
    }

    /** The machine drives these recipes, so no crafting input matches them. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return type;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    /** An ingredient's fields with "amount" and "probability" beside them. */
    public record ItemInput(Ingredient ingredient, int amount, float probability) {
        static final Codec<ItemInput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Ingredient.MAP_CODEC_NONEMPTY.forGetter(ItemInput::ingredient),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(ItemInput::amount),
                PROBABILITY.optionalFieldOf("probability", 1F).forGetter(ItemInput::probability))
                .apply(instance, ItemInput::new));
    }

    /** A fluid ingredient's fields ("fluid" or "tag") with "amount" (mB) and "probability" beside them. */
    public record FluidInput(FluidIngredient fluid, long amount, float probability) {
        static final Codec<FluidInput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                FluidIngredient.MAP_CODEC_NONEMPTY.forGetter(FluidInput::fluid),
                Codec.longRange(1, Long.MAX_VALUE).fieldOf("amount").forGetter(FluidInput::amount),
                PROBABILITY.optionalFieldOf("probability", 1F).forGetter(FluidInput::probability))
                .apply(instance, FluidInput::new));
    }

    /** {"item", "amount", "components", "probability"}: the stack the machine puts out. */
    public record ItemOutput(Item item, int amount, DataComponentPatch components, float probability) {
        static final Codec<ItemOutput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(ItemOutput::item),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(ItemOutput::amount),
                DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemOutput::components),
                PROBABILITY.optionalFieldOf("probability", 1F).forGetter(ItemOutput::probability))
                .apply(instance, ItemOutput::new));

        public ItemStack getStack() {
            return new ItemStack(BuiltInRegistries.ITEM.wrapAsHolder(item), amount, components);
        }
    }

    /** {"fluid", "amount", "probability"}. */
    public record FluidOutput(Fluid fluid, long amount, float probability) {
        static final Codec<FluidOutput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BuiltInRegistries.FLUID.byNameCodec().fieldOf("fluid").forGetter(FluidOutput::fluid),
                Codec.longRange(1, Long.MAX_VALUE).fieldOf("amount").forGetter(FluidOutput::amount),
                PROBABILITY.optionalFieldOf("probability", 1F).forGetter(FluidOutput::probability))
                .apply(instance, FluidOutput::new));
    }
}
