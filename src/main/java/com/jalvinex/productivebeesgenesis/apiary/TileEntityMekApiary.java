package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.logistics.ExternalLogisticsSettings;
import com.jalvinex.productivebeesgenesis.logistics.ItemPushHelper;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;
import com.jalvinex.productivebeesgenesis.mek.MekUpgradeSupport;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.mek.ae2.MekAe2LifecycleHandler;
import com.jalvinex.productivebeesgenesis.inventory.OutputFluidTank;
import com.jalvinex.productivebeesgenesis.inventory.TieredOutputInventorySlot;
import com.jalvinex.productivebeesgenesis.resource.PbResourceCatalog;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceSidePersistence;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.common.item.BeeCage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.RelativeSide;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.fluid.BasicFluidTank;
import mekanism.common.capabilities.holder.energy.EnergyContainerHelper;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.holder.fluid.FluidTankHelper;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;
import mekanism.common.util.MekanismUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Mekanism apiary: bees put in through the cage slot live in its bee slots and work while an
 * active feeder holds their flower and the energy buffer pays for each tick. Normal bees turn
 * finished cycles into paid production for the {@link BeeProduceProcessor}; resource bees of the
 * resource catalog go through {@link ApiaryResourceProduction}. Produce goes to the output slots
 * and the fluid tank, or straight to the ME network (it is an AE2 output host like the
 * centrifuges), neighbouring centrifuges and containers.
 *
 * <p>Slot order (what machine crafting relies on): cage input, gene treat, energy, the output
 * slots, then the feeder slots. PB upgrades have their own two slots outside the inventory.
 */
public class TileEntityMekApiary extends TileEntityConfigurableMachine implements IAe2OutputHostBase {
    /** Ticks one bee cycle takes without speed upgrades. */
    public static final int BASE_TICKS = 400;
    public static final int OUTPUT_SLOTS = 9;
    public static final int FEEDER_SLOTS = 9;
    public static final int TANK_CAPACITY = 8_000;
    static final String FLUID_KEY = "productivebeesgenesis_apiary_fluid";
    static final String DIRECT_CONTAINER_KEY = "productivebeesgenesis_direct_container_output";
    private static final ResourceLocation HONEY_TREAT = ResourceLocation.fromNamespaceAndPath("productivebees", "honey_treat");

    // Set while the super constructor builds the containers, so they have no initializers.
    private BeeSlot[] beeSlots;
    private IInventorySlot cageSlot;
    private IInventorySlot geneTreatSlot;
    private EnergyInventorySlot energySlot;
    private List<IInventorySlot> outputSlots;
    private FeederSlotManager feeders;
    private MachineEnergyContainer<TileEntityMekApiary> energyContainer;
    private OutputFluidTank fluidTank;
    private GeneTreatRestockState geneTreatRestock;

    private final ApiaryUpgradeHandler upgrades;
    private final BeeProduceProcessor produceProcessor;
    private final ApiaryConversionProcessor conversion;
    private final ApiaryFluidOutput fluidOutput;
    private final ApiaryUpgradeRecovery upgradeRecovery;
    private final MekAe2LifecycleHandler ae2 = new MekAe2LifecycleHandler();
    private final ApiaryResourceProduction.Prepared[] prepared;
    /** Saved bee slots that did not read back; kept verbatim and saved again until retried. */
    @Nullable
    private Tag invalidBees;
    /** A saved tank whose fluid did not read back; kept verbatim and saved again until retried. */
    @Nullable
    private CompoundTag invalidFluid;
    private boolean directContainerOutput;
    private boolean centrifugeTransfer;
    private long centrifugeRoutingTick = Long.MIN_VALUE;
    private boolean recoveryChecked;
    private boolean dropsSerialized;

    public TileEntityMekApiary(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
        this.upgrades = new ApiaryUpgradeHandler(this::markForSave);
        this.produceProcessor = new BeeProduceProcessor(this);
        this.conversion = new ApiaryConversionProcessor(this);
        this.fluidOutput = new ApiaryFluidOutput(this);
        this.upgradeRecovery = new ApiaryUpgradeRecovery(this);
        this.prepared = new ApiaryResourceProduction.Prepared[beeSlots.length];
        this.configComponent = new TileComponentConfig(this, TransmissionType.ITEM, TransmissionType.FLUID, TransmissionType.ENERGY);
        this.ejectorComponent = new TileComponentEjector(this);
        ApiarySideConfigSupport.setupSideConfig(this);
    }

