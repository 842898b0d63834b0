/*
 * Defines a special recipe that ties one bee id to 1–16 outputs, with a processing time and an
 * includePbOutputs flag, registered under a single id as both recipe type and serializer. The map
 * codec supplies defaults. The stream codec reuses ResourceProductionRecipe's wire form for bee
 * and outputs, then appends time and flag. Matching counts units: a honeycomb gives 1 and a comb
 * block gives 4, but only when the item's bee type resolves to the recipe's. assemble and the
 * result item are empty, so the recipe produces nothing through normal crafting.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.jalvinex.productivebeesgenesis.util.PbCombItemRefs;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Lets register run when the registry event fires.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public record ResourceCentrifugeRecipe(ResourceLocation bee, List<ResourceProductionRecipe.Output> outputs,
        int processingTime,
        boolean includePbOutputs)
        implements Recipe<SingleRecipeInput> {
    public static final ResourceLocation ID = ResourceLocation.parse("productivebeesgenesis:resource_centrifuging");
    /**
     * An anonymous type whose toString yields the recipe id.
     */
    public static final RecipeType<ResourceCentrifugeRecipe> TYPE = new RecipeType<>() {
        @Override
        public String toString() {
            return ID.toString();
        }
    };
    /**
     * processing_time defaults to 200 and include_pb_outputs to false; outputs must hold 1 to 16
     * entries.
     */
    public static final MapCodec<ResourceCentrifugeRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("bee").forGetter(ResourceCentrifugeRecipe::bee),
            ResourceProductionRecipe.Output.CODEC.listOf().validate(list -> !list.isEmpty() && list.size() <= 16
                            ? DataResult.success(list)
                            : DataResult.error(() -> "outputs must contain 1..16 entries"))
                    .fieldOf("outputs").forGetter(ResourceCentrifugeRecipe::outputs),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("processing_time", 200)
                    .forGetter(ResourceCentrifugeRecipe::processingTime),
            Codec.BOOL.optionalFieldOf("include_pb_outputs", false)
                    .forGetter(ResourceCentrifugeRecipe::includePbOutputs))
            .apply(instance, ResourceCentrifugeRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceCentrifugeRecipe> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ResourceCentrifugeRecipe decode(RegistryFriendlyByteBuf input) {
                    // The read order mirrors encode: production part, varint time, then the
                    // boolean.
                    var production = ResourceProductionRecipe.STREAM_CODEC.decode(input);
                    return new ResourceCentrifugeRecipe(production.bee(), production.outputs(),
                            input.readVarInt(), input.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, ResourceCentrifugeRecipe recipe) {
                    // Wraps bee and outputs in a production recipe only to reuse its encoding.
                    ResourceProductionRecipe.STREAM_CODEC.encode(output,
                            new ResourceProductionRecipe(recipe.bee, recipe.outputs));
                    output.writeVarInt(recipe.processingTime);
                    output.writeBoolean(recipe.includePbOutputs);
                }
            };
    public static final RecipeSerializer<ResourceCentrifugeRecipe> SERIALIZER = new RecipeSerializer<>() {
        public MapCodec<ResourceCentrifugeRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, ResourceCentrifugeRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    };

    /**
     * Convenience form with includePbOutputs set to false.
     */
    public ResourceCentrifugeRecipe(ResourceLocation bee, List<ResourceProductionRecipe.Output> outputs, int processingTime) {
        this(bee, outputs, processingTime, false);
    }

    /**
     * Repeats the codec's limits so that direct construction enforces the same ranges; the outputs
     * list is also made immutable.
     */
    public ResourceCentrifugeRecipe {
        Objects.requireNonNull(bee);
        outputs = List.copyOf(outputs);
        if (outputs.isEmpty() || outputs.size() > 16 || processingTime < 1)
            throw new IllegalArgumentException("Invalid resource centrifuge recipe");
    }

    /**
     * A comb block whose bee type resolves to the recipe's bee gives 4; a mismatched bee gives 0
     * whatever the item is.
     */
    public int units(ItemStack input) {
        var type = BeeDesignerIdentity.resolve(bee);
        var beeType = BeeDesignerIdentity.resolve(input.get(PbDataComponents.beeType()));
        return type.equals(beeType) ? unitsForItem(input) : 0;
    }

    /**
     * Any item other than honeycomb or comb block, and any empty stack, counts as 0 units.
     */
    static int unitsForItem(ItemStack input) {
        if (input.isEmpty()) return 0;
        if (input.is(PbCombItemRefs.honeycomb())) return 1;
        if (input.is(PbCombItemRefs.combBlock())) return 4;
        return 0;
    }

    /**
     * Builds a one-item sample stamped with the resolved bee type, so units returns 4 for a block
     * and 1 otherwise.
     */
    public ItemStack input(boolean combBlock) {
        ItemStack input = new ItemStack(combBlock ? PbCombItemRefs.combBlock() : PbCombItemRefs.honeycomb());
        input.set(PbDataComponents.beeType(), BeeDesignerIdentity.resolve(bee));
        return input;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.RECIPE_TYPE, ID, () -> TYPE);
        event.register(Registries.RECIPE_SERIALIZER, ID, () -> SERIALIZER);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Matches exactly when the input yields a non-zero unit count.
        return units(input.item()) != 0;
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Always false, so the recipe never fits a crafting grid.
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean isIncomplete() {
        return false;
    }
}
