/*
 * Exposes the resource centrifuge recipes to the alloy furnace recipe system through an adapter
 * registered under the "productivebeesgenesis" namespace. On the server, the adapter takes the
 * recipes the resource index selects and turns each one with fixed outputs into at most two
 * furnace recipes, for the comb input and for the block input. The outputs of those furnace
 * recipes are AE2 generic stacks built from an exact roll sample. Matching rebuilds the generated
 * list from a fresh server snapshot and filters it by mold and by the supplied items.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.compat.useless.UselessOutputCommands;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeIndex;
import com.jalvinex.productivebeesgenesis.resource.ResourceRollPlan;
import com.sorrowmist.useless.api.enums.AlloyFurnaceMode;
import com.sorrowmist.useless.api.recipe.AlloyFurnaceCompatApi;
import com.sorrowmist.useless.api.recipe.AlloyFurnaceRecipeBuilder;
import com.sorrowmist.useless.api.recipe.IRecipeAdapter;
import com.sorrowmist.useless.content.recipe.AdvancedAlloyFurnaceRecipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.ComponentIngredient;
import cy.jdkdigital.productivebees.init.ModBlocks;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;

public final class UselessResourceRecipes {
    private UselessResourceRecipes() {
    }

    /**
     * The command listener is attached to the NeoForge event bus only when commands is true.
     */
    public static void register(boolean commands) {
        AlloyFurnaceCompatApi.register("productivebeesgenesis", new Centrifuging());
        if (commands)
            NeoForge.EVENT_BUS.addListener(UselessOutputCommands::register);
    }

    /**
     * Converts exact resource amounts into AE2 stacks in the map's iteration order. It returns
     * null rather than a partial list when any entry cannot be represented.
     */
    private static List<GenericStack> resourceKeys(Level level, Map<ResourceKey, BigInteger> exact) {
        List<GenericStack> keys = new ArrayList<>();
        for (Map.Entry<ResourceKey, BigInteger> roll : exact.entrySet()) {
            AEKey key = Ae2ResourceKeyBridge.resolve(level.registryAccess(), roll.getKey());
            // A resource without an AE2 key, or with an amount beyond a long,
            // invalidates the whole recipe.
            if (key == null || roll.getValue().compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0)
                return null;
            // The comparison above guarantees the value is at most Long.MAX_VALUE, so this
            // conversion cannot overflow.
            keys.add(new GenericStack(key, roll.getValue().longValueExact()));
        }
        return List.copyOf(keys);
    }

    /**
     * Adapter that tells the alloy furnace which recipes to generate, how to convert them and how
     * to match inputs against them.
     */
    public static final class Centrifuging implements IRecipeAdapter<ResourceCentrifugeRecipe> {
        @Override
        public Class<ResourceCentrifugeRecipe> getRecipeClass() {
            return ResourceCentrifugeRecipe.class;
        }

        @Override
        public ItemStack getMoldItem() {
            return new ItemStack(ModBlocks.CENTRIFUGE.get());
        }

        /**
         * Returns an empty list on non-server levels, because the recipe snapshot needs the
         * running server.
         */
        @Override
        public List<RecipeHolder<ResourceCentrifugeRecipe>> getGeneratedRecipes(Level level) {
            if (!(level instanceof ServerLevel server))
                return List.of();
            ResourceRecipeIndex indexedRecipes = ResourceProductionApi.snapshot(server.getServer());
            // Keep only the recipe the index selects for each recipe's comb input.
            return indexedRecipes.centrifugeRecipes().stream()
                    .filter(entry -> entry == indexedRecipes.centrifuge(entry.value().input(false))).toList();
        }

        /**
         * Returns either no recipes or one recipe for each input whose sample is non-empty.
         */
        @Override
        public List<AdvancedAlloyFurnaceRecipe> convertAll(RecipeHolder<ResourceCentrifugeRecipe> holder, Level level) {
            ResourceCentrifugeRecipe recipe = holder.value();
            // Only recipes with fixed outputs (no Productive Bees outputs, no partial chances) are exported.
            if (recipe.includePbOutputs() || recipe.outputs().stream()
                    .anyMatch(output -> output.chance() != 0.0 && output.chance() != 1.0))
                return List.of();
            // A single plan is shared by both inputs. Each input only changes the roll count it is
            // sampled with.
            ResourceRollPlan plan = ResourceProductionApi.planCentrifuging(recipe, 1, 0.0, 0L);
            List<AdvancedAlloyFurnaceRecipe> buckets = new ArrayList<>();
            // One recipe for the comb input and one for the block input.
            for (boolean ingredient : new boolean[]{false, true}) {
                ItemStack input = recipe.input(ingredient);
                // The roll count is the number of units the recipe assigns to that input stack, so
                // the block input can yield larger amounts than the comb input.
                ResourceRollPlan.Sample sample = plan.sampleWithRolls(recipe.units(input));
                // An input that samples nothing gets no furnace recipe, while the other input can
                // still get one.
                if (sample.exactAmounts().isEmpty())
                    continue;
                List<GenericStack> keyedOutputs = resourceKeys(level, sample.exactAmounts());
                // One resource without a usable AE2 key discards both recipes, including a comb
                // recipe that has already been built.
                if (keyedOutputs == null)
                    return List.of();
                // For a holder id foo:bar with the block input, this yields
                // productivebeesgenesis:useless_centrifuging/foo/bar/block.
                ResourceLocation inputKey = ResourceLocation.fromNamespaceAndPath(
                        "productivebeesgenesis",
                        "useless_centrifuging/" + holder.id().getNamespace() + "/" + holder.id().getPath()
                                + (ingredient ? "/block" : "/comb"));
                // Each recipe consumes exactly one input stack and 2000 energy. It uses the source
                // recipe's processing time and requires a centrifuge as the mold.
                var builder = AlloyFurnaceRecipeBuilder.create()
                        .input(ComponentIngredient.of(input), 1L)
                        .energy(2000L)
                        .processTime(recipe.processingTime())
                        .mold(Ingredient.of(getMoldItem()))
                        .mode(AlloyFurnaceMode.NORMAL);
                // Every sampled resource becomes a separate keyed output with its exact amount.
                keyedOutputs.forEach(builder::keyOutput);
                buckets.add(builder.build(inputKey));
            }
            return List.copyOf(buckets);
        }

        /**
         * A generated recipe matches when some item entry with a positive count has a stack to
         * which the recipe assigns nonzero units. Fluids and resources are not consulted.
         */
        @Override
        public List<RecipeHolder<ResourceCentrifugeRecipe>> findMatchingRecipes(
                Level level,
                Map<Ingredient, Long> itemsMap,
                Map<FluidStack, Long> fluidsMap,
                Map<AEKey, Long> resourceMap,
                ItemStack mold) {
            // A wrong mold returns before any server snapshot is taken.
            if (!matchesMold(mold))
                return List.of();
            return getGeneratedRecipes(level).stream()
                    .filter(entry -> itemsMap.entrySet().stream().anyMatch(item ->
                            item.getValue() > 0 && Arrays.stream(item.getKey().getItems())
                                    .anyMatch(stack -> entry.value().units(stack) != 0)))
                    .toList();
        }
    }
}