    // ==================== Containers ====================

    @Override
    protected void presetVariables() {
        super.presetVariables();
        int count = getBlockType() instanceof MekApiaryBlock apiary ? apiary.getBeeSlotCount() : MekApiaryBlock.BEE_SLOTS;
        beeSlots = new BeeSlot[count];
        for (int i = 0; i < count; i++) {
            beeSlots[i] = new BeeSlot();
        }
        geneTreatRestock = new GeneTreatRestockState();
    }

    @Override
    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        energyContainer = MachineEnergyContainer.input(this, listener);
        EnergyContainerHelper builder = EnergyContainerHelper.forSideWithConfig(this);
        builder.addContainer(energyContainer);
        return builder.build();
    }

    @Override
    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        InventorySlotHelper builder = InventorySlotHelper.forSideWithConfig(this);
        cageSlot = builder.addSlot(InputInventorySlot.at(BeeCage::isFilled, listener, 8, 17));
        geneTreatSlot = builder.addSlot(InputInventorySlot.at(
                stack -> HONEY_TREAT.equals(BuiltInRegistries.ITEM.getKey(stack.getItem())) && geneTreatRestock.accepts(stack),
                listener, 8, 53));
        energySlot = builder.addSlot(EnergyInventorySlot.fillOrConvert(energyContainer, listener, 152, 53));
        outputSlots = new ArrayList<>(OUTPUT_SLOTS);
        for (int i = 0; i < OUTPUT_SLOTS; i++) {
            outputSlots.add(builder.addSlot(TieredOutputInventorySlot.at(() -> 1, listener, 98 + 18 * (i % 3), 17 + 18 * (i / 3))));
        }
        // More bee slots unlock more feeders; the first one is always open.
        List<FeederInventorySlot> feederSlots = new ArrayList<>(FEEDER_SLOTS);
        IContentsListener feederListener = () -> {
            feeders.contentsChanged();
            listener.onContentsChanged();
        };
        for (int i = 0; i < FEEDER_SLOTS; i++) {
            int index = i;
            feederSlots.add(builder.addSlot(FeederInventorySlot.at(() -> index < Math.max(1, beeSlots.length), feederListener,
                    26 + 18 * (i % 3), 17 + 18 * (i / 3))));
        }
        feeders = new FeederSlotManager(feederSlots, this::getLevel);
        return builder.build();
    }

    @Override
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        FluidTankHelper builder = FluidTankHelper.forSideWithConfig(this);
        fluidTank = builder.addTank(new OutputFluidTank(TANK_CAPACITY, BasicFluidTank.alwaysTrueBi, BasicFluidTank.internalOnly,
                BasicFluidTank.alwaysTrue, listener));
        return builder.build();
    }

    // ==================== Ticking ====================

    @Override
    protected boolean onUpdateServer() {
        // A recovery record left by an interrupted upgrade is settled on its own when this machine
        // still equals the saved source, so it is compared before this tick changes anything.
        if (!recoveryChecked && level instanceof ServerLevel loaded) {
            recoveryChecked = true;
            if (upgradeRecovery.blocked()) {
                upgradeRecovery.settleIntactSource(loaded.registryAccess());
            }
        }
        boolean update = super.onUpdateServer();
        ae2.tryConnectNode(this);
        energySlot.fillContainerOrConvert();
        productivebeesgenesis$injectAe2Energy(1);
        upgrades.processInput();
        insertCagedBee();
        if (geneTreatRestock.remember(geneTreatSlot.getStack())) {
            markForSave();
        }
        if (!(level instanceof ServerLevel server)) {
            return update;
        }
        boolean working = false;
        if (canFunction() && invalidBees == null && !upgradeRecovery.blocked()) {
            working = tickBees(server);
        }
        produceProcessor.tick(ApiaryBatchUpgradeSnapshot.capture(this, upgrades));
        Ae2IntegrationLoader.pushOutputsAndPullInputs(this, 1);
        productivebeesgenesis$refillAe2EnergyAfterBatch();
        setActive(working);
        return update;
    }

    private boolean tickBees(ServerLevel server) {
        ApiaryBatchUpgradeSnapshot batch = ApiaryBatchUpgradeSnapshot.capture(this, upgrades);
        int flowerVersion = feeders.getFlowerCacheVersion();
        PbResourceCatalog catalog;
        try {
            catalog = ResourceRuntime.pbCatalog(server);
        } catch (RuntimeException e) {
            // Without the catalog resource bees cannot be told apart, so no bee works this tick.
            LogThrottle.error("apiary_catalog", "Apiary at {} cannot read the resource catalog; bees wait", getBlockPos(), e);
            return false;
        }
        float speed = (float) BASE_TICKS / Math.max(1, MekanismUtils.getTicks(this, BASE_TICKS));
        long energyPerTick = energyContainer.getEnergyPerTick();
        boolean working = false;
        for (int i = 0; i < beeSlots.length; i++) {
            BeeSlot slot = beeSlots[i];
            ResourceLocation bee = slot.getBeeType();
            if (slot.isEmpty() || bee == null) {
                prepared[i] = null;
                slot.setState(slot.isEmpty() ? BeeState.EMPTY : BeeState.UNSUPPORTED_BEE);
                continue;
            }
            PbResourceCatalog.Spec spec = catalog.get(bee);
            try {
                if (spec != null) {
                    prepared[i] = ApiaryResourceProduction.prepare(this, spec, upgrades, slot, i, bee, prepared[i], batch, flowerVersion);
                    // A null plan means prepare has already set the state that explains why.
                    if (prepared[i] != null) {
                        slot.setState(ApiaryFlowerValidation.check(slot, bee, i, feeders)
                                ? ApiaryResourceProduction.advance(this, server, slot, i, bee, catalog, spec, 1, speed, false, BASE_TICKS,
                                        upgrades, energyContainer, energyPerTick, 0L, prepared[i], conversion, server.getGameTime(), batch)
                                : BeeState.WAITING_FLOWER);
                    }
                } else {
                    slot.setState(tickBee(slot, i, bee, speed, energyPerTick));
                }
            } catch (RuntimeException e) {
                // One failing bee must not stop the others; it waits until the cause is gone.
                slot.setState(BeeState.PRODUCTION_SUSPENDED);
                LogThrottle.error("apiary_bee_tick", "Apiary bee failed to work at {}, slot {}, bee {}", getBlockPos(), i, bee, e);
            }
            working |= slot.getState() == BeeState.WORKING;
        }
        return working;
    }

    /**
     * One tick of a normal bee: it needs its flower and one tick of energy; each finished cycle
     * becomes paid production (times the stack upgrades).
     */
    private BeeState tickBee(BeeSlot slot, int index, ResourceLocation bee, float speed, long energyPerTick) {
        ApiaryProductionState production = produceProcessor.production;
        if (production.hasInvalidData() || !production.canAdvance(index, slot)) {
            return BeeState.PRODUCTION_SUSPENDED;
        }
        if (production.hasFrozen()) {
            return BeeState.WAITING_FROZEN_OUTPUT;
        }
        if (!ApiaryFlowerValidation.check(slot, bee, index, feeders)) {
            return BeeState.WAITING_FLOWER;
        }
        if (energyContainer.extract(energyPerTick, Action.SIMULATE, AutomationType.INTERNAL) != energyPerTick) {
            return BeeState.WAITING_ENERGY;
        }
        int required = Math.max(1, ApiaryProgressAdvancer.requiredTicks(slot, BASE_TICKS, speed, false));
        energyContainer.extract(energyPerTick, Action.EXECUTE, AutomationType.INTERNAL);
        int ticks = Math.max(0, slot.getTicksInHive()) + 1;
        if (ticks >= required) {
            int cycles = ticks / required;
            ticks -= cycles * required;
            produceProcessor.recordPaidCycles(index, slot, Math.multiplyExact(cycles, upgrades.getStackProductionCount()));
        }
        slot.setTicksInHive(ticks);
        slot.setMinOccupationTicks(required);
        slot.setProgress(Math.min(1F, (float) ticks / required));
        markForSave();
        return BeeState.WORKING;
    }

    /**
     * Moves the bee of a filled cage into a free bee slot; the emptied cage goes to the outputs,
     * and nothing moves while they cannot take it. While saved bees are unreadable the slots they
     * fill are unknown, so no bee moves in (it would be lost when the kept data is saved or read).
     */
    private void insertCagedBee() {
        ItemStack cage = cageSlot.getStack();
        CustomData entity = cage.get(DataComponents.ENTITY_DATA);
        if (invalidBees != null || !BeeCage.isFilled(cage) || entity == null) {
            return;
        }
        for (int i = 0; i < beeSlots.length; i++) {
            if (!beeSlots[i].isEmpty()) {
                continue;
            }
            ItemStack empty = cage.copyWithCount(1);
            empty.remove(DataComponents.ENTITY_DATA);
            if (!insertOutput(empty, Action.SIMULATE).isEmpty()) {
                return;
            }
            cageSlot.shrinkStack(1, Action.EXECUTE);
            insertOutput(empty, Action.EXECUTE);
            beeSlots[i].setBeeData(entity.copyTag());
            prepared[i] = null;
            markForSave();
            return;
        }
    }

    private ItemStack insertOutput(ItemStack stack, Action action) {
        ItemStack remaining = stack;
        for (IInventorySlot slot : outputSlots) {
            remaining = slot.insertItem(remaining, action, AutomationType.INTERNAL);
            if (remaining.isEmpty()) {
                break;
            }
        }
        return remaining;
    }

    // ==================== Slots, tank and energy ====================

    /** The slot holder view used by the side config and warnings; null until the slots exist. */
    @Nullable
    TileEntityMekApiary slotManager() {
        return cageSlot == null ? null : this;
    }

    /** The container view used by the side config. */
    TileEntityMekApiary accessor() {
        return this;
    }

    public MachineEnergyContainer<TileEntityMekApiary> productivebeesgenesis$getEnergyContainer() {
        return energyContainer;
    }

    public BeeSlot[] getBeeSlots() {
        return beeSlots;
    }

    public BeeSlot getBeeSlot(int index) {
        return beeSlots[index];
    }

    public int getBeeSlotCount() {
        return beeSlots.length;
    }

    public List<IInventorySlot> getOutputSlots() {
        return outputSlots;
    }

    IInventorySlot getCageInSlot() {
        return cageSlot;
    }

    IInventorySlot getGeneTreatSlot() {
        return geneTreatSlot;
    }

    EnergyInventorySlot getEnergySlot() {
        return energySlot;
    }

    public IExtendedFluidTank getFluidTank() {
        return fluidTank;
    }

    /** Whether every output slot is filled to its limit. */
    boolean isOutputFull() {
        for (IInventorySlot slot : outputSlots) {
            if (slot.isEmpty() || slot.getCount() < slot.getLimit(slot.getStack())) {
                return false;
            }
        }
        return true;
    }

    FeederSlotManager getFeederSlotManager() {
        return feeders;
    }

    public ApiaryUpgradeHandler getUpgradeHandler() {
        return upgrades;
    }

    @Override
    public void addContainerTrackers(MekanismContainer container) {
        super.addContainerTrackers(container);
        upgrades.addContainerTrackers(container);
    }

    public int getPbUpgradeInstalledCount(PbUpgradeType type) {
        return upgrades.getInstalledCount(type);
    }

    BeeProduceProcessor getProduceProcessor() {
        return produceProcessor;
    }

    ApiaryFluidOutput fluidOutput() {
        return fluidOutput;
    }

    public ApiaryProductionState productionState() {
        return produceProcessor.production;
    }

    public ApiaryUpgradeRecovery upgradeRecovery() {
        return upgradeRecovery;
    }

    /** The warning light check of the machine's screen for the recipe error, or null. */
    @Nullable
    public BooleanSupplier getWarningCheck(CachedRecipe.OperationTracker.RecipeError error) {
        return ApiarySideConfigSupport.getWarningCheck(this, error);
    }

    boolean hasInvalidBeeData() {
        return invalidBees != null;
    }

    boolean hasInvalidFluidData() {
        return invalidFluid != null;
    }

    // ==================== Output routing ====================

    /** Produce goes to ME first while the item output is switched on here and allowed by the server. */
    @Override
    public boolean productivebeesgenesis$isDirectAeOutputEnabled() {
        return productivebeesgenesis$isAeItemOutputEnabled() && ModConfig.SERVER.apiaryAeOutputEnabled.get();
    }

    boolean isDirectAeOutputEnabled() {
        return productivebeesgenesis$isDirectAeOutputEnabled() && Ae2IntegrationLoader.canInsertGenerated(this);
    }

    /** Inserts produce into the ME network; returns what it took. */
    long pushGeneratedItemToAe(ItemStack stack, long amount) {
        return productivebeesgenesis$isDirectAeOutputEnabled() ? Ae2IntegrationLoader.insertGeneratedItem(this, stack, amount) : 0L;
    }

    long pushGeneratedFluidToAe(FluidStack stack, long amount) {
        return productivebeesgenesis$isAeFluidOutputEnabled() && ModConfig.SERVER.apiaryAeFluidOutputEnabled.get()
                ? Ae2IntegrationLoader.insertGeneratedFluid(this, stack, amount) : 0L;
    }

    /** Output straight into neighbouring containers, while switched on and allowed by the server. */
    boolean isDirectContainerOutputEnabled() {
        return directContainerOutput && level != null && ExternalLogisticsSettings.directContainerOutput(level.getGameTime());
    }

    public void toggleDirectContainerOutput() {
        directContainerOutput = !directContainerOutput;
        markForSave();
    }

    /**
     * Whether produce goes straight into Mekanism centrifuges on the ejecting item sides; the
     * neighbourhood is looked at again once a second and whenever the item sides change.
     */
    boolean isCentrifugeDirectTransferEnabled() {
        if (level == null) {
            return false;
        }
        long now = level.getGameTime();
        if (centrifugeRoutingTick == Long.MIN_VALUE || now - centrifugeRoutingTick >= 20L || now < centrifugeRoutingTick) {
            centrifugeRoutingTick = now;
            centrifugeTransfer = !itemOutputTargets(true).isEmpty();
        }
        return centrifugeTransfer;
    }

    void onDirectEjectRoutingChanged() {
        centrifugeRoutingTick = Long.MIN_VALUE;
    }

    /** The neighbours on ejecting item output sides: the centrifuges only, or every block entity. */
    private List<BlockEntity> itemOutputTargets(boolean centrifuges) {
        List<BlockEntity> targets = new ArrayList<>();
        ConfigInfo info = configComponent.getConfig(TransmissionType.ITEM);
        if (level == null || info == null || !info.isEjecting()) {
            return targets;
        }
        for (RelativeSide side : RelativeSide.values()) {
            if (info.getDataType(side) != DataType.OUTPUT) {
                continue;
            }
            BlockEntity target = level.getBlockEntity(getBlockPos().relative(side.getDirection(getDirection())));
            if (target != null && (!centrifuges || target instanceof IMekCentrifugeTile && target instanceof PbRecipeContext)) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Puts up to {@code total} of the produce into the input slots of neighbouring centrifuges;
     * each accepted part is reported to {@code receipt}. Returns the amount placed.
     */
    long directTransferProducedToCentrifuges(ItemStack output, long total, LongConsumer receipt) {
        // The receipt may shrink the caller's stack, so offers are made from a copy.
        ItemStack template = output.copyWithCount(1);
        long inserted = 0L;
        for (BlockEntity target : itemOutputTargets(true)) {
            PbRecipeContext centrifuge = (PbRecipeContext) target;
            for (int lane = 0; lane < centrifuge.processes() && inserted < total; lane++) {
                IInventorySlot input = centrifuge.inputSlot(lane);
                int offer = (int) Math.min(total - inserted, input.getLimit(template));
                if (offer <= 0) {
                    continue;
                }
                int accepted = offer - input.insertItem(template.copyWithCount(offer), Action.EXECUTE, AutomationType.EXTERNAL).getCount();
                if (accepted > 0) {
                    inserted += accepted;
                    receipt.accept(accepted);
                }
            }
        }
        return inserted;
    }

    /**
     * Puts up to {@code total} of the produce into the item handlers of the neighbours on ejecting
     * item sides; each accepted part is reported to {@code receipt}. Returns the amount placed.
     */
    long directTransferProducedToContainers(ItemStack output, long total, LongConsumer receipt) {
        ItemStack template = output.copyWithCount(1);
        long inserted = 0L;
        for (BlockEntity target : itemOutputTargets(false)) {
            Direction side = directionTo(target.getBlockPos());
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target.getBlockPos(), side);
            while (handler != null && inserted < total) {
                int offer = (int) Math.min(total - inserted, template.getMaxStackSize());
                int accepted = offer - ItemPushHelper.insert(handler, template.copyWithCount(offer)).getCount();
                if (accepted <= 0) {
                    break;
                }
                inserted += accepted;
                receipt.accept(accepted);
            }
        }
        return inserted;
    }

    private Direction directionTo(BlockPos neighbour) {
        for (Direction direction : Direction.values()) {
            if (getBlockPos().relative(direction).equals(neighbour)) {
                return direction.getOpposite();
            }
        }
        throw new IllegalArgumentException("Not a neighbour: " + neighbour);
    }

    /**
     * Called when the local tank is full while produce fluid still waits: pushes the tank's fluid
     * into the neighbours on the fluid output sides at once, without waiting for the ejector.
     */
    public void productivebeesgenesis$onLocalFluidOutputCommitted() {
        ConfigInfo info = configComponent.getConfig(TransmissionType.FLUID);
        if (level == null || info == null || !info.isEjecting() || fluidTank.isEmpty()) {
            return;
        }
        for (RelativeSide side : RelativeSide.values()) {
            if (!info.getDataType(side).canOutput() || fluidTank.isEmpty()) {
                continue;
            }
            Direction direction = side.getDirection(getDirection());
            IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, getBlockPos().relative(direction),
                    direction.getOpposite());
            if (target == null) {
                continue;
            }
            int accepted = target.fill(fluidTank.getFluid().copy(), IFluidHandler.FluidAction.SIMULATE);
            if (accepted > 0) {
                target.fill(fluidTank.extract(accepted, Action.EXECUTE, AutomationType.INTERNAL), IFluidHandler.FluidAction.EXECUTE);
            }
        }
    }

    // ==================== AE2 host ====================

    @Override
    public MekAe2LifecycleHandler productivebeesgenesis$getAe2LifecycleHandler() {
        return ae2;
    }

    @Override
    public Ae2OutputStateHolder productivebeesgenesis$getAe2StateHolder() {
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
    public boolean hasCreativeUpgrade() {
        return MekUpgradeSupport.hasCreativeUpgrade(this);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        ae2.onClearRemoved(this);
    }

    /** The ME node leaves before the machine. */
    @Override
    public void setRemoved() {
        ae2.onRemoved(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        ae2.onChunkUnloaded(this);
        super.onChunkUnloaded();
    }

    // ==================== Saving, drops and recovery ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        saveCustom(tag, provider);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        loadCustom(tag, provider);
    }

    /** The machine's own state beside Mekanism's: bees, upgrades, production, fluid, AE2 and settings. */
    private void saveCustom(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put(ApiarySlotSerializer.KEY, invalidBees != null ? invalidBees.copy() : ApiarySlotSerializer.write(beeSlots));
        upgrades.save(tag, provider);
        tag.put(GeneTreatRestockState.KEY, geneTreatRestock.save(provider));
        tag.put(FLUID_KEY, invalidFluid != null ? invalidFluid.copy()
                : fluidTank.isEmpty() ? new CompoundTag() : (CompoundTag) fluidTank.getFluid().save(provider));
        ae2.save(tag, provider);
        // After the AE state, whose holder writes the same key: the apiary's own switch is the one kept.
        tag.putBoolean(DIRECT_CONTAINER_KEY, directContainerOutput);
        produceProcessor.save(tag, provider);
        upgradeRecovery.save(tag);
        ResourceSidePersistence.write(this, tag);
    }

    private void loadCustom(CompoundTag tag, HolderLookup.Provider provider) {
        invalidBees = null;
        Arrays.fill(prepared, null);
        if (tag.contains(ApiarySlotSerializer.KEY)) {
            readBees(tag.get(ApiarySlotSerializer.KEY));
        }
        upgrades.load(tag, provider);
        geneTreatRestock.load(provider, tag.getCompound(GeneTreatRestockState.KEY));
        invalidFluid = null;
        if (tag.contains(FLUID_KEY)) {
            readFluid(provider, tag.get(FLUID_KEY));
        }
        directContainerOutput = tag.getBoolean(DIRECT_CONTAINER_KEY);
        ae2.load(tag, provider);
        produceProcessor.load(tag, provider);
        upgradeRecovery.load(tag);
        recoveryChecked = false;
        ResourceSidePersistence.read(this, tag);
    }

    private void readBees(Tag raw) {
        try {
            ApiarySlotSerializer.read(raw, beeSlots);
        } catch (RuntimeException e) {
            for (BeeSlot slot : beeSlots) {
                slot.setBeeData(null);
            }
            invalidBees = raw.copy();
            LogThrottle.error("apiary_invalid_bees", "Apiary bees at {} could not be read; original data kept and bees paused", getBlockPos(), e);
        }
    }

    private void readFluid(HolderLookup.Provider provider, Tag raw) {
        if (raw instanceof CompoundTag stored && stored.isEmpty()) {
            fluidTank.setEmpty();
            return;
        }
        FluidStack fluid = raw instanceof CompoundTag stored ? FluidStack.parse(provider, stored).orElse(FluidStack.EMPTY) : FluidStack.EMPTY;
        if (fluid.isEmpty() || fluid.getAmount() > TANK_CAPACITY) {
            invalidFluid = raw instanceof CompoundTag stored ? stored.copy() : new CompoundTag();
            fluidTank.setEmpty();
            LogThrottle.error("apiary_invalid_fluid", "Apiary fluid at {} could not be read; original data kept and fluid output paused", getBlockPos());
            return;
        }
        fluidTank.setStack(fluid);
    }

    /** Reads the kept unreadable data again (/pbgoutput retry): bees, fluid and production. */
    public void retryOutputData() {
        if (level == null) {
            return;
        }
        HolderLookup.Provider provider = level.registryAccess();
        if (invalidBees != null) {
            Tag raw = invalidBees;
            invalidBees = null;
            readBees(raw);
        }
        if (invalidFluid != null) {
            CompoundTag raw = invalidFluid;
            invalidFluid = null;
            readFluid(provider, raw);
        }
        produceProcessor.retryOutputData(provider);
        markForSave();
    }

    /** The dropped item carries the machine's own state as block entity data. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (level != null) {
            CompoundTag data = new CompoundTag();
            saveCustom(data, level.registryAccess());
            ResourceLocation id = BlockEntityType.getKey(getType());
            if (id != null) {
                data.putString("id", id.toString());
            }
            builder.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null && level != null) {
            loadCustom(data.copyTag(), level.registryAccess());
        }
    }

    /** Records that the machine's contents now travel in its dropped item. */
    public void markDropsSerialized() {
        dropsSerialized = true;
    }

    /**
     * After the contents went into the dropped item: empties the slots, tank, bees, upgrades and
     * production so the removed machine cannot hand them out a second time. Does nothing before
     * {@link #markDropsSerialized()}.
     */
    public void saveAllItemsForDrop() {
        if (!dropsSerialized) {
            return;
        }
        for (IInventorySlot slot : getInventorySlots(null)) {
            slot.setEmpty();
        }
        fluidTank.setEmpty();
        for (BeeSlot slot : beeSlots) {
            slot.setBeeData(null);
        }
        upgrades.clear();
        produceProcessor.clearForDrop();
    }
}
