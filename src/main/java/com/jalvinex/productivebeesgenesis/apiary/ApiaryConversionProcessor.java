package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mekanism.api.Action;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Flower conversion in the apiary: a bee with a block or item conversion recipe of the bee mod
 * turns one matching flower from the feeder slots into the recipe's result, which leaves with the
 * produce. A conversion that does not also pollinate takes the cycle it happens in.
 */
final class ApiaryConversionProcessor {
    private final TileEntityMekApiary tile;
    private final Map<ResourceLocation, List<Conversion>> conversions = new HashMap<>();
    private long recipeVersion = Long.MIN_VALUE;

    ApiaryConversionProcessor(TileEntityMekApiary tile) {
        this.tile = tile;
    }

    /**
     * Plans one conversion for the bee from the first active feeder slot holding a flower one of
     * its recipes accepts; null when it has no recipe or no such flower.
     */
    @Nullable
    ConversionPlan prepareResource(ResourceLocation bee, ServerLevel level, int slot, long cropGameTime) {
        List<FeederInventorySlot> feeders = tile.getFeederSlotManager().getSlots();
        for (Conversion conversion : conversions(bee, level)) {
            for (int index = 0; index < feeders.size(); index++) {
                FeederInventorySlot feeder = feeders.get(index);
                ItemStack flower = feeder.getStack();
                if (feeder.isActive() && !flower.isEmpty() && conversion.accepts(flower)) {
                    return new ConversionPlan(feeder, index, flower.copyWithCount(1), conversion, slot, cropGameTime);
                }
            }
        }
        return null;
    }

    private List<Conversion> conversions(ResourceLocation bee, ServerLevel level) {
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (version != recipeVersion) {
            conversions.clear();
            recipeVersion = version;
        }
        return conversions.computeIfAbsent(bee, key -> {
            List<Conversion> found = new ArrayList<>();
            for (RecipeHolder<BlockConversionRecipe> holder : level.getRecipeManager()
                    .getAllRecipesFor(ModRecipeTypes.BLOCK_CONVERSION_TYPE.get())) {
                BlockConversionRecipe recipe = holder.value();
                ItemStack result = new ItemStack(recipe.to.getBlock().asItem());
                if (recipe.from.isPresent() && !result.isEmpty() && names(recipe.bees, key)) {
                    found.add(new Conversion(null, recipe.from.get().getBlock(), result, recipe.chance, recipe.pollinates));
                }
            }
            for (RecipeHolder<ItemConversionRecipe> holder : level.getRecipeManager()
                    .getAllRecipesFor(ModRecipeTypes.ITEM_CONVERSION_TYPE.get())) {
                ItemConversionRecipe recipe = holder.value();
                if (!recipe.result.isEmpty() && names(recipe.bees, key)) {
                    found.add(new Conversion(recipe, null, recipe.result.copy(), recipe.chance, recipe.pollinates));
                }
            }
            return List.copyOf(found);
        });
    }

    private static boolean names(List<Supplier<BeeIngredient>> bees, ResourceLocation bee) {
        for (Supplier<BeeIngredient> ingredient : bees) {
            if (bee.equals(ingredient.get().getBeeType())) {
                return true;
            }
        }
        return false;
    }

    /** One recipe: an item recipe's ingredient, or a block recipe's source block. */
    private record Conversion(@Nullable ItemConversionRecipe item, @Nullable Block block,
            ItemStack result, float chance, boolean pollinates) {
        boolean accepts(ItemStack flower) {
            return item != null ? item.input.test(flower)
                    : flower.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block;
        }
    }

    /**
     * One planned conversion: sampled once, then committed once. Until it is sampled its output is
     * the worst case, one result.
     */
    static final class ConversionPlan {
        private final FeederInventorySlot feeder;
        private final int feederIndex;
        private final ItemStack flower;
        private final Conversion conversion;
        private final int beeSlot;
        private final long gameTime;
        private boolean sampled;
        private boolean converted;
        private boolean committed;

        private ConversionPlan(FeederInventorySlot feeder, int feederIndex, ItemStack flower, Conversion conversion,
                int beeSlot, long gameTime) {
            this.feeder = feeder;
            this.feederIndex = feederIndex;
            this.flower = flower;
            this.conversion = conversion;
            this.beeSlot = beeSlot;
            this.gameTime = gameTime;
        }

        /** Whether the conversion takes a produce cycle: it does unless the recipe also pollinates. */
        boolean occupiesCycle() {
            return !conversion.pollinates();
        }

        List<ItemStack> maximumOutput() {
            return List.of(conversion.result().copy());
        }

        /** Rolls the recipe's chance once. */
        void sample(ServerLevel level) {
            if (sampled) {
                throw new IllegalStateException("Flower conversion already sampled");
            }
            sampled = true;
            converted = level.getRandom().nextFloat() < conversion.chance();
        }

        /** The sampled result: one result item, or nothing when the chance missed. */
        List<ItemStack> output() {
            if (!sampled) {
                throw new IllegalStateException("Flower conversion not sampled");
            }
            return converted ? List.of(conversion.result().copy()) : List.of();
        }

        /** What the conversion takes and gives, for the production ticket. */
        CompoundTag context(HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("slot", beeSlot);
            tag.putInt("feeder", feederIndex);
            tag.putLong("game_time", gameTime);
            tag.put("flower", flower.save(provider));
            tag.putBoolean("converted", converted);
            if (converted) {
                tag.put("result", conversion.result().save(provider));
            }
            return tag;
        }

        /**
         * Takes the flower when the chance hit. The feeder must still hold the planned flower;
         * otherwise, or on a second commit, it throws and nothing is taken.
         */
        void commit() {
            if (!sampled || committed) {
                throw new IllegalStateException("Flower conversion cannot commit");
            }
            committed = true;
            if (!converted) {
                return;
            }
            ItemStack current = feeder.getStack();
            if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, flower)
                    || feeder.shrinkStack(1, Action.EXECUTE) != 1) {
                throw new IllegalStateException("Feeder flower changed before conversion");
            }
        }
    }
}
