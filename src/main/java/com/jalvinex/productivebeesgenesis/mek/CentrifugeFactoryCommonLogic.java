package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.mek.ae2.MekAe2LifecycleHandler;
import com.jalvinex.productivebeesgenesis.mek.fluid.MultiFluidTankHolder;
import com.jalvinex.productivebeesgenesis.util.InputOutputCompatibilityCache;
import com.jalvinex.productivebeesgenesis.util.InputValidationCache;

import com.jalvinex.productivebeesgenesis.apiary.CentrifugeUpgradeData;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceSidePersistence;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.client.recipe_viewer.type.IRecipeViewerRecipeType;
import mekanism.client.recipe_viewer.type.RecipeViewerRecipeType;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableBoolean;
import mekanism.common.inventory.container.sync.SyncableInt;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;
import mekanism.api.Upgrade;
import mekanism.common.config.MekanismConfig;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.interfaces.IRedstoneControl.RedstoneControl;
import mekanism.common.upgrade.IUpgradeData;
import mekanism.common.upgrade.MachineUpgradeData;
import mekanism.common.util.MekanismUtils;
import mekanism.common.tile.interfaces.IUpgradeTile;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Logic shared by the centrifuge machines of every family (single machine, Mekanism factory
 * tiers, addon factory tiers): input checks, work parameters, saving and the AE2 lifecycle.
 */
public final class CentrifugeFactoryCommonLogic {
    private static final String SORTING_KEY = "sorting";
    private static final String FLUID_TANKS_KEY = "tanks";

    private CentrifugeFactoryCommonLogic() {
    }

    /**
     * Operations one lane runs in parallel: the machine's operations per tick times the PB
     * parallel upgrades, at least 1 and at most {@code maxOperations} (when that is positive).
     */
    public static int parallelOperations(int operationsPerTick, int parallelModifier, int maxOperations) {
        long operations = (long) Math.max(1, operationsPerTick) * Math.max(1, parallelModifier);
        if (maxOperations > 0) {
            operations = Math.min(operations, maxOperations);
        }
        return (int) Math.min(Integer.MAX_VALUE, operations);
    }

    // ==================== Inputs ====================

    /**
     * Whether the machine takes the stack: a resource centrifuging input, an input with a PB
     * centrifuge recipe, or (with smelting compat on) an input of the machine's own recipes.
     */
    public static boolean isItemValidForSlot(@Nullable Level level, ItemStack stack, InputValidationCache cache,
                                             PbRecipeProcessor processor,
                                             @Nullable IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
                                                     InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> recipeType,
                                             boolean smelting) {
        if (stack.isEmpty()) {
            return false;
        }
        long time = level == null ? 0L : level.getGameTime();
        return cache.test(stack, time, candidate -> processor.acceptsResourceInput(candidate)
                || processor.hasPbRecipe(candidate)
                || smelting && recipeType != null && recipeType.getInputCache().containsInput(level, candidate));
    }

    /**
     * Whether the input can produce into the lane's outputs. PB and resource inputs may always
     * enter (their outputs are held as pending output when the slots are full); other inputs ask
     * the machine's own check, cached per input and output item.
     */
    public static boolean inputProducesOutput(@Nullable Level level, ItemStack input, IInventorySlot inputSlot,
                                              @Nullable IInventorySlot outputSlot, @Nullable IInventorySlot tertiary,
                                              InputOutputCompatibilityCache cache, PbRecipeProcessor processor,
                                              BooleanSupplier parent) {
        if (input.isEmpty()) {
            return false;
        }
        if (processor.acceptsResourceInput(input) || processor.hasPbRecipe(input)) {
            return true;
        }
        ItemStack output = outputSlot == null ? ItemStack.EMPTY : outputSlot.getStack();
        return cache.test(input, output, ProductiveBeesGenesis.RECIPE_VERSION.get(), parent);
    }

    /** Insertion check of a lane's input slot: the item must be valid and able to produce. */
    public static boolean isItemValidForInsertion(PbRecipeContext tile, ItemStack stack, IInventorySlot primary,
                                                  @Nullable IInventorySlot secondary, @Nullable IInventorySlot tertiary,
                                                  InputValidationCache validInputs, InputOutputCompatibilityCache compatibility,
                                                  PbRecipeProcessor processor,
                                                  @Nullable IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
                                                          InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> recipeType,
                                                  boolean smelting, BooleanSupplier parent) {
        return isItemValidForSlot(tile.level(), stack, validInputs, processor, recipeType, smelting)
                && inputProducesOutput(tile.level(), stack, primary, primary, tertiary, compatibility, processor, parent);
    }

