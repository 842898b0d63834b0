/*
 * Static forwarding helpers for the Extras centrifuge factory. Each method receives the tile's
 * fields or suppliers as arguments and calls the matching method of CentrifugeFactoryCommonLogic,
 * so this class holds no state of its own. Recipe lookup, cached recipe creation, progress, saved
 * data and container tracking all go through that shared logic. The recipe type and recipe viewer
 * type come from the shared smelting definitions.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import com.jalvinex.productivebeesgenesis.mek.CentrifugeFactoryCommonLogic;
import com.jalvinex.productivebeesgenesis.mek.FactoryPbUpgradeDelegate;
import com.jalvinex.productivebeesgenesis.mek.MultiFluidTankHostDelegate;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeProcessor;
import com.jalvinex.productivebeesgenesis.mek.ZeroTickCoalesceState;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.util.InputOutputCompatibilityCache;
import com.jalvinex.productivebeesgenesis.util.InputValidationCache;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.client.recipe_viewer.type.IRecipeViewerRecipeType;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Mekanism Extras centrifuge factory's overrides, kept out of the tile: each one applies the
 * logic all centrifuge factories share ({@link CentrifugeFactoryCommonLogic}) to the Extras
 * factory's fields.
 */
final class TileEntityExtraFactoryDelegates {
    private TileEntityExtraFactoryDelegates() {
    }

    /**
     * Passes the validation caches, the lane count and the per-lane lookup monitors to the shared
     * handler, together with the new on/off value.
     */
    static void onSmeltingCompatChanged(InputValidationCache validInputs, InputOutputCompatibilityCache compatibility,
                                        PbRecipeProcessor processor, int processes,
                                        FactoryRecipeCacheLookupMonitor<?>[] monitors, boolean enabled) {
        CentrifugeFactoryCommonLogic.onSmeltingCompatChanged(validInputs, compatibility, processes, monitors, enabled);
    }

    /** The smelting recipe of the input (the slot's stack when no input is given), or null. */
    @Nullable
    static ItemStackToItemStackRecipe findRecipe(TileEntityExtraMekCentrifugeFactory tile, @Nullable Level level,
                                                 ItemStack fallback, IInventorySlot inputSlot) {
        // fallback must be non-null. An empty fallback makes the lookup use whatever sits in the
        // input slot; a non-empty stack is checked in place of the slot contents.
        ItemStack input = fallback.isEmpty() ? inputSlot.getStack() : fallback;
        // The processor comes from the tile's own accessor, not from a parameter.
        return CentrifugeFactoryCommonLogic.findSmeltingRecipe(tile, tile.productivebeesgenesis$getPbProcessor(), level, input);
    }

    static void writeSustainedData(HolderLookup.Provider provider, CompoundTag data, FactoryPbUpgradeDelegate upgrades,
                                   Ae2OutputStateHolder state, boolean sorting, Runnable parent) {
        // The tile's own write is passed in as parent, and the shared logic receives it along with
        // the AE2 output state and the sorting flag.
        CentrifugeFactoryCommonLogic.writeSustainedData(data, state, sorting, parent);
    }

    /**
     * The item components are the factory's own; the sorting switch travels in the sustained data
     * they include.
     */
    static void collectImplicitComponents(DataComponentMap.Builder builder, boolean sorting, Runnable parent) {
        // Only the parent's components are collected here; nothing extra is added.
        parent.run();
    }

    static IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
            InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> getRecipeType() {
        // Same smelting recipe type as the other centrifuge factories, so recipe caches and
        // lookups match across them.
        return CentrifugeFactoryCommonLogic.smeltingRecipeType();
    }

    static IRecipeViewerRecipeType<ItemStackToItemStackRecipe> recipeViewerType() {
        // Shared viewer type, so recipe viewers list Extras factories under the same category.
        return CentrifugeFactoryCommonLogic.smeltingViewerType();
    }

    @Nullable
    static ItemStackToItemStackRecipe getRecipe(PbRecipeContext tile, IInputHandler<ItemStack>[] inputHandlers, int process,
                                                PbRecipeProcessor processor) {
        // process indexes the per-lane input handlers. It must lie in 0 to lanes − 1, or the array
        // access throws. The level is read from the context.
        return CentrifugeFactoryCommonLogic.findSmeltingRecipe(tile, processor, tile.level(), inputHandlers[process].getInput());
    }

    static CachedRecipe<ItemStackToItemStackRecipe> createNewCachedRecipe(
            ItemStackToItemStackRecipe recipe, int process, BooleanSupplier[] recheckAllErrors,
            IInputHandler<ItemStack>[] inputHandlers, IOutputHandler<ItemStack>[] outputHandlers,
            BiConsumer<Set<RecipeError>, Integer> errorsChanged, BooleanSupplier canRun,
            BiConsumer<Boolean, Integer> setActive, BooleanSupplier creative, MachineEnergyContainer<?> energy,
            IntSupplier ticksRequired, Runnable markForSave, IntSupplier operationsPerTick, int[] progress,
            ZeroTickCoalesceState coalesce, PbRecipeProcessor processor, PbRecipeContext tile) {
        // The per-lane progress array and the zero-tick coalescing state go to the shared builder,
        // so lanes of this factory advance the same way as in other centrifuge factories.
        return CentrifugeFactoryCommonLogic.createSmeltingCachedRecipe(recipe, process, recheckAllErrors, inputHandlers,
                outputHandlers, errorsChanged, canRun, setActive, creative, energy, ticksRequired, markForSave,
                progress, coalesce, processor);
    }

    static double getScaledProgress(int length, int process, PbRecipeProcessor processor, DoubleSupplier parent) {
        // parent is the tile's own progress calculation as a DoubleSupplier, so it is evaluated
        // only if the shared logic calls it.
        return CentrifugeFactoryCommonLogic.getScaledProgress(length, process, processor, parent);
    }

    static void addContainerTrackers(MekanismContainer container, PbRecipeProcessor processor, FactoryPbUpgradeDelegate upgrades,
                                     Ae2OutputStateHolder state, MultiFluidTankHostDelegate fluids, Runnable parent) {
        // The base trackers come from parent; the shared logic adds the processor, upgrade, AE2
        // state and fluid trackers for the open menu.
        CentrifugeFactoryCommonLogic.addContainerTrackers(container, processor, upgrades, state, fluids, parent);
    }

    static void onAe2FluidPushComplete(MultiFluidTankHostDelegate fluids) {
        // Forwards the fluid host once an AE2 fluid push has finished.
        CentrifugeFactoryCommonLogic.onAe2FluidPushComplete(fluids);
    }

    static boolean containsSmeltingInput(TileEntityExtraMekCentrifugeFactory tile, @Nullable Level level, ItemStack stack) {
        // Asks the shared logic whether this stack is a smelting input for this tile in the given
        // level; the level may be null.
        return CentrifugeFactoryCommonLogic.containsSmeltingInput(tile, level, stack);
    }
}
