/*
 * Runs a honey centrifuge on Mekanism's item-to-item factory base, in lanes of one input slot and
 * three tier-scaled output slots each. PB work and smelting share the lanes: the PbRecipeProcessor
 * works PB recipes, and Mekanism's cached smelting recipe runs only on lanes the processor neither
 * works nor claims. Each server tick goes through onUpdateServer or the accelerated-tick flush
 * into runTick. runTick orders the AE2 node and energy steps, Mekanism's own tick (repeated for
 * batches), PB recipe processing, the fluid tank count and AE2 transfer. The super constructor
 * builds the slots and tanks before this class's fields are set. For that reason the fluid
 * delegate is made lazily and several overrides tolerate a null processor. Saving, item data and
 * tier upgrades bundle PB work, PB upgrades, AE2 state and the multi-tank fluid holder, mostly
 * through CentrifugeFactoryCommonLogic.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ICustomDataPersistable;
import com.jalvinex.productivebeesgenesis.apiary.CentrifugeUpgradeData;
import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeProvider;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeFluidTankMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeInputStackMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeOutputStackMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.TieredOutputInventorySlot;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.MekAe2LifecycleHandler;
import com.jalvinex.productivebeesgenesis.mek.fluid.MultiFluidTankHolder;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.util.InputOutputCompatibilityCache;
import com.jalvinex.productivebeesgenesis.util.InputValidationCache;

import cy.jdkdigital.productivelib.common.block.entity.IUpgradeableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import mekanism.api.IContentsListener;
import mekanism.api.Upgrade;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.api.recipes.outputs.OutputHelper;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableLong;
import mekanism.common.inventory.slot.FactoryInputInventorySlot;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;
import mekanism.common.tile.factory.TileEntityFactory;
import mekanism.common.tile.factory.TileEntityItemStackToItemStackFactory;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/**
 * The honey centrifuge on Mekanism's factory base (basic to ultimate tiers). Each process is a
 * lane of one input and three output slots, worked by the machine's {@link PbRecipeProcessor}
 * (PB centrifuge recipes and resource centrifuging); with smelting compatibility on, a lane whose
 * input the processor does not take runs Mekanism's smelting recipe instead. The lanes share the
 * energy buffer and a fluid output of one tank per lane, take PB upgrades, AE2 output and input,
 * and batch tick acceleration into one tick.
 *
 * <p>Slot stack sizes, tank sizes and the screen layout scale with the tier.
 */