    // ==================== Work parameters ====================

    public static int productivityModifier(FactoryPbUpgradeDelegate upgrades) {
        return Math.max(1, upgrades.getProductivityModifier());
    }

    /**
     * Operations per tick from speed upgrades: when the upgraded operation would take less than one
     * tick, the machine runs {@code baseTicks / ticks} operations per tick instead (at least 1).
     */
    public static int operationsPerTick(PbRecipeContext tile, int baseTicks, OperationsPerTickCache cache) {
        return cache.get(() -> {
            if (!(tile instanceof IUpgradeTile upgradeTile) || upgradeTile.getComponent() == null) {
                return 1;
            }
            double fraction = upgradeTile.getComponent().getUpgrades(Upgrade.SPEED) / (double) Upgrade.SPEED.getMax();
            double multiplier = Math.max(1, MekanismConfig.general.maxUpgradeMultiplier.get());
            double ticks = baseTicks * Math.pow(multiplier, -fraction);
            return ticks >= 1D ? 1 : (int) Math.min(Integer.MAX_VALUE, Math.floor(1D / Math.max(ticks, 1.0E-9D)));
        });
    }

    /** Ticks an operation of {@code baseTicks} takes with the speed upgrades, at least 1. */
    public static int getTicksForBase(PbRecipeContext tile, int baseTicks, FactoryPbUpgradeDelegate upgrades) {
        if (tile instanceof IUpgradeTile upgradeTile) {
            return Math.max(1, MekanismUtils.getTicks(upgradeTile, Math.max(1, baseTicks)));
        }
        return Math.max(1, baseTicks);
    }

    /**
     * After the parent recalculated the upgrades: clears the caches that read them and normalises
     * the energy capacity the parent set.
     */
    public static <T extends TileEntityMekanism & PbRecipeContext> void onUpgradesRecalculated(T tile, Upgrade upgrade,
            FactoryPbUpgradeDelegate upgrades, OperationsPerTickCache cache) {
        upgrades.invalidateMultiplierCache();
        cache.invalidate();
        MekCentrifugeEnergyScaling.normalizeCapacity(tile);
        MekUpgradeSupport.refreshEmpoweredEnergy(tile, upgrade);
    }

    // ==================== AE2 ====================

    public static void pushAe2OutputsAndPullInputs(IAe2OutputHostBase tile, int batchTimer) {
        Ae2IntegrationLoader.pushOutputsAndPullInputs(tile, Math.max(1, batchTimer));
    }

    public static void toggleAeItemOutput(Ae2OutputStateHolder state, Runnable markForSave) {
        state.setAeItemOutputEnabled(!state.isAeItemOutputEnabled());
        markForSave.run();
    }

    public static void toggleAeFluidOutput(Ae2OutputStateHolder state, Runnable markForSave) {
        state.setAeFluidOutputEnabled(!state.isAeFluidOutputEnabled());
        markForSave.run();
    }

    /** The machine comes back first, then its ME node. */
    public static void onClearRemoved(MekAe2LifecycleHandler handler, IAe2OutputHostBase tile, Runnable parent) {
        parent.run();
        handler.onClearRemoved(tile);
    }

    /** The ME node leaves before the machine. */
    public static void onSetRemoved(MekAe2LifecycleHandler handler, IAe2OutputHostBase tile, Runnable parent) {
        handler.onRemoved(tile);
        parent.run();
    }

    public static void onChunkUnloaded(MekAe2LifecycleHandler handler, IAe2OutputHostBase tile, Runnable parent) {
        handler.onChunkUnloaded(tile);
        parent.run();
    }

    // ==================== Saving ====================

    /** The machine's own data first, then the PB work, PB upgrades, AE2 state and extra fluid tanks. */
    public static void saveAdditional(CompoundTag tag, HolderLookup.Provider provider, PbRecipeProcessor processor,
                                      FactoryPbUpgradeDelegate upgrades, MekAe2LifecycleHandler ae2, PbRecipeContext tile,
                                      @Nullable IFluidTankHolder fluids, Runnable parent) {
        parent.run();
        processor.saveAdditional(tag, provider);
        upgrades.save(tag, provider);
        ae2.save(tag, provider);
        if (fluids instanceof MultiFluidTankHolder multi) {
            multi.save(tag, provider);
        }
    }

