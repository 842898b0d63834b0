package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * Looks up PB centrifuge recipes for a machine's inputs and turns them into frozen snapshots.
 * Lookups are cached per item and component patch until the recipes reload.
 */
final class PbRecipeFinder {
    private static final int MAX_CACHED_INPUTS = 64;

    private final PbRecipeContext context;
    private final InventoryHandlerHelper.BlockEntityItemStackHandler query =
            new InventoryHandlerHelper.BlockEntityItemStackHandler(2);
    private final LinkedHashMap<Key, Optional<RecipeHolder<CentrifugeRecipe>>> found =
            new LinkedHashMap<>(16, 0.75F, true);
    private final CompoundTag[] frozenTags;
    private final ItemStack[] frozenInputs;
    private final CentrifugeRecipe[] frozenRecipes;
    private long recipeVersion = Long.MIN_VALUE;

    PbRecipeFinder(PbRecipeContext context, int lanes) {
        this.context = context;
        this.frozenTags = new CompoundTag[lanes];
        this.frozenInputs = new ItemStack[lanes];
        this.frozenRecipes = new CentrifugeRecipe[lanes];
    }

    /** The recipe for this input, or null when there is none or no level yet. */
    RecipeHolder<CentrifugeRecipe> findPbRecipe(ItemStack input) {
        Level level = context.level();
        if (level == null || input.isEmpty()) {
            return null;
        }
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (version != recipeVersion) {
            found.clear();
            recipeVersion = version;
        }
        Key key = new Key(input.getItem(), input.getComponentsPatch());
        Optional<RecipeHolder<CentrifugeRecipe>> cached = found.get(key);
        if (cached == null) {
            // The query slot holds a one-item copy, so the lookup never sees the caller's stack.
            query.setStackInSlot(1, input.copyWithCount(1));
            try {
                cached = level.getRecipeManager().getRecipeFor(ModRecipeTypes.CENTRIFUGE_TYPE.get(), query, level);
            } finally {
                query.setStackInSlot(1, ItemStack.EMPTY);
            }
            if (found.size() >= MAX_CACHED_INPUTS) {
                found.remove(found.keySet().iterator().next());
            }
            found.put(key, cached);
        }
        return cached.orElse(null);
    }

    /** A frozen snapshot of the input's current recipe, or null when it has none. */
    CompoundTag frozenRecipe(ItemStack input) {
        RecipeHolder<CentrifugeRecipe> holder = findPbRecipe(input);
        return holder == null ? null : PbCentrifugeRecipeSnapshot.capture(holder, context.level().registryAccess());
    }

    /**
     * Rebuilds a frozen snapshot for a lane. The lane keeps the last rebuilt recipe, so the same
     * snapshot and input give the same recipe object (output capacity caches key on it).
     */
    CentrifugeRecipe frozenRecipe(int lane, CompoundTag frozen, ItemStack input) {
        if (frozenRecipes[lane] != null && frozen.equals(frozenTags[lane])
                && ItemStack.isSameItemSameComponents(input, frozenInputs[lane])) {
            return frozenRecipes[lane];
        }
        CentrifugeRecipe recipe = PbCentrifugeRecipeSnapshot.restore(frozen, input.copyWithCount(1),
                context.level().registryAccess()).value();
        frozenTags[lane] = frozen.copy();
        frozenInputs[lane] = input.copyWithCount(1);
        frozenRecipes[lane] = recipe;
        return recipe;
    }

    private record Key(Item item, DataComponentPatch components) {
    }
}
