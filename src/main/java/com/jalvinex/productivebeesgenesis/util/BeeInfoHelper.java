package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * What each bee type can bring back to a hive, read from the advanced beehive recipes. The index
 * is built on first use and again whenever the recipe version, the recipe manager or the bee data
 * changes.
 */
public final class BeeInfoHelper {
    private static Index index;

    private BeeInfoHelper() {}

    /** Bee types with at least one possible produce, in recipe order. */
    public static List<ResourceLocation> getBeeTypesWithProduce(ServerLevel level) {
        return List.copyOf(index(level).produce.keySet());
    }

    /** Copies of every possible produce of the bee type (one of each, count as in the recipe). */
    public static Collection<ItemStack> getAllBeeProduce(ServerLevel level, ResourceLocation beeType) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : getBeeProduceStacks(level, beeType)) copies.add(stack.copy());
        return copies;
    }

    /** The indexed produce templates of the bee type themselves; callers must not change them. */
    public static Iterable<ItemStack> getBeeProduceStacks(ServerLevel level, ResourceLocation beeType) {
        return index(level).produce.getOrDefault(beeType, List.of());
    }

    /**
     * True when the index was built from the current recipes after the bee data had loaded, so a
     * list read from it is final for this recipe version.
     */
    public static synchronized boolean isProduceIndexComplete() {
        return index != null && index.version == ProductiveBeesGenesis.RECIPE_VERSION.get()
                && index.beeData == BeeReloadListener.INSTANCE.getData() && !index.beeData.isEmpty();
    }

    private static synchronized Index index(ServerLevel level) {
        RecipeManager manager = level.getRecipeManager();
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        Map<?, ?> beeData = BeeReloadListener.INSTANCE.getData();
        if (index == null || index.manager != manager || index.version != version || index.beeData != beeData) {
            index = new Index(manager, version, beeData);
        }
        return index;
    }

    private static final class Index {
        final RecipeManager manager;
        final long version;
        final Map<?, ?> beeData;
        final Map<ResourceLocation, List<ItemStack>> produce = new LinkedHashMap<>();

        Index(RecipeManager manager, long version, Map<?, ?> beeData) {
            this.manager = manager;
            this.version = version;
            this.beeData = beeData;
            for (RecipeHolder<AdvancedBeehiveRecipe> holder : manager.getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
                BeeIngredient ingredient = holder.value().ingredient.get();
                if (ingredient == null || ingredient.getBeeType() == null) continue;
                for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> output : holder.value().getRecipeOutputs().entrySet()) {
                    // Only outputs that can drop count: a chance above zero, a max of at least one.
                    if (output.getValue().chance() <= 0.0f || output.getValue().max() < 1 || output.getKey().isEmpty()) continue;
                    List<ItemStack> stacks = produce.computeIfAbsent(ingredient.getBeeType(), bee -> new ArrayList<>());
                    if (stacks.stream().noneMatch(stack -> ItemStack.isSameItemSameComponents(stack, output.getKey()))) {
                        stacks.add(output.getKey().copy());
                    }
                }
            }
            produce.replaceAll((bee, stacks) -> List.copyOf(stacks));
        }
    }
}