    public static void loadAdditional(CompoundTag tag, HolderLookup.Provider provider, PbRecipeProcessor processor,
                                      FactoryPbUpgradeDelegate upgrades, MekAe2LifecycleHandler ae2, PbRecipeContext tile,
                                      @Nullable IFluidTankHolder fluids, Runnable parent) {
        parent.run();
        processor.loadAdditional(tag, provider);
        upgrades.load(tag, provider);
        ae2.load(tag, provider);
        if (fluids instanceof MultiFluidTankHolder multi) {
            multi.load(tag, provider);
        }
    }

    /** The AE2 switches travel with the machine's item and configuration. */
    public static void readSustainedData(CompoundTag data, Ae2OutputStateHolder state) {
        state.loadSettings(data);
    }

    /**
     * Sustained data (what Mekanism keeps on the machine's item): the machine's own, then the AE2
     * switches and the sorting switch.
     */
    public static void writeSustainedData(CompoundTag data, Ae2OutputStateHolder state, boolean sorting, Runnable parent) {
        parent.run();
        state.saveSettings(data);
        data.putBoolean(SORTING_KEY, sorting);
    }

    /**
     * The data the machine's item carries as its block entity data: the PB work, PB upgrades, the
     * whole AE2 state, the fluid tank reservations and the resource output config, with the block
     * entity id so the placed machine reads it back.
     */
    public static CompoundTag saveCustomDataForItem(HolderLookup.Provider provider, PbRecipeProcessor processor,
                                                    FactoryPbUpgradeDelegate upgrades, Ae2OutputStateHolder state,
                                                    @Nullable IFluidTankHolder fluids, Supplier<BlockEntityType<?>> type,
                                                    PbRecipeContext tile) {
        CompoundTag tag = new CompoundTag();
        processor.saveAdditional(tag, provider);
        upgrades.save(tag, provider);
        state.save(tag, provider);
        if (fluids instanceof MultiFluidTankHolder multi) {
            multi.save(tag, provider);
        }
        if (tile instanceof BlockEntity blockEntity) {
            ResourceSidePersistence.write(blockEntity, tag);
        }
        ResourceLocation id = BlockEntityType.getKey(type.get());
        if (id != null) {
            tag.putString("id", id.toString());
        }
        return tag;
    }

    /** Reads what {@link #saveCustomDataForItem} wrote, when the machine is placed from its item. */
    public static void loadCustomDataFromItem(CompoundTag tag, HolderLookup.Provider provider, PbRecipeProcessor processor,
                                              FactoryPbUpgradeDelegate upgrades, Ae2OutputStateHolder state,
                                              @Nullable IFluidTankHolder fluids, PbRecipeContext tile) {
        processor.loadAdditional(tag, provider);
        upgrades.load(tag, provider);
        state.load(tag, provider);
        if (fluids instanceof MultiFluidTankHolder multi) {
            multi.load(tag, provider);
        }
        if (tile instanceof BlockEntity blockEntity) {
            ResourceSidePersistence.read(blockEntity, tag);
        }
    }

    // ==================== Tier upgrades ====================

    /**
     * The machine's state for a tier upgrade: Mekanism's machine data (with the given slot lists,
     * which fix the order the new machine reads them in) plus PB upgrades, the whole AE2 state and
     * the fluid tanks. The caller adds the PB work, unresolved fluid data and resource binding.
     */
    public static CentrifugeUpgradeData getUpgradeData(HolderLookup.Provider provider, boolean redstone, RedstoneControl controlType,
                                                       IEnergyContainer energy, int[] progress, @Nullable IInventorySlot energySlot,
                                                       List<? extends IInventorySlot> inputSlots, List<? extends IInventorySlot> outputSlots,
                                                       boolean sorting, List<ITileComponent> components, FactoryPbUpgradeDelegate upgrades,
                                                       Ae2OutputStateHolder state, @Nullable IFluidTankHolder fluids) {
        CentrifugeUpgradeData data = new CentrifugeUpgradeData(provider, redstone, controlType, energy, progress, energySlot,
                inputSlots, outputSlots, sorting, components);
        data.pbUpgradeState = new CompoundTag();
        upgrades.save(data.pbUpgradeState, provider);
        data.aeState = new CompoundTag();
        state.save(data.aeState, provider);
        data.fluidState = new CompoundTag();
        if (fluids != null) {
            ListTag tanks = new ListTag();
            for (IExtendedFluidTank tank : fluids.getTanks(null)) {
                tanks.add(tank.serializeNBT(provider));
            }
            data.fluidState.put(FLUID_TANKS_KEY, tanks);
            if (fluids instanceof MultiFluidTankHolder multi) {
                multi.save(data.fluidState, provider);
            }
        }
        return data;
    }

