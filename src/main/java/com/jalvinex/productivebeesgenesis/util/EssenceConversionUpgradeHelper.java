package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.apiary.BeeProduceBatchSampler;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The essence-conversion upgrade: produce that the bee mod's centrifuge can process is turned into
 * its centrifuge item outputs (its "essence") right where it is made; the centrifuge fluid is not
 * made. Produce without a centrifuge recipe passes unchanged.
 */
public final class EssenceConversionUpgradeHelper {
    private EssenceConversionUpgradeHelper() {
    }

    /** Whether the hive has the upgrade installed. */
    public static boolean hasUpgrade(AdvancedBeehiveBlockEntity hive) {
        return hive.getUpgradeCount(PbUpgradeType.ESSENCE_CONVERSION.item()) > 0;
    }

    /** A conversion over the level's current centrifuge recipes, sampling with the level's random. */
    public static BatchPlan plan(ServerLevel level) {
        return new BatchPlan(level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.CENTRIFUGE_TYPE.get()),
                level.getRandom());
    }

    /**
     * One batch's conversion. It remembers which recipe each item matched, so it should serve one
     * batch and then be dropped. Counts may exceed a normal stack; amounts past a long throw
     * ArithmeticException.
     */
    public static final class BatchPlan {
        private final List<RecipeHolder<CentrifugeRecipe>> recipes;
        private final RandomSource random;
        private final List<ItemStack> knownItems = new ArrayList<>();
        private final List<CentrifugeRecipe> knownRecipes = new ArrayList<>();

        private BatchPlan(List<RecipeHolder<CentrifugeRecipe>> recipes, RandomSource random) {
            this.recipes = List.copyOf(recipes);
            this.random = random;
        }

        /** The worst case: every output of every converted item drops at its max count. */
        public List<ItemStack> maximum(List<ItemStack> items) {
            return convert(items, true);
        }

        /** Converts the items, rolling each centrifuge output's chance and count. */
        public List<ItemStack> convert(List<ItemStack> items) {
            return convert(items, false);
        }

        /** The most stacks of up to Integer.MAX_VALUE items that {@code amount} of the item becomes. */
        public long maximumStackCount(ItemStack item, long amount) {
            CentrifugeRecipe recipe = recipe(item);
            if (recipe == null) {
                return stacks(amount);
            }
            long stacks = 0L;
            for (TagOutputRecipe.ChancedOutput output : recipe.getRecipeOutputs().values()) {
                if (output.chance() > 0F && output.max() > 0) {
                    stacks = Math.addExact(stacks, stacks(Math.multiplyExact(amount, (long) output.max())));
                }
            }
            return stacks;
        }

        private List<ItemStack> convert(List<ItemStack> items, boolean maximum) {
            List<ItemStack> converted = new ArrayList<>(items.size());
            for (ItemStack item : items) {
                if (item.isEmpty()) {
                    continue;
                }
                CentrifugeRecipe recipe = recipe(item);
                if (recipe == null) {
                    converted.add(item.copy());
                    continue;
                }
                for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : recipe.getRecipeOutputs().entrySet()) {
                    TagOutputRecipe.ChancedOutput output = entry.getValue();
                    long amount = maximum
                            ? output.chance() > 0F && output.max() > 0
                            ? Math.multiplyExact((long) item.getCount(), (long) output.max()) : 0L
                            : BeeProduceBatchSampler.sampleAmount(random, item.getCount(), output.chance(),
                            output.min(), output.max());
                    add(converted, entry.getKey(), amount);
                }
            }
            return converted;
        }

        /** Adds the amount to a stack of the same item, or as new stacks of up to Integer.MAX_VALUE. */
        private static void add(List<ItemStack> out, ItemStack template, long amount) {
            for (ItemStack existing : out) {
                if (amount == 0L) {
                    return;
                }
                if (existing.getCount() < Integer.MAX_VALUE && ItemStack.isSameItemSameComponents(existing, template)) {
                    int moved = (int) Math.min(amount, (long) Integer.MAX_VALUE - existing.getCount());
                    existing.grow(moved);
                    amount -= moved;
                }
            }
            while (amount > 0L) {
                int part = (int) Math.min(amount, Integer.MAX_VALUE);
                out.add(template.copyWithCount(part));
                amount -= part;
            }
        }

        private static long stacks(long amount) {
            return amount <= 0L ? 0L : (amount - 1L) / Integer.MAX_VALUE + 1L;
        }

        @Nullable
        private CentrifugeRecipe recipe(ItemStack item) {
            for (int i = 0; i < knownItems.size(); i++) {
                if (ItemStack.isSameItemSameComponents(knownItems.get(i), item)) {
                    return knownRecipes.get(i);
                }
            }
            CentrifugeRecipe found = null;
            for (RecipeHolder<CentrifugeRecipe> holder : recipes) {
                if (holder.value().ingredient.test(item)) {
                    found = holder.value();
                    break;
                }
            }
            knownItems.add(item.copyWithCount(1));
            knownRecipes.add(found);
            return found;
        }
    }
}