public abstract class AbstractMekCentrifugeFactory extends TileEntityItemStackToItemStackFactory
        implements IFactoryPbDelegateAccess, IPbUpgradeProvider, IUpgradeableBlockEntity, IMekCentrifugePbUpgradeHost,
        ICustomDataPersistable, IMultiFluidTankHost, IJdteCentrifugeFactory {
    /**
     * Reported by baseTicksRequired and used as the base when operationsPerTick is worked out.
     */
    private static final int BASE_TICKS = TileEntityFactory.BASE_TICKS_REQUIRED;

    // Set while the super constructor builds the slots and tanks, so they have no initializers.
    private TieredOutputInventorySlot[] tertiaryOutputSlots;
    /**
     * One per lane, each handed to that lane's cached smelting recipe.
     */
    private ZeroTickCoalesceState[] coalesceStates;
    /**
     * Built in addSlots; supplies the per-lane output listeners, and runTick resets its sorting
     * mark on full ticks.
     */
    private FactoryPbContextDelegate delegate;
    /**
     * No initializer, so the delegate that fluids() creates during the super constructor is not
     * overwritten when field initializers run.
     */
    private MultiFluidTankHostDelegate fluids;

    /**
     * Null while the super constructor runs. isValidInputItem, inputProducesOutput and findRecipe
     * check for that.
     */
    private final PbRecipeProcessor pbProcessor;
    private final FactoryPbUpgradeDelegate pbUpgrades;
    private final MekAe2LifecycleHandler ae2 = new MekAe2LifecycleHandler();
    /**
     * Passed to the smelting-compat change handler and to the input validity check.
     */
    private final InputValidationCache validInputs = new InputValidationCache(100, 128);
    /**
     * Passed to inputProducesOutput and cleared on smelting-compat changes along with validInputs.
     */
    private final InputOutputCompatibilityCache inputProducesOutput = new InputOutputCompatibilityCache();
    /**
     * Decides per game tick whether to run, skip the batch or return early, and holds the batch
     * multiplier.
     */
    private final TickBatchSkipState tickBatchSkipState = new TickBatchSkipState();
    /**
     * Passed to the upgrade recalculation hook and read by operationsPerTick.
     */
    private final OperationsPerTickCache operationsPerTick = new OperationsPerTickCache();
    private final MekCentrifugeSoundHandler sound;
    /** Energy used in the last tick, the PB lanes' work included. */
    private long lastUsage;
    /** The smelting compat last announced to the machine. */
    private boolean smeltingCompat;

    protected AbstractMekCentrifugeFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
        this.pbProcessor = new PbRecipeProcessor(this, "工厂离心机");
        // Needs the processor, so it comes right after it is built.
        MekCentrifugeFactoryHelper.bindSettlements(this, pbProcessor);
        this.pbUpgrades = new FactoryPbUpgradeDelegate(this);
        this.sound = new MekCentrifugeSoundHandler(this);
        // getInitialFluidTanks has already run during the super constructor, so this returns the
        // delegate with its holder and tank set.
        MultiFluidTankHostDelegate fluidOutput = fluids();
        // Replaces Mekanism's ejector with the one the helper sets up, wired to the tertiary slots
        // and the fluid output holder and tank.
        this.ejectorComponent = MekCentrifugeFactoryHelper.setupTertiarySlotsAndIO(this, configComponent, inputSlots, outputSlots,
                tertiaryOutputSlots, tier.processes, energySlot, energyContainer, fluidOutput.getFluidOutputHolder(),
                fluidOutput.getFluidOutputTank(), () -> Integer.MAX_VALUE);
    }

    /** Made on first use: the tanks are built by the super constructor, before field initializers run. */
    private MultiFluidTankHostDelegate fluids() {
        // The first caller may be getInitialFluidTanks inside the super constructor, before this
        // constructor's body runs.
        if (fluids == null) {
            fluids = new MultiFluidTankHostDelegate(() -> this.level);
        }
        return fluids;
    }

    // ==================== Slots and tanks ====================

    /**
     * Lane columns at the tier's spacing: input at y 13, outputs at y 57, 77 and 97. The three
     * outputs of a lane report through one listener; the Mekanism recipe handlers see only the
     * input and the first output.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void addSlots(InventorySlotHelper builder, IContentsListener listener, IContentsListener updateSortingListener) {
        // These arrays are filled here because addSlots runs inside the super constructor, before
        // the constructor body.
        int processes = tier.processes;
        inputHandlers = new IInputHandler[processes];
        outputHandlers = new IOutputHandler[processes];
        tertiaryOutputSlots = new TieredOutputInventorySlot[processes];
        coalesceStates = new ZeroTickCoalesceState[processes];
        delegate = FactoryPbContextDelegate.create(this, updateSortingListener, recipeCacheLookupMonitors);
        // Multipliers come from the tier tables. Example: tier ordinal 2 gives inputs 4 times and
        // outputs 8 times the item's stack size.
        IntSupplier outputMultiplier = CentrifugeOutputStackMultipliers.forFactory(tier.ordinal());
        IntSupplier inputMultiplier = CentrifugeInputStackMultipliers.forFactory(tier.ordinal());
        int baseX = FactoryLayoutHelper.getBaseX(tier.processes);
        int spacing = FactoryLayoutHelper.getBaseXMult(tier.processes);
        for (int process = 0; process < processes; process++) {
            // An effectively final copy for the warning lambdas below.
            int lane = process;
            int x = baseX + process * spacing;
            // One listener for all three outputs of the lane.
            IContentsListener outputListener = delegate.createOutputSlotListener(process);
            TieredOutputInventorySlot primary = TieredOutputInventorySlot.at(outputMultiplier, outputListener, x, 57);
            TieredOutputInventorySlot secondary = TieredOutputInventorySlot.at(outputMultiplier, outputListener, x, 77);
            TieredOutputInventorySlot tertiary = TieredOutputInventorySlot.at(outputMultiplier, outputListener, x, 97);
            tertiaryOutputSlots[process] = tertiary;
            // The input slot checks output room against the primary and secondary slots only.
            LaneInputSlot input = new LaneInputSlot(this, process, primary, secondary, recipeCacheLookupMonitors[process],
                    inputMultiplier, x, 13);
            // The method reference reads the current operations per tick on each use, not a value
            // captured now.
            coalesceStates[process] = new ZeroTickCoalesceState(this::operationsPerTick);
            // The input shows "no matching recipe" when the lane's recipe reports not enough
            // input. The primary output shows "no space" on the output error. The secondary and
            // tertiary slots track no warnings.
            builder.addSlot(input).tracksWarnings(warning -> warning.warning(WarningTracker.WarningType.NO_MATCHING_RECIPE,
                    getWarningCheck(RecipeError.NOT_ENOUGH_INPUT, lane)));
            builder.addSlot(primary).tracksWarnings(warning -> warning.warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT,
                    getWarningCheck(RecipeError.NOT_ENOUGH_OUTPUT_SPACE, lane)));
            builder.addSlot(secondary);
            builder.addSlot(tertiary);
            // Mekanism's recipe handlers see only the input and the primary slot. The secondary
            // and tertiary outputs are reached through the PB context accessors.
            inputHandlers[process] = InputHelper.getInputHandler(input, RecipeError.NOT_ENOUGH_INPUT);
            outputHandlers[process] = OutputHelper.getOutputHandler(primary, RecipeError.NOT_ENOUGH_OUTPUT_SPACE);
            // inputSlot, primaryOutputSlot and secondaryOutputSlot read from these records; the
            // tertiary slot has its own array.
            processInfoSlots[process] = new ProcessInfo(process, input, primary, secondary);
        }
    }

    @Override
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        MultiFluidTankHostDelegate fluidOutput = fluids();
        // Tank count comes from the lane count and size from the tier's fluid multiplier. A null
        // level counts as not client side. The last two arguments let the holder report its first
        // tank and tank count back to the delegate.
        IFluidTankHolder holder = MekCentrifugeFactoryHelper.createFluidOutputHolder(this, listener, tier.processes,
                CentrifugeFluidTankMultipliers.forFactory(tier.ordinal()), level != null && level.isClientSide(),
                fluidOutput::setFluidOutputTank, fluidOutput::setFluidOutputTankCount);
        // Stored so that ticking, saving and upgrades all use this same holder.
        fluidOutput.setFluidOutputHolder(holder);
        return holder;
    }

    /** The lanes' output slots in lane order, each lane's three together. */
    private List<IInventorySlot> laneOutputSlots() {
        // Order is primary, secondary and tertiary per lane. getUpgradeData and parseUpgradeData
        // both use this list, so the saved positions line up.
        List<IInventorySlot> slots = new ArrayList<>(tier.processes * 3);
        for (int process = 0; process < tier.processes; process++) {
            slots.add(primaryOutputSlot(process));
            slots.add(secondaryOutputSlot(process));
            slots.add(tertiaryOutputSlot(process));
        }
        return slots;
    }

    // ==================== Inputs and recipes ====================

    @Override
    public boolean isValidInputItem(ItemStack stack) {
        // Slots may ask while the machine is still being built; nothing is valid then.
        return pbProcessor != null && CentrifugeFactoryCommonLogic.isItemValidForSlot(level, stack, validInputs, pbProcessor,
                getRecipeType(), MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this));
    }

    @Override
    public boolean isItemValidForSlot(ItemStack stack) {
        // Both slot validity questions get the same answer.
        return isValidInputItem(stack);
    }

    @Override
    public boolean inputProducesOutput(int process, ItemStack input, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot,
                                       boolean updateCache) {
        // The common logic also checks the tertiary slot. The supplier falls back to Mekanism's
        // own check.
        return pbProcessor != null && CentrifugeFactoryCommonLogic.inputProducesOutput(level, input, outputSlot, secondaryOutputSlot,
                tertiaryOutputSlot(process), inputProducesOutput, pbProcessor,
                () -> super.inputProducesOutput(process, input, outputSlot, secondaryOutputSlot, updateCache));
    }

    @Override
    public IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
            InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> getRecipeType() {
        // The smelting recipe type is the machine's Mekanism recipe type.
        return CentrifugeFactoryCommonLogic.smeltingRecipeType();
    }

    @Nullable
    @Override
    protected ItemStackToItemStackRecipe findRecipe(int process, ItemStack fallbackInput, IInventorySlot outputSlot,
                                                    @Nullable IInventorySlot secondaryOutputSlot) {
        // The smelting recipe is found for the fallback input only; output slots are not
        // consulted.
        return pbProcessor == null ? null : CentrifugeFactoryCommonLogic.findSmeltingRecipe(this, pbProcessor, level, fallbackInput);
    }

    @Nullable
    @Override
    public ItemStackToItemStackRecipe getRecipe(int process) {
        // Looked up from the lane's current input.
        return CentrifugeFactoryCommonLogic.findSmeltingRecipe(this, pbProcessor, level, inputHandlers[process].getInput());
    }

    @Override
    protected int getNeededInput(ItemStackToItemStackRecipe recipe, ItemStack stack) {
        // Delegates the needed-input count for a smelting recipe to the helper.
        return MekCentrifugeFactoryHelper.getNeededInput(recipe, stack);
    }

    @Override
    protected boolean isCachedRecipeValid(@Nullable CachedRecipe<ItemStackToItemStackRecipe> cached, ItemStack stack) {
        // Inputs the PB processor claims never run the cached smelting recipe.
        return !pbProcessor.acceptsResourceInput(stack) && MekCentrifugeFactoryHelper.isCachedRecipeValid(cached, stack);
    }

    /**
     * The smelting recipe of a lane runs only while the machine can work, nothing is unresolved and
     * the PB processor neither works the lane nor claims its input.
     */
    @Override
    public CachedRecipe<ItemStackToItemStackRecipe> createNewCachedRecipe(ItemStackToItemStackRecipe recipe, int process) {
        // Each lane's recipe gets its own coalesce state; the progress array and energy container
        // are shared by all lanes. setActiveState marks only that lane.
        return CentrifugeFactoryCommonLogic.createSmeltingCachedRecipe(recipe, process, recheckAllRecipeErrors, inputHandlers,
                outputHandlers, errorTracker::onErrorsChanged,
                () -> canFunction() && !hasUnresolvedInput() && !pbProcessor.hasResourceWork(process)
                        && !pbProcessor.acceptsResourceInput(inputSlot(process).getStack()),
                (active, lane) -> setActiveState(active, lane), this::hasCreativeUpgrade, energyContainer,
                this::getTicksRequired, this::markForSave, progress, coalesceStates[process], pbProcessor);
    }

    @Override
    public void productivebeesgenesis$onSmeltingCompatChanged() {
        // Clears both input caches and notifies the lanes' lookup monitors with the current compat
        // setting.
        CentrifugeFactoryCommonLogic.onSmeltingCompatChanged(validInputs, inputProducesOutput, tier.processes,
                recipeCacheLookupMonitors, MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this));
    }

    @Override
    public boolean containsSmeltingInput(ItemStack stack) {
        return CentrifugeFactoryCommonLogic.containsSmeltingInput(this, level, stack);
    }

    // ==================== Ticking ====================

    @Override
    protected boolean onUpdateServer() {
        // ALREADY_HANDLED returns false, so no update is reported. SKIP runs runTick with
        // skipBatch set, which leaves out the full-tick-only steps.
        TickBatchSkipState.TickAction action = tickBatchSkipState.decideAction(tickAccelTracker(), level);
        if (action == TickBatchSkipState.TickAction.ALREADY_HANDLED) {
            return false;
        }
        return runTick(action == TickBatchSkipState.TickAction.SKIP, tickBatchSkipState.getBatchMultiplier());
    }

    @Override
    public void productivebeesgenesis$accumulateAcceleratedTicks(int amplifier) {
        // Without an AE2 tracker, accelerated ticks are dropped.
        TickAccelTracker tracker = tickAccelTracker();
        if (tracker != null) {
            tracker.addVirtualTicks(amplifier);
        }
    }

    @Override
    public void productivebeesgenesis$flushAcceleratedTicks() {
        if (level == null || level.isClientSide()) {
            return;
        }
        TickAccelTracker tracker = tickAccelTracker();
        long time = level.getGameTime();
        // tryBeginGameTick admits one run per game time. The shared batch multiplier then covers
        // the ticks gathered so far.
        if (tracker == null || !tickBatchSkipState.tryBeginGameTick(time)) {
            return;
        }
        runTick(false, tickBatchSkipState.takeSharedBatchMultiplier(tracker, time));
    }

    @Nullable
    private TickAccelTracker tickAccelTracker() {
        return productivebeesgenesis$getAe2StateHolder().getTickAccelTracker();
    }

    /**
     * One full tick covering {@code batch} ticks: the ME node is connected and AE2 energy injected
     * before the energy snapshot, so the usage counts only this tick's work; a batch above 1 runs
     * the machine's own tick that many times. PB lanes, the fluid tank count and the AE2 push/pull
     * run only on full ticks; the AE2 refill always runs.
     */
    private boolean runTick(boolean skipBatch, int batch) {
        ae2.tryConnectNode(this);
        // The helper gets the last announced value and returns the value to keep.
        smeltingCompat = MekCentrifugeFactoryHelper.announceSmeltingCompat(this, smeltingCompat);
        if (!skipBatch) {
            // Upgrade input and the sorting mark reset happen only on full ticks.
            pbUpgrades.processPbUpgradeInput();
            delegate.resetSortingMark();
        }
        productivebeesgenesis$injectAe2Energy(batch);
        // Runs after energy injection and before the energy snapshot.
        pbProcessor.reconcileInputWork();
        // processPbRecipesAndUpdate compares the energy against this snapshot and stores the
        // result in lastUsage.
        long before = energyContainer.getEnergy();
        // Example: batch 4 runs Mekanism's tick four times through runSmeltingBatch; batch 1 runs
        // it once.
        boolean update = batch > 1
                ? MekCentrifugeFactoryHelper.runSmeltingBatch(recipeCacheLookupMonitors, batch, energyContainer,
                        () -> super.onUpdateServer(), pbProcessor)
                : super.onUpdateServer();
        if (!skipBatch) {
            // Tells the processor how many ticks this run stands for.
            pbProcessor.setTickMultiplier(batch);
            update = MekCentrifugeFactoryHelper.processPbRecipesAndUpdate(update, before, energyContainer, tier.processes,
                    inputSlots, pbProcessor, this, getActive(), this::setActive, usage -> lastUsage = usage);
            // A multi-tank holder reports its own count; any other holder counts as one tank.
            fluids().setFluidOutputTankCount(fluids().getFluidOutputHolder() instanceof MultiFluidTankHolder multi
                    ? multi.getTankCount() : 1);
            CentrifugeFactoryCommonLogic.pushAe2OutputsAndPullInputs(this, batch);
        }
        // Runs on skipped ticks as well.
        productivebeesgenesis$refillAe2EnergyAfterBatch();
        // Work sounds follow the machine's active state at the end of the tick.
        sound.maybePlayWorkSound(getActive());
        return update;
    }

    @Override
    public long getLastUsage() {
        return lastUsage;
    }

    @Override
    public void recalculateUpgrades(Upgrade upgrade) {
        super.recalculateUpgrades(upgrade);
        // Runs after Mekanism's recalculation, so PB upgrades and the operations cache see the
        // updated values.
        CentrifugeFactoryCommonLogic.onUpgradesRecalculated(this, upgrade, pbUpgrades, operationsPerTick);
    }

    // ==================== Screen ====================

    @Override
    public double getScaledProgress(int length, int process) {
        // The common logic chooses between PB progress and Mekanism's smelting progress, which the
        // supplier gives.
        return CentrifugeFactoryCommonLogic.getScaledProgress(length, process, pbProcessor, () -> super.getScaledProgress(length, process));
    }

    @Override
    public void addContainerTrackers(MekanismContainer container) {
        CentrifugeFactoryCommonLogic.addContainerTrackers(container, pbProcessor, pbUpgrades, productivebeesgenesis$getAe2StateHolder(),
                fluids(), () -> super.addContainerTrackers(container));
        // Syncs lastUsage to the open container, where the setter writes the client's copy.
        container.track(SyncableLong.create(this::getLastUsage, value -> lastUsage = value));
    }

    // ==================== Saving and item data ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Saving is wrapped so that PB work, PB upgrades, AE2 state and the fluid holder go into
        // the same tag as the super save.
        CentrifugeFactoryCommonLogic.saveAdditional(tag, provider, pbProcessor, pbUpgrades, ae2, this, fluids().getFluidOutputHolder(),
                () -> super.saveAdditional(tag, provider));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Loads the same parts that saveAdditional writes, around the super load.
        CentrifugeFactoryCommonLogic.loadAdditional(tag, provider, pbProcessor, pbUpgrades, ae2, this, fluids().getFluidOutputHolder(),
                () -> super.loadAdditional(tag, provider));
    }

    @Override
    public void writeSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        // The sorting flag and AE2 state go into the sustained data together with Mekanism's.
        CentrifugeFactoryCommonLogic.writeSustainedData(data, productivebeesgenesis$getAe2StateHolder(), isSorting(),
                () -> super.writeSustainedData(provider, data));
    }

    @Override
    public void readSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        // Mekanism's sustained data is read before the AE2 state.
        super.readSustainedData(provider, data);
        CentrifugeFactoryCommonLogic.readSustainedData(data, productivebeesgenesis$getAe2StateHolder());
    }

    @Override
    public CompoundTag saveCustomDataForItem(HolderLookup.Provider provider) {
        // Packs PB work, PB upgrades, AE2 state and the fluid holder into one tag; this tag is
        // also the item's block entity data below.
        return CentrifugeFactoryCommonLogic.saveCustomDataForItem(provider, pbProcessor, pbUpgrades, productivebeesgenesis$getAe2StateHolder(),
                fluids().getFluidOutputHolder(), this::getType, this);
    }

    /** The item also carries the PB work, upgrades and AE2 state as its block entity data. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (level != null) {
            // Needs a level for its registry access; without one, no block entity data is set.
            builder.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(saveCustomDataForItem(level.registryAccess())));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.BLOCK_ENTITY_DATA);
        // With no block entity data, a multi-tank holder still rebuilds its mappings.
        if (data != null && level != null) {
            CentrifugeFactoryCommonLogic.loadCustomDataFromItem(data.copyTag(), level.registryAccess(), pbProcessor, pbUpgrades,
                    productivebeesgenesis$getAe2StateHolder(), fluids().getFluidOutputHolder(), this);
        } else if (fluids().getFluidOutputHolder() instanceof MultiFluidTankHolder multi) {
            multi.rebuildMappings();
        }
    }

    // ==================== Configuration card and tier upgrades ====================

    @Override
    public boolean isConfigurationDataCompatible(Block block) {
        // Also accepts blocks that the compat hook accepts.
        return super.isConfigurationDataCompatible(block) || MekCompatHooks.isConfigurationDataCompatible(getBlockHolder(), block);
    }

    /** Nothing of the card applies while saved PB upgrade data is unresolved. */
    @Override
    public void setConfigurationData(HolderLookup.Provider provider, @Nullable Player player, CompoundTag data) {
        // applyConfiguration returning false skips Mekanism's part of the card.
        if (pbUpgrades.applyConfiguration(data, player)) {
            super.setConfigurationData(provider, player, data);
        }
    }

    /** Null (no upgrade) while anything is unresolved or the resource host refuses. */
    @Nullable
    @Override
    public CentrifugeUpgradeData getUpgradeData(HolderLookup.Provider provider) {
        // Both checks run before prepareUpgrade, so a refused upgrade prepares nothing.
        if (!productivebeesgenesis$canUpgradeProduction() || !ResourceHiveHost.canUpgrade(this)) {
            return null;
        }
        ResourceHiveHost.Upgrade resourceUpgrade = ResourceHiveHost.prepareUpgrade(this);
        CentrifugeUpgradeData data = CentrifugeFactoryCommonLogic.getUpgradeData(provider, redstone, getControlType(), energyContainer,
                progress, energySlot, inputSlots, laneOutputSlots(), isSorting(), getComponents(), pbUpgrades,
                productivebeesgenesis$getAe2StateHolder(), fluids().getFluidOutputHolder());
        // PB work, orphaned fluid tank data and the resource upgrade travel in the data next to
        // what the common logic packed.
        data.pbWorkState = new CompoundTag();
        pbProcessor.saveAdditional(data.pbWorkState, provider);
        data.unresolvedFluidState = getOrphanedMultiFluidTanksNbt();
        data.resourceUpgrade = resourceUpgrade;
        return data;
    }

    @Override
    public void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData) {
        // The common logic applies its part and calls Mekanism's parse through the lambda.
        CentrifugeFactoryCommonLogic.parseUpgradeData(provider, upgradeData, pbUpgrades, productivebeesgenesis$getAe2StateHolder(),
                fluids().getFluidOutputHolder(), inputSlots, laneOutputSlots(), energySlot,
                data -> super.parseUpgradeData(provider, data));
        if (upgradeData instanceof CentrifugeUpgradeData data) {
            if (data.pbWorkState != null) {
                pbProcessor.loadAdditional(data.pbWorkState, provider);
            }
            // Set even when the value is null, which replaces anything orphaned before.
            setOrphanedMultiFluidTanksNbt(data.unresolvedFluidState);
            if (data.resourceUpgrade != null) {
                data.resourceUpgrade.apply(this);
            }
        }
    }

    @Override
    public boolean productivebeesgenesis$canUpgradeProduction() {
        // A production upgrade waits until the processor and the fluid and upgrade data are all
        // resolved.
        return !pbProcessor.hasUnresolvedWork() && !hasUnresolvedFluidOrUpgradeData();
    }

    private boolean hasUnresolvedFluidOrUpgradeData() {
        // Any of three sources blocks the upgrade: unresolved PB upgrade data, orphaned multi-tank
        // NBT, or unresolved saved data in a multi-tank holder.
        return pbUpgrades.hasUnresolvedData() || getOrphanedMultiFluidTanksNbt() != null
                || fluids().getFluidOutputHolder() instanceof MultiFluidTankHolder multi && multi.hasUnresolvedSavedData();
    }

    // ==================== PbRecipeContext ====================

    @Override
    public Level level() {
        return level;
    }

    @Override
    public MachineEnergyContainer<?> energyContainer() {
        return energyContainer;
    }

    @Override
    public boolean hasCreativeUpgrade() {
        return MekUpgradeSupport.hasCreativeUpgrade(this);
    }

    @Override
    public int processes() {
        return tier.processes;
    }

    @Override
    public int baseTicksRequired() {
        return BASE_TICKS;
    }

    @Override
    public IInventorySlot inputSlot(int process) {
        // Filled in addSlots for every lane; process must be below tier.processes.
        return processInfoSlots[process].inputSlot();
    }

    @Override
    public IInventorySlot primaryOutputSlot(int process) {
        return processInfoSlots[process].outputSlot();
    }

    @Override
    public IInventorySlot secondaryOutputSlot(int process) {
        return processInfoSlots[process].secondaryOutputSlot();
    }

    @Override
    public IInventorySlot tertiaryOutputSlot(int process) {
        // ProcessInfo holds two outputs, so the third comes from this class's array.
        return tertiaryOutputSlots[process];
    }

    @Override
    public int getTicksForBase(int baseTicks) {
        // The common logic scales the base ticks with the PB upgrades.
        return CentrifugeFactoryCommonLogic.getTicksForBase(this, baseTicks, pbUpgrades);
    }

    @Override
    public int operationsPerTick() {
        // Served through the cache that upgrade recalculation refreshes.
        return CentrifugeFactoryCommonLogic.operationsPerTick(this, BASE_TICKS, operationsPerTick);
    }

    @Override
    public int productivityParallelModifier() {
        return pbUpgrades.getProductivityParallelModifier();
    }

    @Override
    public int productivityModifier() {
        // Worked out by the common logic from the PB upgrades.
        return CentrifugeFactoryCommonLogic.productivityModifier(pbUpgrades);
    }

    @Override
    public float stabilityBonus() {
        return pbUpgrades.getStabilityBonus();
    }

    /** A blocked AE2 item buffer or unresolved saved upgrade or fluid data stops new work. */
    @Override
    public boolean hasUnresolvedInput() {
        return productivebeesgenesis$getAe2StateHolder().getPendingItemBuffer().isBlocked() || hasUnresolvedFluidOrUpgradeData();
    }

    /** The process hook runs before the lane is shown working or idle. */
    @Override
    public void setPbActiveState(boolean active, int process) {
        if (active) {
            productivebeesgenesis$onProcessActivated(process);
        } else {
            productivebeesgenesis$onProcessDeactivated(process);
        }
        setActiveState(active, process);
    }

    @Override
    public PbRecipeProcessor productivebeesgenesis$getPbProcessor() {
        return pbProcessor;
    }

    @Override
    public FactoryPbContextDelegate productivebeesgenesis$getDelegate() {
        return delegate;
    }

    // ==================== AE2 host ====================

    @Override
    public MekAe2LifecycleHandler productivebeesgenesis$getAe2LifecycleHandler() {
        return ae2;
    }

    @Override
    public Ae2OutputStateHolder productivebeesgenesis$getAe2StateHolder() {
        // The state holder belongs to the lifecycle handler; every AE2 accessor reads it from
        // there.
        return ae2.getStateHolder();
    }

    @Override
    public MachineEnergyContainer<?> productivebeesgenesis$getAe2EnergySource() {
        return energyContainer;
    }

    @Override
    public Level productivebeesgenesis$getAe2Level() {
        return level;
    }

    @Override
    public BlockPos productivebeesgenesis$getAe2BlockPos() {
        return getBlockPos();
    }

    @Override
    public void productivebeesgenesis$onAe2FluidPushComplete() {
        // The common logic updates the fluid delegate after an AE2 fluid push.
        CentrifugeFactoryCommonLogic.onAe2FluidPushComplete(fluids());
    }

    @Override
    public void toggleAeItemOutput() {
        // Toggled in the AE2 state holder, with the machine marked for saving.
        CentrifugeFactoryCommonLogic.toggleAeItemOutput(productivebeesgenesis$getAe2StateHolder(), this::markForSave);
    }

    @Override
    public void toggleAeFluidOutput() {
        CentrifugeFactoryCommonLogic.toggleAeFluidOutput(productivebeesgenesis$getAe2StateHolder(), this::markForSave);
    }

    @Override
    public void clearRemoved() {
        // Lets the AE2 handler react around Mekanism's clearRemoved.
        CentrifugeFactoryCommonLogic.onClearRemoved(ae2, this, super::clearRemoved);
    }

    @Override
    public void setRemoved() {
        // Lets the AE2 handler react around Mekanism's setRemoved.
        CentrifugeFactoryCommonLogic.onSetRemoved(ae2, this, super::setRemoved);
    }

    @Override
    public void onChunkUnloaded() {
        // Lets the AE2 handler react around Mekanism's chunk unload.
        CentrifugeFactoryCommonLogic.onChunkUnloaded(ae2, this, super::onChunkUnloaded);
    }

    // ==================== PB upgrades ====================

    @Override
    public int getPbUpgradeInstalledCount(PbUpgradeType type) {
        return pbUpgrades.getPbUpgradeInstalledCount(type);
    }

    @Override
    public int getPbUpgradeLimit(PbUpgradeType type) {
        return pbUpgrades.getPbUpgradeLimit(type);
    }

    @Override
    public boolean isPbUpgradeSupported(PbUpgradeType type) {
        return pbUpgrades.isPbUpgradeSupported(type);
    }

    @Override
    public boolean extractPbUpgradeByType(PbUpgradeType type) {
        return pbUpgrades.extractPbUpgradeByType(type);
    }

    @Override
    public int installPbUpgradeBulk(PbUpgradeType type, int count) {
        return pbUpgrades.installPbUpgradeBulk(type, count);
    }

    @Override
    public float getClientInstallingProgress() {
        return pbUpgrades.getClientInstallingProgress();
    }

    @Override
    public float getClientUninstallingProgress() {
        return pbUpgrades.getClientUninstallingProgress();
    }

    public PbUpgradeInventorySlot getPbUpgradeInputSlot() {
        return pbUpgrades.getPbUpgradeInputSlot();
    }

    public PbUpgradeInventorySlot getPbUpgradeOutputSlot() {
        return pbUpgrades.getPbUpgradeOutputSlot();
    }

    @Override
    public IItemHandlerModifiable getUpgradeHandler() {
        // Upgrade installs through this handler go to the PB upgrade delegate.
        return pbUpgrades.getInstallHandler();
    }

    // ==================== Fluid output ====================

    @Override
    public IExtendedFluidTank fluidOutputTank() {
        // All fluid tank queries below go to the lazily made delegate.
        return fluids().fluidOutputTank();
    }

    @Override
    public IExtendedFluidTank fluidOutputTank(int index) {
        return fluids().fluidOutputTank(index);
    }

    @Nullable
    @Override
    public IExtendedFluidTank fluidOutputTankForInsert(FluidStack stack) {
        return fluids().fluidOutputTankForInsert(stack);
    }

    @Override
    public void reserveFluidOutputType(FluidStack stack) {
        fluids().reserveFluidOutputType(stack);
    }

    @Override
    public int fluidOutputTankCount() {
        return fluids().fluidOutputTankCount();
    }

    @Override
    public int getFluidTankCount() {
        return fluids().getFluidTankCount();
    }

    @Override
    public IExtendedFluidTank getFluidTank(int index) {
        return fluids().getFluidTank(index);
    }

    @Override
    public List<IExtendedFluidTank> getFluidTanks() {
        return fluids().getFluidTanks();
    }

    @Override
    public boolean isMultiFluidMode() {
        return fluids().isMultiFluidMode();
    }

    @Override
    public boolean isMultiFluidModeSynced() {
        return fluids().isMultiFluidModeSynced();
    }

    @Override
    public boolean isFluidTankTypeMismatch(FluidStack stack) {
        return fluids().isFluidTankTypeMismatch(stack);
    }

    @Override
    public boolean areAllFluidTanksFull() {
        return fluids().areAllFluidTanksFull();
    }

    @Override
    public boolean canAllocateNewFluidTank() {
        return fluids().canAllocateNewFluidTank();
    }

    @Override
    public void setOrphanedMultiFluidTanksNbt(@Nullable Tag nbt) {
        // Stored in the delegate; a non-null value blocks new work through hasUnresolvedInput and
        // blocks production upgrades.
        fluids().setOrphanedMultiFluidTanksNbt(nbt);
    }

    @Nullable
    @Override
    public Tag getOrphanedMultiFluidTanksNbt() {
        return fluids().getOrphanedMultiFluidTanksNbt();
    }

    /** The first fluid output tank (the screen's gauge). */
    public IExtendedFluidTank getFluidOutputTank() {
        return fluids().getFluidOutputTank();
    }

    /**
     * A lane's input slot: a factory input slot (only inputs the lane can work, whose outputs fit)
     * holding the item's stack size times the tier's multiplier.
     */
    private static final class LaneInputSlot extends FactoryInputInventorySlot {
        /**
         * The tier's input multiplier, shared by every lane.
         */
        private final IntSupplier multiplier;

        private LaneInputSlot(AbstractMekCentrifugeFactory factory, int process, IInventorySlot outputSlot, IInventorySlot secondaryOutputSlot,
                              IContentsListener listener, IntSupplier multiplier, int x, int y) {
            // The factory slot gets the lane's first two outputs and uses them for its checks.
            super(factory, process, outputSlot, secondaryOutputSlot, listener, x, y);
            this.multiplier = multiplier;
        }

        @Override
        public int getLimit(ItemStack stack) {
            // Multiplying in long and clamping to Integer.MAX_VALUE prevents overflow; a
            // multiplier below 1 counts as 1. Example: a base limit of 64 with multiplier 8 gives
            // 512.
            return (int) Math.min(Integer.MAX_VALUE, (long) super.getLimit(stack) * Math.max(1, multiplier.getAsInt()));
        }
    }
}
