// Stand-in for Mekanism's mekanism.common.tile.factory.TileEntityFactory: the tiered multi-process machine (one input/output lane per process), only the members this mod calls.
package mekanism.common.tile.factory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mekanism.api.IContentsListener;
import mekanism.api.Upgrade;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeUpgradeSupport;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHelper;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableBoolean;
import mekanism.common.inventory.container.sync.SyncableInt;
import mekanism.common.inventory.container.sync.SyncableLong;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;
import mekanism.common.tier.FactoryTier;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;
import mekanism.common.upgrade.IUpgradeData;
import mekanism.common.upgrade.MachineUpgradeData;
import mekanism.common.util.MekanismUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The tier comes from the block's {@code AttributeTier<FactoryTier>} (BASIC without one). Each
 * process has a recipe monitor that keeps its cached recipe; a tick runs every process once. With
 * sorting on, inputs are spread evenly over the processes whenever an input changed.
 */
public abstract class TileEntityFactory<RECIPE extends MekanismRecipe<?>> extends TileEntityConfigurableMachine
        implements IRecipeLookupHandler<RECIPE> {

    public static final int BASE_TICKS_REQUIRED = 200;

    // These fields are set while the super constructor runs (presetVariables and the container
    // hooks), so none of them may have an initializer.
    public FactoryTier tier;
    /** Operating ticks of each process. */
    public int[] progress;
    protected boolean[] activeStates;
    protected FactoryRecipeCacheLookupMonitor<RECIPE>[] recipeCacheLookupMonitors;
    protected BooleanSupplier[] recheckAllRecipeErrors;
    protected ErrorTracker errorTracker;
    protected ProcessInfo[] processInfoSlots;
    protected List<IInventorySlot> inputSlots;
    protected List<IInventorySlot> outputSlots;
    protected MachineEnergyContainer<TileEntityFactory<?>> energyContainer;
    protected EnergyInventorySlot energySlot;
    private boolean sorting;
    private boolean sortingNeeded;
    private long lastUsage;
    private int ticksRequired;

    protected TileEntityFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
        configComponent = new TileComponentConfig(this, TransmissionType.ITEM, TransmissionType.ENERGY);
        configComponent.setupItemIOConfig(inputSlots, outputSlots, energySlot, false);
        configComponent.setupInputConfig(TransmissionType.ENERGY, energyContainer);
        ejectorComponent = new TileComponentEjector(this);
        ejectorComponent.setOutputData(configComponent, TransmissionType.ITEM);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void presetVariables() {
        super.presetVariables();
        int processes = presetTier();
        progress = new int[processes];
        activeStates = new boolean[processes];
        recheckAllRecipeErrors = new BooleanSupplier[processes];
        recipeCacheLookupMonitors = new FactoryRecipeCacheLookupMonitor[processes];
        for (int i = 0; i < processes; i++) {
            int process = i;
            recipeCacheLookupMonitors[i] = new FactoryRecipeCacheLookupMonitor<>(this, i, this::setSortingNeeded);
            recheckAllRecipeErrors[i] = () -> shouldRecheckAllErrors(process);
        }
        errorTracker = new ErrorTracker(processes);
        ticksRequired = BASE_TICKS_REQUIRED;
    }

    /** Reads the block's tier into {@link #tier}; returns its process count. */
    protected int presetTier() {
        FactoryTier blockTier = Attribute.getTier(getBlockType(), FactoryTier.class);
        tier = blockTier == null ? FactoryTier.BASIC : blockTier;
        return tier.processes;
    }

    @Override
    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        EnergyContainerHelper builder = EnergyContainerHelper.forSideWithConfig(this);
        energyContainer = builder.addContainer(MachineEnergyContainer.input(this, listener));
        return builder.build();
    }

    @Override
    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        InventorySlotHelper builder = InventorySlotHelper.forSideWithConfig(this);
        processInfoSlots = new ProcessInfo[progress.length];
        IContentsListener updateSortingListener = () -> {
            listener.onContentsChanged();
            setSortingNeeded();
        };
        addSlots(builder, listener, updateSortingListener);
        inputSlots = new ArrayList<>();
        outputSlots = new ArrayList<>();
        for (ProcessInfo info : processInfoSlots) {
            if (info == null) {
                continue;
            }
            inputSlots.add(info.inputSlot());
            outputSlots.add(info.outputSlot());
            if (info.secondaryOutputSlot() != null) {
                outputSlots.add(info.secondaryOutputSlot());
            }
        }
        energySlot = builder.addSlot(EnergyInventorySlot.fillOrConvert(energyContainer, listener, 7, 13));
        return builder.build();
    }

    /**
     * Adds each process's input and output slots to the builder and fills
     * {@link #processInfoSlots}; the energy slot is added afterwards by the factory.
     *
     * @param updateSortingListener a listener that also asks for sorting
     */
    protected abstract void addSlots(InventorySlotHelper builder, IContentsListener listener, IContentsListener updateSortingListener);

    @Override
    protected Set<Upgrade> getSupportedUpgrades() {
        AttributeUpgradeSupport support = Attribute.get(getBlockType(), AttributeUpgradeSupport.class);
        return support == null ? EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY, Upgrade.MUFFLING) : support.supportedUpgrades();
    }

    // ---------------------------------------------------------------- recipes

    /**
     * The recipe the input calls for whose output fits the process's output slots, or null.
     */
    @Nullable
    protected abstract RECIPE findRecipe(int process, ItemStack fallbackInput, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot);

    /** How many input items one operation of the recipe uses. */
    protected abstract int getNeededInput(RECIPE recipe, ItemStack inputStack);

    /** Whether the cached recipe also takes the stack. */
    protected abstract boolean isCachedRecipeValid(@Nullable CachedRecipe<RECIPE> cached, ItemStack stack);

    /** Whether some recipe of this factory takes the item. */
    public abstract boolean isValidInputItem(ItemStack stack);

    public abstract boolean isItemValidForSlot(ItemStack stack);

    /**
     * Whether the input would make an output that fits the process's output slots.
     *
     * @param updateCache unused here; the monitor looks the recipe up again on its own
     */
    public boolean inputProducesOutput(int process, ItemStack fallbackInput, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot,
            boolean updateCache) {
        return !fallbackInput.isEmpty() && findRecipe(process, fallbackInput, outputSlot, secondaryOutputSlot) != null;
    }

    /** Whether every error should be checked even when a process cannot run (no screen is watching here). */
    protected boolean shouldRecheckAllErrors(int process) {
        // Fixed at false in this stub, so errors are never rechecked while a process cannot run;
        // Mekanism instead rechecks them while players have the machine's screen open.
        return false;
    }

    @Override
    public int getSavedOperatingTicks(int cacheIndex) {
        return progress[cacheIndex];
    }

    @Override
    public void onCachedRecipeChanged(@Nullable CachedRecipe<RECIPE> cachedRecipe, int cacheIndex) {
        if (cachedRecipe == null) {
            setActiveState(false, cacheIndex);
            errorTracker.onErrorsChanged(Set.of(), cacheIndex);
        }
    }

    public void setActiveState(boolean state, int process) {
        activeStates[process] = state;
    }

    public BooleanSupplier getWarningCheck(RecipeError error, int process) {
        return errorTracker.getWarningCheck(error, process);
    }

    // ---------------------------------------------------------------- ticking

    @Override
    protected boolean onUpdateServer() {
        boolean sendUpdatePacket = super.onUpdateServer();
        energySlot.fillContainerOrConvert();
        if (isSorting() && sortingNeeded) {
            sortInventory();
        }
        sortingNeeded = false;
        long energyBefore = energyContainer.getEnergy();
        for (FactoryRecipeCacheLookupMonitor<RECIPE> monitor : recipeCacheLookupMonitors) {
            if (!monitor.updateAndProcess()) {
                activeStates[monitor.getCacheIndex()] = false;
            }
        }
        boolean active = false;
        for (boolean state : activeStates) {
            active |= state;
        }
        setActive(active);
        setLastUsage(Math.max(0L, energyBefore - energyContainer.getEnergy()));
        return sendUpdatePacket;
    }

    @Override
    public void recalculateUpgrades(Upgrade upgrade) {
        super.recalculateUpgrades(upgrade);
        if (upgrade == Upgrade.SPEED) {
            ticksRequired = MekanismUtils.getTicks(this, BASE_TICKS_REQUIRED);
        }
    }

    public int getTicksRequired() {
        return ticksRequired;
    }

    /** The process's progress scaled to {@code length}. */
    public double getScaledProgress(int length, int process) {
        return progress[process] * length / (double) ticksRequired;
    }

    public MachineEnergyContainer<TileEntityFactory<?>> getEnergyContainer() {
        return energyContainer;
    }

    /** Energy used in the last tick. */
    public long getLastUsage() {
        return lastUsage;
    }

    protected void setLastUsage(long lastUsage) {
        this.lastUsage = lastUsage;
    }

    // ---------------------------------------------------------------- sorting

    public boolean isSorting() {
        return sorting;
    }

    protected void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    public void toggleSorting() {
        setSorting(!isSorting());
        setSortingNeeded();
        markForSave();
    }

    public void setSortingNeeded() {
        sortingNeeded = true;
    }

    /**
     * Spreads each kind of input evenly over the processes holding it plus the empty processes
     * whose outputs fit it, in whole operations (the rest stays in the first slots).
     */
    protected void sortInventory() {
        int processes = processInfoSlots.length;
        Map<ItemStack, List<Integer>> groups = new LinkedHashMap<>();
        Map<ItemStack, Integer> totals = new LinkedHashMap<>();
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < processes; i++) {
            ItemStack stack = processInfoSlots[i].inputSlot().getStack();
            if (stack.isEmpty()) {
                empty.add(i);
                continue;
            }
            ItemStack key = groups.keySet().stream().filter(k -> ItemStack.isSameItemSameComponents(k, stack)).findFirst().orElse(null);
            if (key == null) {
                key = stack.copyWithCount(1);
                groups.put(key, new ArrayList<>());
                totals.put(key, 0);
            }
            groups.get(key).add(i);
            totals.merge(key, stack.getCount(), Integer::sum);
        }
        // Hand empty processes out one at a time to the kinds with the most items per process.
        boolean assigned = true;
        while (!empty.isEmpty() && assigned) {
            assigned = false;
            ItemStack best = null;
            double bestShare = 1;
            for (Map.Entry<ItemStack, List<Integer>> group : groups.entrySet()) {
                double share = totals.get(group.getKey()) / (double) (group.getValue().size() + 1);
                if (share >= bestShare && fitsAnyEmpty(group.getKey(), empty)) {
                    best = group.getKey();
                    bestShare = share;
                }
            }
            if (best != null) {
                for (Integer process : empty) {
                    if (fits(best, process)) {
                        groups.get(best).add(process);
                        empty.remove(process);
                        assigned = true;
                        break;
                    }
                }
            }
        }
        for (Map.Entry<ItemStack, List<Integer>> group : groups.entrySet()) {
            spread(group.getKey(), totals.get(group.getKey()), group.getValue());
        }
    }

    private boolean fitsAnyEmpty(ItemStack sample, List<Integer> empty) {
        for (Integer process : empty) {
            if (fits(sample, process)) {
                return true;
            }
        }
        return false;
    }

    private boolean fits(ItemStack sample, int process) {
        ProcessInfo info = processInfoSlots[process];
        return info.inputSlot().isItemValid(sample)
                && inputProducesOutput(process, sample, info.outputSlot(), info.secondaryOutputSlot(), false);
    }

    private void spread(ItemStack sample, int total, List<Integer> processes) {
        RECIPE recipe = findRecipe(processes.getFirst(), sample.copyWithCount(total), processInfoSlots[processes.getFirst()].outputSlot(),
                processInfoSlots[processes.getFirst()].secondaryOutputSlot());
        int unit = recipe == null ? 1 : Math.max(1, getNeededInput(recipe, sample));
        int units = total / unit;
        int rest = total % unit;
        int count = processes.size();
        int[] amounts = new int[count];
        for (int i = 0; i < count; i++) {
            amounts[i] = (units / count + (i < units % count ? 1 : 0)) * unit;
        }
        amounts[0] += rest;
        // Move what a slot cannot hold to the others, then back to the first ones.
        int overflow = 0;
        for (int i = 0; i < count; i++) {
            int limit = processInfoSlots[processes.get(i)].inputSlot().getLimit(sample);
            if (amounts[i] > limit) {
                overflow += amounts[i] - limit;
                amounts[i] = limit;
            }
        }
        for (int i = 0; i < count && overflow > 0; i++) {
            int limit = processInfoSlots[processes.get(i)].inputSlot().getLimit(sample);
            int add = Math.min(limit - amounts[i], overflow);
            amounts[i] += add;
            overflow -= add;
        }
        if (overflow > 0) {
            // Nothing may be lost: leave the inventory as it is.
            return;
        }
        for (int i = 0; i < count; i++) {
            IInventorySlot slot = processInfoSlots[processes.get(i)].inputSlot();
            if (slot.getCount() != amounts[i] || !slot.isEmpty() && !ItemStack.isSameItemSameComponents(slot.getStack(), sample)) {
                slot.setStack(amounts[i] == 0 ? ItemStack.EMPTY : sample.copyWithCount(amounts[i]));
            }
        }
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider provider) {
        super.saveAdditional(nbt, provider);
        nbt.putIntArray("progress", progress);
        nbt.putBoolean("sorting", isSorting());
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider provider) {
        super.loadAdditional(nbt, provider);
        int[] saved = nbt.getIntArray("progress");
        System.arraycopy(saved, 0, progress, 0, Math.min(saved.length, progress.length));
        setSorting(nbt.getBoolean("sorting"));
    }

    @Override
    public void writeSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        super.writeSustainedData(provider, data);
        data.putBoolean("sorting", isSorting());
    }

    @Override
    public void readSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        super.readSustainedData(provider, data);
        if (data.contains("sorting")) {
            setSorting(data.getBoolean("sorting"));
        }
    }

    @Nullable
    @Override
    public IUpgradeData getUpgradeData(HolderLookup.Provider provider) {
        return new MachineUpgradeData(provider, redstone, getControlType(), energyContainer, progress, energySlot, inputSlots, outputSlots,
                isSorting(), getComponents());
    }

    @Override
    public void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData) {
        if (!(upgradeData instanceof MachineUpgradeData data)) {
            super.parseUpgradeData(provider, upgradeData);
            return;
        }
        redstone = data.redstone;
        setControlType(data.controlType);
        for (var component : getComponents()) {
            component.read(data.components, provider);
        }
        energyContainer.setEnergy(data.energy);
        setSorting(data.sorting);
        energySlot.setStack(data.energySlot);
        System.arraycopy(data.progress, 0, progress, 0, Math.min(data.progress.length, progress.length));
        for (int i = 0; i < data.inputStacks.size() && i < inputSlots.size(); i++) {
            inputSlots.get(i).setStack(data.inputStacks.get(i));
        }
        for (int i = 0; i < data.outputStacks.size() && i < outputSlots.size(); i++) {
            outputSlots.get(i).setStack(data.outputStacks.get(i));
        }
        markForSave();
    }

    @Override
    public void addContainerTrackers(MekanismContainer container) {
        super.addContainerTrackers(container);
        for (int i = 0; i < progress.length; i++) {
            int process = i;
            container.track(SyncableInt.create(() -> progress[process], value -> progress[process] = value));
        }
        container.track(SyncableLong.create(this::getLastUsage, this::setLastUsage));
        container.track(SyncableBoolean.create(this::isSorting, this::setSorting));
    }

    /** The slots of one process. */
    public record ProcessInfo(int process, IInventorySlot inputSlot, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot) {
    }

    /** The recipe errors of each process, read by the warning checks. */
    public static class ErrorTracker {

        private final List<Set<RecipeError>> errors;

        public ErrorTracker(int processes) {
            errors = new ArrayList<>(processes);
            for (int i = 0; i < processes; i++) {
                errors.add(EnumSet.noneOf(RecipeError.class));
            }
        }

        public void onErrorsChanged(Set<RecipeError> changed, int process) {
            Set<RecipeError> current = errors.get(process);
            current.clear();
            current.addAll(changed);
        }

        public boolean hasError(RecipeError error, int process) {
            return errors.get(process).contains(error);
        }

        public BooleanSupplier getWarningCheck(RecipeError error, int process) {
            return () -> hasError(error, process);
        }
    }
}
