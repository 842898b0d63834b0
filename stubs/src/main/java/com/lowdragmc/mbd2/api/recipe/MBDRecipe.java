// Stand-in for MBD2's com.lowdragmc.mbd2.api.recipe.MBDRecipe: a recipe of one MBDRecipeType, read from its JSON
// ("duration", "priority", "id", and "inputs" and "outputs" as lists of contents by recipe capability name, e.g.
// {"item": [{"content": {...}, "chance": 0.5}], "forge_energy": [{"content": 100}]}). The machines that run it are not
// part of the stand-in.
package com.lowdragmc.mbd2.api.recipe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.lowdragmc.mbd2.api.capability.recipe.RecipeCapability;
import com.lowdragmc.mbd2.api.registry.MBDRegistries;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class MBDRecipe implements Recipe<RecipeInput> {
    /** Contents by capability; each capability reads its own contents, and an unknown capability name is an error. */
    private static final Codec<Map<RecipeCapability<?>, List<Content>>> CONTENTS = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Map<RecipeCapability<?>, List<Content>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<RecipeCapability<?>, List<Content>> contents = new LinkedHashMap<>();
                for (Pair<T, T> entry : map.entries().toList()) {
                    String name = ops.getStringValue(entry.getFirst()).result().orElse("");
                    RecipeCapability<?> capability = MBDRegistries.RECIPE_CAPABILITIES.get(name);
                    if (capability == null) return DataResult.error(() -> "Unknown recipe capability: " + name);
                    DataResult<List<Content>> read = capability.contentCodec.listOf().parse(ops, entry.getSecond());
                    if (read.isError()) return DataResult.error(() -> name + ": " + read.error().get().message());
                    contents.put(capability, read.getOrThrow());
                }
                return DataResult.success(Pair.of(Collections.unmodifiableMap(contents), input));
            });
        }

        @Override
        public <T> DataResult<T> encode(Map<RecipeCapability<?>, List<Content>> input, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> builder = ops.mapBuilder();
            input.forEach((capability, contents) -> builder.add(capability.name, capability.contentCodec.listOf().encodeStart(ops, contents)));
            return builder.build(prefix);
        }
    };

    public final MBDRecipeType type;
    public final int duration;
    public final int priority;
    public final Optional<ResourceLocation> id;
    public final Map<RecipeCapability<?>, List<Content>> inputs;
    public final Map<RecipeCapability<?>, List<Content>> outputs;

    public MBDRecipe(MBDRecipeType type, int duration, int priority, Optional<ResourceLocation> id,
                     Map<RecipeCapability<?>, List<Content>> inputs, Map<RecipeCapability<?>, List<Content>> outputs) {
        this.type = type;
        this.duration = duration;
        this.priority = priority;
        this.id = id;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    static MapCodec<MBDRecipe> codec(MBDRecipeType type) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("duration").forGetter(recipe -> recipe.duration),
                Codec.INT.optionalFieldOf("priority", 0).forGetter(recipe -> recipe.priority),
                ResourceLocation.CODEC.optionalFieldOf("id").forGetter(recipe -> recipe.id),
                CONTENTS.optionalFieldOf("inputs", Map.of()).forGetter(recipe -> recipe.inputs),
                CONTENTS.optionalFieldOf("outputs", Map.of()).forGetter(recipe -> recipe.outputs))
                .apply(instance, (duration, priority, id, inputs, outputs) -> new MBDRecipe(type, duration, priority, id, inputs, outputs)));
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

    /**
     * Stand-in for MBD2's recipe content: what a capability takes or gives ("content", read by the capability's codec),
     * with its chance, tier chance boost, whether it is used every tick, and the machine slot and UI element it is bound to.
     */
    public record Content(Object content, float chance, float tierChanceBoost, boolean perTick, String slotName, String uiName) {
    }
}
