// Stand-in for Mekanism Extras' com.jerry.mekextras.common.tile.factory.TileEntityExtraItemStackToItemStackFactory: an Extras-tier factory of item-to-item recipes, only the members this mod calls.
package com.jerry.mekextras.common.tile.factory;

import com.jerry.mekextras.common.inventory.slot.ExtraFactoryInputInventorySlot;
import com.jerry.mekextras.common.inventory.slot.ExtraFactoryOutputInventorySlot;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.cache.OneInputCachedRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.api.recipes.outputs.OutputHelper;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.recipe.lookup.ISingleRecipeLookupHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class TileEntityExtraItemStackToItemStackFactory extends TileEntityExtraFactory<ItemStackToItemStackRecipe>
        implements ISingleRecipeLookupHandler.ItemRecipeLookupHandler<ItemStackToItemStackRecipe> {

    protected IInputHandler<ItemStack>[] inputHandlers;
    protected IOutputHandler<ItemStack>[] outputHandlers;

    protected TileEntityExtraItemStackToItemStackFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
    }

    /** One input slot (top row) and one output slot (below it) per process, 19 pixels apart. */
    @Override
    @SuppressWarnings("unchecked")
    protected void addSlots(InventorySlotHelper builder, IContentsListener listener, IContentsListener updateSortingListener) {
        inputHandlers = new IInputHandler[tier.processes];
        outputHandlers = new IOutputHandler[tier.processes];
        for (int i = 0; i < tier.processes; i++) {
            int process = i;
            int x = 27 + i * 19;
            ExtraFactoryOutputInventorySlot outputSlot = ExtraFactoryOutputInventorySlot.at(this, updateSortingListener, x, 57);
            ExtraFactoryInputInventorySlot inputSlot = ExtraFactoryInputInventorySlot.create(this, i, outputSlot, null, recipeCacheLookupMonitors[i], x, 13);
            builder.addSlot(inputSlot).tracksWarnings(slot -> slot.warning(WarningTracker.WarningType.NO_MATCHING_RECIPE,
                    getWarningCheck(RecipeError.NOT_ENOUGH_INPUT, process)));
            builder.addSlot(outputSlot).tracksWarnings(slot -> slot.warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT,
                    getWarningCheck(RecipeError.NOT_ENOUGH_OUTPUT_SPACE, process)));
            inputHandlers[i] = InputHelper.getInputHandler(inputSlot, RecipeError.NOT_ENOUGH_INPUT);
            outputHandlers[i] = OutputHelper.getOutputHandler(outputSlot, RecipeError.NOT_ENOUGH_OUTPUT_SPACE);
            processInfoSlots[i] = new ProcessInfo(i, inputSlot, outputSlot, null);
        }
    }

    @Override
    public boolean isValidInputItem(ItemStack stack) {
        return getRecipeType().getInputCache().containsInput(getLevel(), stack);
    }

    @Override
    public boolean isItemValidForSlot(ItemStack stack) {
        return isValidInputItem(stack);
    }

    @Nullable
    @Override
    protected ItemStackToItemStackRecipe findRecipe(int process, ItemStack fallbackInput, IInventorySlot outputSlot,
            @Nullable IInventorySlot secondaryOutputSlot) {
        ItemStackToItemStackRecipe recipe = getRecipeType().getInputCache().findTypeBasedRecipe(getLevel(), fallbackInput);
        if (recipe == null) {
            return null;
        }
        ItemStack output = outputSlot.getStack();
        if (output.isEmpty()) {
            return recipe;
        }
        ItemStack made = recipe.getOutput(recipe.getInput().getMatchingInstance(fallbackInput.copyWithCount(Math.max(fallbackInput.getCount(),
                (int) recipe.getInput().getNeededAmount(fallbackInput)))));
        return made.isEmpty() || ItemStack.isSameItemSameComponents(made, output) ? recipe : null;
    }

    @Override
    protected int getNeededInput(ItemStackToItemStackRecipe recipe, ItemStack inputStack) {
        return (int) Math.max(1L, recipe.getInput().getNeededAmount(inputStack));
    }

    @Override
    protected boolean isCachedRecipeValid(@Nullable CachedRecipe<ItemStackToItemStackRecipe> cached, ItemStack stack) {
        return cached != null && cached.getRecipe().getInput().testType(stack);
    }

    @Nullable
    @Override
    public ItemStackToItemStackRecipe getRecipe(int cacheIndex) {
        return findFirstRecipe(inputHandlers[cacheIndex]);
    }

    @Override
    public CachedRecipe<ItemStackToItemStackRecipe> createNewCachedRecipe(ItemStackToItemStackRecipe recipe, int cacheIndex) {
        return OneInputCachedRecipe.itemToItem(recipe, recheckAllRecipeErrors[cacheIndex], inputHandlers[cacheIndex], outputHandlers[cacheIndex])
                .setErrorsChanged(errors -> errorTracker.onErrorsChanged(errors, cacheIndex))
                .setCanHolderFunction(this::canFunction)
                .setActive(active -> setActiveState(active, cacheIndex))
                .setEnergyRequirements(energyContainer::getEnergyPerTick, energyContainer)
                .setRequiredTicks(this::getTicksRequired)
                .setOnFinish(this::markForSave)
                .setOperatingTicksChanged(operatingTicks -> progress[cacheIndex] = operatingTicks);
    }
}
