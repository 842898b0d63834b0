/*
 * Builds the centrifuge's slots, energy container and fluid tank through Mekanism's container
 * callbacks, then hands every server tick to a PbRecipeProcessor, which reads and writes those
 * containers through the PbRecipeContext methods implemented here. The super constructor calls the
 * getInitial callbacks, so the container fields are set before the constructor body creates the
 * processor, the PB upgrade delegate, the sound handler and the side configuration that wires
 * those containers. Each server tick runs in a fixed order: base tick, AE2 node, smelting compat,
 * PB upgrade input, energy, input reconciliation, recipe processing, idle check and AE2 output.
 * Saving, item data and AE2 lifecycle go through CentrifugeFactoryCommonLogic, and a drop flag
 * keeps contents from leaving the machine twice.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ICustomDataPersistable;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeFluidTankMultipliers;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.MekAe2LifecycleHandler;
import com.jalvinex.productivebeesgenesis.util.InputValidationCache;

import java.util.List;

import mekanism.api.IContentsListener;
import mekanism.api.Upgrade;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHelper;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableInt;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Mekanism honey centrifuge: one lane (an input slot and three output slots), an energy slot
 * after the lane, a fluid output tank, Mekanism and PB upgrades and side configuration. All work
 * is done by its {@link PbRecipeProcessor}: PB centrifuge recipes and resource centrifuging, paid
 * from the energy buffer each tick.
 *
 * <p>Slot order (what machine crafting relies on): input, primary, secondary and tertiary output,
 * then the energy slot.
 */
