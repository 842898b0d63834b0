package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The fluid a bee drips per cycle in the apiary: the fluid its produce yields in the bee mod's
 * centrifuge (for most bees honey), found through the first produce item whose centrifuge recipe
 * makes a fluid. Bees without one drip nothing.
 */
public final class BeeFluidOutputResolver {
    private static final Map<ResourceLocation, FluidStack> CACHE = new ConcurrentHashMap<>();
    private static volatile long cachedVersion = Long.MIN_VALUE;

    private BeeFluidOutputResolver() {
    }

    /** The fluid per cycle (a copy), or EMPTY. Cached until the recipes reload. */
    public static FluidStack resolveFluidOutput(ResourceLocation bee, Level level) {
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (cachedVersion != version) {
            CACHE.clear();
            cachedVersion = version;
        }
        return CACHE.computeIfAbsent(bee, key -> find(key, level)).copy();
    }

    private static FluidStack find(ResourceLocation bee, Level level) {
        for (RecipeHolder<AdvancedBeehiveRecipe> hive : level.getRecipeManager()
                .getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
            if (!bee.equals(hive.value().ingredient.get().getBeeType())) {
                continue;
            }
            for (ItemStack produce : hive.value().getRecipeOutputs().keySet()) {
                for (RecipeHolder<CentrifugeRecipe> centrifuge : level.getRecipeManager()
                        .getAllRecipesFor(ModRecipeTypes.CENTRIFUGE_TYPE.get())) {
                    if (centrifuge.value().ingredient.test(produce)) {
                        FluidStack fluid = centrifuge.value().getFluidOutputs();
                        if (!fluid.isEmpty() && fluid.getAmount() > 0) {
                            return fluid.copy();
                        }
                        break;
                    }
                }
            }
            break;
        }
        return FluidStack.EMPTY;
    }
}