    /**
     * Reads a tier upgrade's state into the new machine. The machine's parent reads Mekanism's part
     * first; then the stacks are placed again by the given slot lists (which may hold slots the
     * parent does not know, such as the third outputs; slots past the old machine's are emptied),
     * and the PB upgrades, AE2 state and fluid tanks are read.
     */
    public static void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData, FactoryPbUpgradeDelegate upgrades,
                                        Ae2OutputStateHolder state, @Nullable IFluidTankHolder fluids,
                                        List<? extends IInventorySlot> inputSlots, List<? extends IInventorySlot> outputSlots,
                                        @Nullable IInventorySlot energySlot, Consumer<IUpgradeData> parent) {
        parent.accept(upgradeData);
        if (upgradeData instanceof MachineUpgradeData machine) {
            place(machine.inputStacks, inputSlots);
            place(machine.outputStacks, outputSlots);
            if (energySlot != null) {
                energySlot.setStack(machine.energySlot.copy());
            }
        }
        if (!(upgradeData instanceof CentrifugeUpgradeData data)) {
            return;
        }
        if (data.pbUpgradeState != null) {
            upgrades.load(data.pbUpgradeState, provider);
        }
        if (data.aeState != null) {
            state.load(data.aeState, provider);
        }
        if (fluids != null && data.fluidState != null) {
            List<IExtendedFluidTank> tanks = fluids.getTanks(null);
            ListTag saved = data.fluidState.getList(FLUID_TANKS_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < saved.size() && i < tanks.size(); i++) {
                tanks.get(i).deserializeNBT(provider, saved.getCompound(i));
            }
            if (fluids instanceof MultiFluidTankHolder multi) {
                multi.load(data.fluidState, provider);
            }
        }
    }

    private static void place(List<ItemStack> stacks, List<? extends IInventorySlot> slots) {
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).setStack(i < stacks.size() ? stacks.get(i).copy() : ItemStack.EMPTY);
        }
    }

    // ==================== Smelting compatibility ====================

    /** The machine's own recipes: Mekanism's smelting recipes. */
    public static IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
            InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> smeltingRecipeType() {
        return MekanismRecipeType.SMELTING;
    }

    public static IRecipeViewerRecipeType<ItemStackToItemStackRecipe> smeltingViewerType() {
        return RecipeViewerRecipeType.SMELTING;
    }

    /**
     * After the smelting switch changed: cached input answers are dropped. Switched off, each
     * lane's cached smelting recipe is dropped (its lane stops); switched on, lanes that found no
     * recipe look again.
     */
    public static void onSmeltingCompatChanged(InputValidationCache validInputs, InputOutputCompatibilityCache compatibility,
                                               int processes, FactoryRecipeCacheLookupMonitor<?>[] monitors, boolean enabled) {
        validInputs.clear();
        compatibility.clear();
        for (int process = 0; process < Math.min(processes, monitors.length); process++) {
            if (enabled) {
                monitors[process].unpause();
            } else {
                monitors[process].clearCachedRecipe();
            }
        }
    }

    /**
     * True when the stack would be smelted by the machine: smelting on, a smelting recipe takes it
     * and the PB processor does not work it (see {@link #findSmeltingRecipe}).
     */
    public static boolean containsSmeltingInput(PbRecipeContext tile, @Nullable Level level, ItemStack stack) {
        PbRecipeProcessor processor = tile.productivebeesgenesis$getPbProcessor();
        return processor != null && findSmeltingRecipe(tile, processor, level, stack) != null;
    }

    /**
     * The smelting recipe of a lane's input, or null: with smelting off, and for inputs the PB
     * processor works (resource and PB centrifuge inputs), the machine has no recipe of its own.
     */
    @Nullable
    public static ItemStackToItemStackRecipe findSmeltingRecipe(PbRecipeContext tile, PbRecipeProcessor processor,
                                                                @Nullable Level level, ItemStack input) {
        if (input.isEmpty() || !MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(tile)
                || processor.acceptsResourceInput(input) || processor.hasPbRecipe(input)) {
            return null;
        }
        return MekanismRecipeType.SMELTING.getInputCache().findFirstRecipe(level, input);
    }

    /**
     * A lane's audited smelting recipe (see {@link PbRecipeProcessor#smeltingRecipe}): it runs
     * while {@code canRun} allows, pays the machine's energy per tick (none with a creative
     * upgrade), runs up to the lane's operations per tick ({@code coalesce}) and keeps the lane's
     * progress.
     */
    public static CachedRecipe<ItemStackToItemStackRecipe> createSmeltingCachedRecipe(
            ItemStackToItemStackRecipe recipe, int process, BooleanSupplier[] recheckAllErrors,
            IInputHandler<ItemStack>[] inputHandlers, IOutputHandler<ItemStack>[] outputHandlers,
            BiConsumer<Set<RecipeError>, Integer> errorsChanged, BooleanSupplier canRun,
            BiConsumer<Boolean, Integer> setActive, BooleanSupplier creative, MachineEnergyContainer<?> energy,
            IntSupplier ticksRequired, Runnable markForSave, int[] progress, ZeroTickCoalesceState coalesce,
            PbRecipeProcessor processor) {
        return processor.smeltingRecipe(recipe, process, recheckAllErrors[process], inputHandlers[process],
                        outputHandlers[process], ticks -> progress[process] = ticks)
                .setErrorsChanged(errors -> errorsChanged.accept(errors, process))
                .setCanHolderFunction(canRun)
                .setActive(active -> setActive.accept(active, process))
                .setEnergyRequirements(() -> creative.getAsBoolean() ? 0L : energy.getEnergyPerTick(), energy)
                .setRequiredTicks(ticksRequired)
                .setBaselineMaxOperations(coalesce)
                .setOnFinish(markForSave)
                .setOperatingTicksChanged(ticks -> progress[process] = ticks);
    }

    /** A lane's progress bar: the PB work while the processor works the lane, else the machine's own. */
    public static double getScaledProgress(int length, int process, PbRecipeProcessor processor, DoubleSupplier parent) {
        int time = processor.processingTime(process);
        if (time > 0) {
            return Math.min(length, (double) processor.progress(process) * length / time);
        }
        return parent.getAsDouble();
    }

    // ==================== Screen ====================

    /**
     * What the factory's screen keeps in sync besides the machine's own values: each lane's PB
     * progress, the installed PB upgrades, the AE2 switches and the fluid tank count.
     */
    public static void addContainerTrackers(MekanismContainer container, PbRecipeProcessor processor,
                                            FactoryPbUpgradeDelegate upgrades, Ae2OutputStateHolder state,
                                            MultiFluidTankHostDelegate fluids, Runnable parent) {
        parent.run();
        for (int i = 0; i < processor.lanes(); i++) {
            int lane = i;
            container.track(SyncableInt.create(() -> processor.progress(lane), value -> processor.setSyncedProgress(lane, value)));
            container.track(SyncableInt.create(() -> processor.processingTime(lane), value -> processor.setSyncedProcessingTime(lane, value)));
        }
        for (PbUpgradeType type : PbUpgradeType.values()) {
            container.track(SyncableInt.create(() -> upgrades.getPbUpgradeInstalledCount(type),
                    value -> upgrades.setSyncedInstalledCount(type, value)));
        }
        container.track(SyncableBoolean.create(state::isAeItemOutputEnabled, state::setAeItemOutputEnabled));
        container.track(SyncableBoolean.create(state::isAeFluidOutputEnabled, state::setAeFluidOutputEnabled));
        container.track(SyncableBoolean.create(state::isAeItemInputEnabled, state::setAeItemInputEnabled));
        container.track(SyncableBoolean.create(state::isSmeltingCompatEnabled, state::setSmeltingCompatEnabled));
        container.track(SyncableBoolean.create(state::isCentrifugeDirectAeOutputEnabled, state::setCentrifugeDirectAeOutputEnabled));
        container.track(SyncableBoolean.create(state::isDirectContainerOutputEnabled, state::setDirectContainerOutputEnabled));
        container.track(SyncableInt.create(fluids::getSyncedTankCount, fluids::setFluidOutputTankCount));
    }

    /**
     * After AE2 took fluid out: emptied tanks become free for any fluid again (fluid a lane still
     * owes waits in the lane until a tank takes it).
     */
    public static void onAe2FluidPushComplete(MultiFluidTankHostDelegate fluids) {
        if (fluids.getFluidOutputHolder() instanceof MultiFluidTankHolder multi) {
            multi.releaseEmptyTanks();
            fluids.setFluidOutputTankCount(multi.getTankCount());
        }
    }
}