public class TileEntityMekCentrifuge extends TileEntityConfigurableMachine
        implements PbRecipeContext, IMekCentrifugeTile, IMekCentrifugePbUpgradeHost, ICustomDataPersistable {
    /**
     * Passed as the process count to the helpers and returned by processes(); every lane-indexed
     * accessor below ignores its index and returns the single slot.
     */
    public static final int LANES = 1;
    /**
     * Returned by baseTicksRequired() and passed to the operations-per-tick calculation.
     */
    public static final int BASE_TICKS = 200;

    // Set while the super constructor builds the containers, so they have no initializers.
    private IInventorySlot inputSlot;
    private IInventorySlot primaryOutput;
    private IInventorySlot secondaryOutput;
    private IInventorySlot tertiaryOutput;
    private EnergyInventorySlot energySlot;
    /**
     * Created lazily by energy(), because the energy slot and the energy container holder both ask
     * for it during construction and must share one instance.
     */
    private MachineEnergyContainer<TileEntityMekCentrifuge> energyContainer;
    private IExtendedFluidTank fluidTank;
    private IFluidTankHolder fluidHolder;

    /**
     * Assigned only after super returns; until then isValidInput treats every stack as invalid.
     */
    private final PbRecipeProcessor pbProcessor;
    private final FactoryPbUpgradeDelegate pbUpgrades;
    private final MekAe2LifecycleHandler ae2 = new MekAe2LifecycleHandler();
    /**
     * Shared with onUpgradesRecalculated and operationsPerTick(), which take it as an argument.
     */
    private final OperationsPerTickCache operationsPerTick = new OperationsPerTickCache();
    /**
     * Answers about input validity; cleared whenever the announced smelting compat changes.
     */
    private final InputValidationCache validInputs = new InputValidationCache(100, 64);
    private final MekCentrifugeSoundHandler sound;
    /** Set once the machine's contents went into a dropped item; nothing may spill or drop twice. */
    private boolean dropsSerialized;
    /** The smelting compat last announced to the machine. */
    private boolean smeltingCompat;

    /**
     * Field initializers and this body run after super has already invoked the getInitial
     * callbacks, so the container fields are set here and the initialized fields are not yet set
     * during those callbacks.
     */
    public TileEntityMekCentrifuge(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
        // The processor takes this machine as its PbRecipeContext, so it reaches slots, energy and
        // upgrades through the methods below.
        this.pbProcessor = new PbRecipeProcessor(this, "离心机");
        MekCentrifugeFactoryHelper.bindSettlements(this, pbProcessor);
        this.pbUpgrades = new FactoryPbUpgradeDelegate(this);
        this.sound = new MekCentrifugeSoundHandler(this);
        // Side configuration covers item, fluid and energy transmission, matching the three kinds
        // of containers built above.
        this.configComponent = new TileComponentConfig(this, TransmissionType.ITEM, TransmissionType.FLUID, TransmissionType.ENERGY);
        // Receives the input, the primary and secondary outputs and the tertiary output as
        // separate groups, plus the energy and fluid containers; the last argument is a supplier
        // that always returns Integer.MAX_VALUE.
        this.ejectorComponent = MekCentrifugeFactoryHelper.setupTertiarySlotsAndIO(this, configComponent,
                List.of(inputSlot), List.of(primaryOutput, secondaryOutput), new IInventorySlot[]{tertiaryOutput}, LANES,
                energySlot, energyContainer, fluidHolder, fluidTank, () -> Integer.MAX_VALUE);
    }

    // ==================== Containers ====================

    private MachineEnergyContainer<TileEntityMekCentrifuge> energy(IContentsListener listener) {
        // Whichever callback runs first creates the container; later calls return that same
        // container, ignoring their listener argument.
        if (energyContainer == null) {
            energyContainer = MachineEnergyContainer.input(this, listener);
        }
        return energyContainer;
    }

    @Override
    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        // The order of addSlot calls fixes the slot indices: input, primary, secondary, tertiary,
        // then energy; reordering them breaks what machine crafting expects.
        InventorySlotHelper builder = InventorySlotHelper.forSideWithConfig(this);
        // Insertion into the input slot is filtered by isValidInput.
        inputSlot = builder.addSlot(InputInventorySlot.at(this::isValidInput, listener, 64, 17));
        primaryOutput = builder.addSlot(OutputInventorySlot.at(listener, 116, 17));
        secondaryOutput = builder.addSlot(OutputInventorySlot.at(listener, 116, 37));
        tertiaryOutput = builder.addSlot(OutputInventorySlot.at(listener, 116, 57));
        // The energy slot fills or converts into the same container that the energy holder
        // exposes.
        energySlot = builder.addSlot(EnergyInventorySlot.fillOrConvert(energy(listener), listener, 143, 35));
        return builder.build();
    }

    /**
     * The count callback is a no-op here, and the tank is captured into fluidTank by the tank
     * callback.
     */
    @Override
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        // A single lane makes a single tank; the tier table's first entry sets its size.
        fluidHolder = MekCentrifugeFactoryHelper.createFluidOutputHolder(this, listener, LANES,
                CentrifugeFluidTankMultipliers.forFactory(0), level != null && level.isClientSide(),
                tank -> fluidTank = tank, count -> { });
        return fluidHolder;
    }

    @Override
    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        EnergyContainerHelper builder = EnergyContainerHelper.forSideWithConfig(this);
        builder.addContainer(energy(listener));
        return builder.build();
    }

    private boolean isValidInput(ItemStack stack) {
        // Called by the slot before the processor exists only while loading; nothing is valid then.
        return pbProcessor != null && CentrifugeFactoryCommonLogic.isItemValidForSlot(level, stack, validInputs,
                pbProcessor, null, false);
    }

    // ==================== Ticking ====================

    @Override
    protected boolean onUpdateServer() {
        // The base machine tick runs first; its result seeds the update flag returned at the end.
        boolean update = super.onUpdateServer();
        ae2.tryConnectNode(this);
        // The helper returns the compat it announced, stored so the next tick compares against it.
        smeltingCompat = MekCentrifugeFactoryHelper.announceSmeltingCompat(this, smeltingCompat);
        pbUpgrades.processPbUpgradeInput();
        // Energy from the slot is moved in before processing so this tick's work can spend it.
        energySlot.fillContainerOrConvert();
        productivebeesgenesis$injectAe2Energy(1);
        // Input work is reconciled before the energy reading and the recipe pass below.
        pbProcessor.reconcileInputWork();
        // Energy before processing, handed to the helper along with the container; the usage
        // callback discards its value.
        long before = energyContainer.getEnergy();
        // The single machine always processes with a multiplier of 1 here.
        pbProcessor.setTickMultiplier(1);
        update = MekCentrifugeFactoryHelper.processPbRecipesAndUpdate(update, before, energyContainer, LANES,
                List.of(inputSlot), pbProcessor, this, getActive(), this::setActive, usage -> { });
        // setPbActiveState only turns the machine on, so it is switched off here once the lane has
        // neither resource work nor processing time.
        if (getActive() && !pbProcessor.hasResourceWork(0) && pbProcessor.processingTime(0) == 0) {
            setActive(false);
        }
        // AE2 output push and input pull use a multiplier of 1, matching the processing above.
        CentrifugeFactoryCommonLogic.pushAe2OutputsAndPullInputs(this, 1);
        // Paired with the AE2 energy injection earlier in the tick.
        productivebeesgenesis$refillAe2EnergyAfterBatch();
        sound.maybePlayWorkSound(getActive());
        return update;
    }

    @Override
    public void recalculateUpgrades(Upgrade upgrade) {
        super.recalculateUpgrades(upgrade);
        CentrifugeFactoryCommonLogic.onUpgradesRecalculated(this, upgrade, pbUpgrades, operationsPerTick);
    }

    // ==================== PbRecipeContext ====================

    @Override public Level level() { return level; }
    @Override public MachineEnergyContainer<?> energyContainer() { return energyContainer; }
    @Override public boolean hasCreativeUpgrade() { return MekUpgradeSupport.hasCreativeUpgrade(this); }
    @Override public int processes() { return LANES; }
    @Override public int baseTicksRequired() { return BASE_TICKS; }
    @Override public IInventorySlot inputSlot(int process) { return inputSlot; }
    @Override public IInventorySlot primaryOutputSlot(int process) { return primaryOutput; }
    @Override public IInventorySlot secondaryOutputSlot(int process) { return secondaryOutput; }
    @Override public IInventorySlot tertiaryOutputSlot(int process) { return tertiaryOutput; }

    @Nullable
    @Override
    public IExtendedFluidTank fluidOutputTankForInsert(FluidStack stack) {
        // No tank yet or an empty stack yields null.
        if (fluidTank == null || stack.isEmpty()) {
            return null;
        }
        // The tank is offered only when empty or already holding the same fluid with the same
        // components, so a different fluid is refused rather than mixed.
        return fluidTank.isEmpty() || FluidStack.isSameFluidSameComponents(fluidTank.getFluid(), stack) ? fluidTank : null;
    }

    public IExtendedFluidTank getFluidOutputTank() {
        return fluidTank;
    }

    @Override
    public int getTicksForBase(int baseTicks) {
        return CentrifugeFactoryCommonLogic.getTicksForBase(this, baseTicks, pbUpgrades);
    }

    @Override
    public int operationsPerTick() {
        return CentrifugeFactoryCommonLogic.operationsPerTick(this, BASE_TICKS, operationsPerTick);
    }

    @Override public int productivityParallelModifier() { return pbUpgrades.getProductivityParallelModifier(); }
    @Override public int productivityModifier() { return CentrifugeFactoryCommonLogic.productivityModifier(pbUpgrades); }
    @Override public float stabilityBonus() { return pbUpgrades.getStabilityBonus(); }

    @Override
    public boolean hasUnresolvedInput() {
        // Unresolved when the PB upgrades hold unresolved data or the AE2 pending item buffer is
        // blocked.
        return pbUpgrades.hasUnresolvedData() || productivebeesgenesis$getAe2StateHolder().getPendingItemBuffer().isBlocked();
    }

    /** The single machine has no smelting recipes of its own. */
    @Override public boolean containsSmeltingInput(ItemStack stack) { return false; }

    @Override
    public void setPbActiveState(boolean active, int process) {
        // A false argument is ignored; deactivation happens in onUpdateServer.
        if (active) {
            setActive(true);
        }
    }

    @Override public PbRecipeProcessor productivebeesgenesis$getPbProcessor() { return pbProcessor; }

    // ==================== AE2 host ====================

    public MekAe2LifecycleHandler productivebeesgenesis$getAe2LifecycleHandler() { return ae2; }
    @Override public Ae2OutputStateHolder productivebeesgenesis$getAe2StateHolder() { return ae2.getStateHolder(); }
    @Override public MachineEnergyContainer<?> productivebeesgenesis$getAe2EnergySource() { return energyContainer; }
    @Override public Level productivebeesgenesis$getAe2Level() { return level; }
    @Override public BlockPos productivebeesgenesis$getAe2BlockPos() { return getBlockPos(); }

    @Override
    public void toggleAeItemOutput() {
        CentrifugeFactoryCommonLogic.toggleAeItemOutput(productivebeesgenesis$getAe2StateHolder(), this::markForSave);
    }

    @Override
    public void toggleAeFluidOutput() {
        CentrifugeFactoryCommonLogic.toggleAeFluidOutput(productivebeesgenesis$getAe2StateHolder(), this::markForSave);
    }

    @Override
    public void clearRemoved() {
        // The super call is passed in so the common logic runs it together with its AE2 handling.
        CentrifugeFactoryCommonLogic.onClearRemoved(ae2, this, super::clearRemoved);
    }

    @Override
    public void setRemoved() {
        CentrifugeFactoryCommonLogic.onSetRemoved(ae2, this, super::setRemoved);
    }

    @Override
    public void onChunkUnloaded() {
        CentrifugeFactoryCommonLogic.onChunkUnloaded(ae2, this, super::onChunkUnloaded);
    }

    // ==================== PB upgrades ====================

    @Override public int getPbUpgradeInstalledCount(PbUpgradeType type) { return pbUpgrades.getPbUpgradeInstalledCount(type); }
    @Override public int getPbUpgradeLimit(PbUpgradeType type) { return pbUpgrades.getPbUpgradeLimit(type); }
    @Override public boolean isPbUpgradeSupported(PbUpgradeType type) { return pbUpgrades.isPbUpgradeSupported(type); }
    @Override public boolean extractPbUpgradeByType(PbUpgradeType type) { return pbUpgrades.extractPbUpgradeByType(type); }
    @Override public int installPbUpgradeBulk(PbUpgradeType type, int count) { return pbUpgrades.installPbUpgradeBulk(type, count); }
    @Override public float getClientInstallingProgress() { return pbUpgrades.getClientInstallingProgress(); }
    @Override public float getClientUninstallingProgress() { return pbUpgrades.getClientUninstallingProgress(); }
    @Override public PbUpgradeInventorySlot getPbUpgradeInputSlot() { return pbUpgrades.getPbUpgradeInputSlot(); }
    @Override public PbUpgradeInventorySlot getPbUpgradeOutputSlot() { return pbUpgrades.getPbUpgradeOutputSlot(); }

    /** The installed counts the menu keeps in step for the client's PB upgrade window. */
    @Override
    public void addContainerTrackers(MekanismContainer container) {
        super.addContainerTrackers(container);
        // One tracker per upgrade type: the getter reads the installed count, and the setter
        // stores the synced count in the upgrade delegate.
        for (PbUpgradeType type : PbUpgradeType.values()) {
            container.track(SyncableInt.create(() -> getPbUpgradeInstalledCount(type), count -> pbUpgrades.setSyncedInstalledCount(type, count)));
        }
    }

    @Override
    public boolean productivebeesgenesis$canUpgradeProduction() {
        // Production upgrades are allowed only when neither the processor's work nor the upgrade
        // data is unresolved.
        return !pbProcessor.hasUnresolvedWork() && !pbUpgrades.hasUnresolvedData();
    }

    /** The single machine runs no smelting, so the switch changes nothing but cached answers. */
    @Override
    public void productivebeesgenesis$onSmeltingCompatChanged() {
        // Cached validity answers may depend on smelting compat, so they are dropped.
        validInputs.clear();
    }

    // ==================== Saving and drops ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // The base save is passed as a callback so the common logic runs it alongside the PB,
        // upgrade, AE2 and fluid data.
        CentrifugeFactoryCommonLogic.saveAdditional(tag, provider, pbProcessor, pbUpgrades, ae2, this, fluidHolder,
                () -> super.saveAdditional(tag, provider));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Mirrors saveAdditional with the same parts, including the base load as a callback.
        CentrifugeFactoryCommonLogic.loadAdditional(tag, provider, pbProcessor, pbUpgrades, ae2, this, fluidHolder,
                () -> super.loadAdditional(tag, provider));
    }

    @Override
    public void readSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        // Base data is read first, then the AE2 settings held in the state holder.
        super.readSustainedData(provider, data);
        CentrifugeFactoryCommonLogic.readSustainedData(data, productivebeesgenesis$getAe2StateHolder());
    }

    @Override
    public void writeSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        super.writeSustainedData(provider, data);
        // Writes the AE2 settings read back by readSustainedData.
        productivebeesgenesis$getAe2StateHolder().saveSettings(data);
    }

    @Override
    public CompoundTag saveCustomDataForItem(HolderLookup.Provider provider) {
        // The same processor, upgrade, AE2 and fluid state that loadCustomDataFromItem reads back.
        return CentrifugeFactoryCommonLogic.saveCustomDataForItem(provider, pbProcessor, pbUpgrades,
                productivebeesgenesis$getAe2StateHolder(), fluidHolder, this::getType, this);
    }

    /** The item also carries the PB work, upgrades and AE2 state as its block entity data. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Without a level there is no registry access, so the item gets no block entity data.
        if (level != null) {
            builder.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(saveCustomDataForItem(level.registryAccess())));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.BLOCK_ENTITY_DATA);
        // Ignored when the item has no block entity data or the machine has no level yet.
        if (data != null && level != null) {
            CentrifugeFactoryCommonLogic.loadCustomDataFromItem(data.copyTag(), level.registryAccess(), pbProcessor,
                    pbUpgrades, productivebeesgenesis$getAe2StateHolder(), fluidHolder, this);
        }
    }

    /** Records that the machine's contents now travel in its dropped item. */
    public void markDropsSerialized() {
        dropsSerialized = true;
    }

    /**
     * After the contents went into the dropped item: empties the machine's slots and tank so the
     * removed machine cannot hand them out a second time. Does nothing before
     * {@link #markDropsSerialized()}.
     */
    public void saveAllItemsForDrop() {
        // Without the flag the slots keep their contents, so dropping them normally still works.
        if (!dropsSerialized) {
            return;
        }
        // Every inventory slot and fluid tank is emptied, because their contents already live in
        // the dropped item.
        for (IInventorySlot slot : getInventorySlots(null)) {
            slot.setEmpty();
        }
        for (IExtendedFluidTank tank : getFluidTanks(null)) {
            tank.setEmpty();
        }
        // The PB upgrade input and output slots are emptied explicitly as well.
        pbUpgrades.getPbUpgradeInputSlot().setEmpty();
        pbUpgrades.getPbUpgradeOutputSlot().setEmpty();
    }
}
