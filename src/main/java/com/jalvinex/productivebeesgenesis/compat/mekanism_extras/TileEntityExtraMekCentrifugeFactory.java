/*
 * Turns a Mekanism-extras item-to-item factory into a multi-process centrifuge that runs both
 * cached Mekanism recipes and the work of a PbRecipeProcessor, with three item outputs per
 * process, a fluid output that may be split across several tanks, an AE2 output host and a set of
 * PB upgrade slots. Most behaviour is handed to static helpers (CentrifugeFactoryCommonLogic,
 * MekCentrifugeFactoryHelper, TileEntityExtraFactoryDelegates), which receive this tile, its
 * caches, processor and delegates, and often a lambda that calls the superclass version. addSlots
 * and getInitialFluidTanks fill the per-process slot arrays and the fluid holder that the
 * constructor then wires into the ejector. Each server tick first goes through TickBatchSkipState.
 * runTick then connects AE2, injects AE2 energy, runs Mekanism processing, runs PB recipes, pushes
 * and pulls through AE2, and finally refills energy, in that order.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import com.jalvinex.productivebeesgenesis.ICustomDataPersistable;
import com.jalvinex.productivebeesgenesis.apiary.CentrifugeUpgradeData;
import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeProvider;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeFluidTankMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeInputStackMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.CentrifugeOutputStackMultipliers;
import com.jalvinex.productivebeesgenesis.inventory.TieredInputSlot;
import com.jalvinex.productivebeesgenesis.mek.CentrifugeFactoryCommonLogic;
import com.jalvinex.productivebeesgenesis.mek.FactoryPbContextDelegate;
import com.jalvinex.productivebeesgenesis.mek.FactoryPbUpgradeDelegate;
import com.jalvinex.productivebeesgenesis.mek.IFactoryPbDelegateAccess;
import com.jalvinex.productivebeesgenesis.mek.IJdteCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugePbUpgradeHost;
import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeEnergyScaling;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeFactoryHelper;
import com.jalvinex.productivebeesgenesis.mek.MekCompatHooks;
import com.jalvinex.productivebeesgenesis.mek.MekUpgradeSupport;
import com.jalvinex.productivebeesgenesis.mek.MultiFluidTankHostDelegate;
import com.jalvinex.productivebeesgenesis.mek.OperationsPerTickCache;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeProcessor;
import com.jalvinex.productivebeesgenesis.mek.TickAccelTracker;
import com.jalvinex.productivebeesgenesis.mek.TickBatchSkipState;
import com.jalvinex.productivebeesgenesis.mek.ZeroTickCoalesceState;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.mek.ae2.MekAe2LifecycleHandler;
import com.jalvinex.productivebeesgenesis.mek.fluid.MultiFluidTankHolder;
import com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.util.InputOutputCompatibilityCache;
import com.jalvinex.productivebeesgenesis.util.InputValidationCache;
import com.jerry.mekextras.api.recipes.outputs.ExtraOutputHelper;
import com.jerry.mekextras.common.inventory.slot.ExtraFactoryInputInventorySlot;
import com.jerry.mekextras.common.inventory.slot.ExtraFactoryOutputInventorySlot;
import com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory;
import com.jerry.mekextras.common.tile.factory.TileEntityExtraItemStackToItemStackFactory;

import cy.jdkdigital.productivelib.common.block.entity.IUpgradeableBlockEntity;

import java.util.List;
import java.util.function.IntSupplier;

import mekanism.api.IContentsListener;
import mekanism.api.Upgrade;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.client.recipe_viewer.type.IRecipeViewerRecipeType;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.lookup.ISingleRecipeLookupHandler;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;
import mekanism.common.tile.base.TileEntityUpdateable;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TileEntityExtraMekCentrifugeFactory extends TileEntityExtraItemStackToItemStackFactory
        implements ISingleRecipeLookupHandler.ItemRecipeLookupHandler<ItemStackToItemStackRecipe>,
        IFactoryPbDelegateAccess, IAe2OutputHostBase, IPbUpgradeProvider,
        IUpgradeableBlockEntity, IMekCentrifugePbUpgradeHost, ICustomDataPersistable, IMultiFluidTankHost,
        IJdteCentrifugeFactory {


    /**
     * Hook called when the smelting-compat setting changes. The current flag is read fresh from
     * MekCentrifugeFactoryHelper rather than from the smeltingCompat field. It is passed to the
     * shared handler together with both input caches, the processor, the process count and every
     * per-process lookup monitor.
     */
    @Override
    public void productivebeesgenesis$onSmeltingCompatChanged() {

        TileEntityExtraFactoryDelegates.onSmeltingCompatChanged(
                validInputCache, inputProducesOutputCache, pbProcessor, this.tier.processes, this.recipeCacheLookupMonitors, MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this));
    }
    /**
     * Created lazily on first access, as the fluid tank setup may need it before field initializers have run.
     */
    private MultiFluidTankHostDelegate multiFluidDelegate;

    /**
     * Every fluid-related accessor below goes through here instead of reading the field, so
     * whichever path runs first creates the delegate. The field has no initializer, so a delegate
     * created while the superclass constructor runs is not overwritten by field initialization.
     * The level supplier reads this.level on each call, so a delegate created before the tile has
     * a level still sees the level once it is set.
     */
    private MultiFluidTankHostDelegate getOrCreateDelegate() {
        if (multiFluidDelegate == null) {
            multiFluidDelegate = new MultiFluidTankHostDelegate(() -> this.level);
        }
        return multiFluidDelegate;
    }

    // ==================== Processing components ====================

    // Third output slot of each process
    private ExtraFactoryOutputInventorySlot[] tertiaryOutputSlots;

    /**
     * Runs the PB work of each process. isCachedRecipeValid and the run condition in
     * createNewCachedRecipe consult it so that stacks it accepts are kept away from the Mekanism
     * cached recipe.
     */
    private final PbRecipeProcessor pbProcessor;

    /**
     * Owns the AE2 node connection and the Ae2OutputStateHolder. That holder also supplies the
     * TickAccelTracker and the pending item buffer checked by hasUnresolvedInput.
     */
    private final MekAe2LifecycleHandler productivebeesgenesis$ae2LifecycleHandler = new MekAe2LifecycleHandler();

    /**
     * Assigned in addSlots, not in the constructor, and it has no initializer that could overwrite
     * it afterwards. It supplies the output-slot listeners and the sorting mark that runTick
     * resets.
     */
    private FactoryPbContextDelegate delegate;

    /**
     * Handles the PB upgrade install and output slots, installed counts and limits, configuration
     * data and the productivity multipliers. recalculateUpgrades invalidates its multiplier cache.
     */
    private final FactoryPbUpgradeDelegate pbUpgradeDelegate;

    /**
     * Holds validity results used by isItemValidForSlot and the insertion check. The two
     * constructor arguments are interpreted by InputValidationCache itself. Both this cache and
     * inputProducesOutputCache are handed to onSmeltingCompatChanged.
     */
    private final InputValidationCache        validInputCache         = new InputValidationCache(100, 128);
    private final InputOutputCompatibilityCache inputProducesOutputCache = new InputOutputCompatibilityCache();
    /** The smelting compat last announced to the machine. */
    private boolean smeltingCompat;

    /**
     * Per-tile state that decides, for each game tick, whether onUpdateServer has already been
     * handled, should skip the PB steps, or should run with a batch multiplier.
     */
    private final TickBatchSkipState tickBatchSkipState = new TickBatchSkipState();
    private final OperationsPerTickCache productivebeesgenesis$operationsPerTickCache = new OperationsPerTickCache();
    private TickAccelTracker productivebeesgenesis$cachedTickAccelTracker;
    /**
     * Package-private lazy getter. Only a non-null tracker is cached, so while the state holder
     * still returns null every call asks it again, and callers must handle a null result as the
     * accelerated-tick methods do.
     */
    TickAccelTracker productivebeesgenesis$getTickAccelTracker() {
        TickAccelTracker cached = this.productivebeesgenesis$cachedTickAccelTracker;
        if (cached != null) return cached;
        TickAccelTracker tracker = this.productivebeesgenesis$ae2LifecycleHandler.getStateHolder().getTickAccelTracker();
        if (tracker != null) this.productivebeesgenesis$cachedTickAccelTracker = tracker;
        return tracker;
    }
    /**
     * One state per process, built in addSlots. Each is shared by that process's output handler
     * and its cached recipe, and it reads getOperationsPerTick lazily through a method reference.
     */
    private ZeroTickCoalesceState[] productivebeesgenesis$zeroTickCoalesceStates;

    // ==================== Constructor ====================

    public TileEntityExtraMekCentrifugeFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        // Rebuilds the ejector below from tertiaryOutputSlots, which only addSlots assigns, so
        // addSlots must already have run by the time the constructor body continues.
        super(blockProvider, pos, state);
        this.pbProcessor = new PbRecipeProcessor(this, "ME工厂离心机");
        // Needs the processor instance just created, so it must follow the line above.
        MekCentrifugeFactoryHelper.bindSettlements(this,pbProcessor);
        this.pbUpgradeDelegate = new FactoryPbUpgradeDelegate(this);
        // The energy slot is not reachable from this class directly, so it is read through the
        // mixin accessor interface that this object is cast to.
        var energySlot = ((com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor) this).productivebeesgenesis$getEnergySlot();

        // The local variable shadows the field, but getOrCreateDelegate returns the same instance
        // the field holds.
        var multiFluidDelegate = getOrCreateDelegate();
        // Replaces the inherited ejector with one that also covers the tertiary slots and the
        // fluid output holder and tank. The last argument is an IntSupplier that always yields
        // Integer.MAX_VALUE.
        this.ejectorComponent = MekCentrifugeFactoryHelper.setupTertiarySlotsAndIO(this, this.configComponent,
                inputSlots, outputSlots, tertiaryOutputSlots, this.tier.processes,
                energySlot, this.energyContainer, multiFluidDelegate.getFluidOutputHolder(),
                multiFluidDelegate.getFluidOutputTank(), () -> Integer.MAX_VALUE);
    }

    // ==================== Inventory slots ====================

    protected void addSlots(InventorySlotHelper builder, IContentsListener listener, IContentsListener propListener) {
        // Each per-process array is sized by tier.processes, and every index is filled exactly
        // once by the loop below.
        this.inputHandlers       = new IInputHandler[this.tier.processes];
        this.outputHandlers      = new IOutputHandler[this.tier.processes];
        this.processInfoSlots    = new TileEntityExtraFactory.ProcessInfo[this.tier.processes];
        this.tertiaryOutputSlots = new ExtraFactoryOutputInventorySlot[this.tier.processes];
        this.productivebeesgenesis$zeroTickCoalesceStates = new ZeroTickCoalesceState[this.tier.processes];

        // Created here because it needs propListener and the lookup monitors. The slot listeners
        // in the loop come from it, so it must exist before the loop starts.
        this.delegate = FactoryPbContextDelegate.create(this, propListener, recipeCacheLookupMonitors);
        // Each process is a column starting at x = 27 with a spacing of 19: input at y = 13, outputs at y = 57, 77 and 97
        final int startX = 27;
        final int spacing = 19;
        for (int process = 0; process < this.tier.processes; process++) {
            // For example, process 2 gets baseX = 27 + 2 * 19 = 65.
            int baseX = startX + process * spacing;

            // Each process has its own lookup monitor, which is handed to its input slot.
            FactoryRecipeCacheLookupMonitor monitor = this.recipeCacheLookupMonitors[process];
            // One listener is shared by all three output slots of this process.
            IContentsListener slotListener = this.delegate.createOutputSlotListener(process);

            var primaryOutput = ExtraFactoryOutputInventorySlot.at(this, slotListener, baseX, 57);
            var secondaryOutput = ExtraFactoryOutputInventorySlot.at(this, slotListener, baseX, 57 + 20);
            var tertiaryOutput = ExtraFactoryOutputInventorySlot.at(this, slotListener, baseX, 57 + 40);

            // Tier-based stack size multiplier shared by all three output slots
            IntSupplier outMultiplier = CentrifugeOutputStackMultipliers.forMEFactory(this.tier.ordinal());
            ((TieredInputSlot)primaryOutput).productivebeesgenesis$setInputStackMultiplier(outMultiplier);
            ((TieredInputSlot)secondaryOutput).productivebeesgenesis$setInputStackMultiplier(outMultiplier);
            ((TieredInputSlot)tertiaryOutput).productivebeesgenesis$setInputStackMultiplier(outMultiplier);
            // Only the tertiary slot is kept in its own array. The primary and secondary slots are
            // reached later through processInfoSlots.
            this.tertiaryOutputSlots[process] = tertiaryOutput;

            // The input slot is told about the primary and secondary outputs only. The tertiary
            // slot enters the insertion check through the admission lambda below.
            var inputSlot = ExtraFactoryInputInventorySlot.create(
                    this,
                    process,
                    primaryOutput,
                    secondaryOutput,
                    monitor,
                    baseX,
                    13);

            // Created before the output handler below, which needs this state.
            this.productivebeesgenesis$zeroTickCoalesceStates[process] = new ZeroTickCoalesceState(this::getOperationsPerTick);
            ((TieredInputSlot)inputSlot).productivebeesgenesis$setInputStackMultiplier(
                    CentrifugeInputStackMultipliers.forMEFactory(this.tier.ordinal()));
            ((TieredInputSlot)inputSlot).productivebeesgenesis$markInputSlot();
            // Copied into an effectively final local so that the lambdas below capture this
            // iteration's index, not the loop variable.
            final int fixedProcess = process;
            // Insertion check for the input slot
            ((TieredInputSlot)inputSlot).productivebeesgenesis$setInputInsertionAdmission(
                    stack -> isInputValidForInsertion(fixedProcess, stack, primaryOutput, secondaryOutput));
            // A NO_MATCHING_RECIPE warning is shown when this process reports NOT_ENOUGH_INPUT.
            builder.addSlot(inputSlot)
                    .tracksWarnings(warning -> warning.warning(WarningTracker.WarningType.NO_MATCHING_RECIPE,
                            getWarningCheck(CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_INPUT, fixedProcess)));
            // Only the primary output carries the NO_SPACE_IN_OUTPUT warning. The secondary and
            // tertiary slots are added without any warning.
            builder.addSlot(primaryOutput)
                    .tracksWarnings(warning -> warning.warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT,
                            getWarningCheck(CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_OUTPUT_SPACE, fixedProcess)));
            // The order of addSlot calls per process (input, primary, secondary, tertiary) fixes
            // the slot indices, so reordering these calls changes the index of every later slot.
            builder.addSlot(secondaryOutput);
            builder.addSlot(tertiaryOutput);

            this.inputHandlers[process] = InputHelper.getInputHandler(inputSlot, CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_INPUT);
            // The output handler wraps only the primary slot, but it also receives this process's
            // coalesce state.
            this.outputHandlers[process] = ExtraOutputHelper.getOutputHandler(primaryOutput,
                    CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_OUTPUT_SPACE,
                    this.productivebeesgenesis$zeroTickCoalesceStates[process]);
            // ProcessInfo records the input, primary and secondary slots. The tertiary slot lives
            // only in tertiaryOutputSlots.
            this.processInfoSlots[process] = new TileEntityExtraFactory.ProcessInfo(process, inputSlot, primaryOutput, secondaryOutput);
        }

    }

    // ==================== Fluid tanks ====================

    @Nullable
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        // The tank size multiplier is chosen by the tier's ordinal.
        IntSupplier tankMultiplier = CentrifugeFluidTankMultipliers.forMEFactory(this.tier.ordinal());
        var multiFluidDelegate = getOrCreateDelegate();
        // The client flag is false whenever level is still null. The two method references let the
        // helper store the selected tank and the tank count in the delegate.
        var fluidTanks = MekCentrifugeFactoryHelper.createFluidOutputHolder(this, listener, this.tier.processes,
                tankMultiplier, this.level != null && this.level.isClientSide(),
                multiFluidDelegate::setFluidOutputTank, multiFluidDelegate::setFluidOutputTankCount);
        // Stored so that later instanceof MultiFluidTankHolder checks, saving and the AE2 paths
        // can reach the holder.
        multiFluidDelegate.setFluidOutputHolder(fluidTanks);
        return fluidTanks;
    }

    // ==================== Input validation ====================

    public boolean isItemValidForSlot(@NotNull ItemStack stack) {
        // The smelting-compat flag is read on every call, so a change of that setting affects the
        // very next validity check.
        return CentrifugeFactoryCommonLogic.isItemValidForSlot(
                this.level, stack, this.validInputCache, this.pbProcessor, getRecipeType(), MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this));
    }

    public boolean isValidInputItem(@NotNull ItemStack stack) {
        // Runs exactly the same check, with the same arguments, as isItemValidForSlot.
        return CentrifugeFactoryCommonLogic.isItemValidForSlot(
                this.level, stack, this.validInputCache, this.pbProcessor, getRecipeType(), MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this));
    }

    @Override
    protected int getNeededInput(ItemStackToItemStackRecipe recipe, ItemStack stack) {
        return MekCentrifugeFactoryHelper.getNeededInput(recipe, stack);
    }

    /**
     * Because of short-circuiting, the helper is not consulted at all when the processor accepts
     * the stack.
     */
    protected boolean isCachedRecipeValid(@Nullable CachedRecipe<ItemStackToItemStackRecipe> cached, @NotNull ItemStack stack) {
        // Items claimed by the PB processor never use the cached Mekanism recipe
        return !this.pbProcessor.acceptsResourceInput(stack)
               && MekCentrifugeFactoryHelper.isCachedRecipeValid(cached, stack);
    }

    @Override
    protected ItemStackToItemStackRecipe findRecipe(int process, @NotNull ItemStack fallback,
                                                     @NotNull IInventorySlot inputSlot,
                                                     @Nullable IInventorySlot outputSlot) {
        // The process index and the output slot are ignored here. The lookup uses only the level,
        // the fallback stack and the input slot.
        return TileEntityExtraFactoryDelegates.findRecipe(
                this, this.level, fallback, inputSlot);
    }

    @Override
    public boolean inputProducesOutput(int process, @NotNull ItemStack inputItem,
                                        @NotNull IInventorySlot inputSlot,
                                        @Nullable IInventorySlot outputSlot,
                                        boolean ignoreResourcesSlot) {
        // Also passes the tertiary slot, which the superclass check never sees. The superclass
        // check runs only if the shared logic calls the supplier.
        return CentrifugeFactoryCommonLogic.inputProducesOutput(this.level, inputItem, inputSlot, outputSlot,
                this.tertiaryOutputSlot(process), this.inputProducesOutputCache, this.pbProcessor,
                () -> super.inputProducesOutput(process, inputItem, inputSlot, outputSlot, ignoreResourcesSlot));
    }

    /**
     * Decides whether a stack may be inserted into the input slot of the given process.
     */
    private boolean isInputValidForInsertion(int process, @NotNull ItemStack stack,
                                              @NotNull IInventorySlot primary, @Nullable IInventorySlot secondary) {
        // The superclass fallback is called with ignoreResourcesSlot set to false, and the
        // tertiary slot is added the same way as in inputProducesOutput.
        return CentrifugeFactoryCommonLogic.isItemValidForInsertion(this, stack, primary, secondary,
                this.tertiaryOutputSlot(process), this.validInputCache, this.inputProducesOutputCache,
                this.pbProcessor, getRecipeType(), MekCentrifugeFactoryHelper.isSmeltingCompatEnabled(this),
                () -> super.inputProducesOutput(process, stack, primary, secondary, false));
    }

    // ==================== Configuration and sustained data ====================

    @Override
    public boolean isConfigurationDataCompatible(@NotNull Block block) {
        // Either check may accept the block, so configuration data from blocks that MekCompatHooks
        // allows is accepted as well.
        return super.isConfigurationDataCompatible(block)
               || MekCompatHooks
                .isConfigurationDataCompatible(getBlockHolder(), block);
    }

    @Override
    public void writeSustainedData(@NotNull HolderLookup.Provider provider, @NotNull CompoundTag data) {
        // The sorting flag is read through the mixin accessor, and the superclass write runs
        // inside the helper through the lambda.
        TileEntityExtraFactoryDelegates.writeSustainedData(provider, data,
                this.pbUpgradeDelegate, productivebeesgenesis$getAe2StateHolder(),
                ((com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor) this)
                        .productivebeesgenesis$getSorting(),
                () -> super.writeSustainedData(provider, data));
    }

    @Override
    protected void collectImplicitComponents(@NotNull DataComponentMap.Builder builder) {
        TileEntityExtraFactoryDelegates.collectImplicitComponents(
                builder, ((com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor) this)
                        .productivebeesgenesis$getSorting(),
                () -> super.collectImplicitComponents(builder));
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        // The superclass applies the components first, so the mappings are rebuilt from the
        // applied data. Holders that are not multi-tank need no rebuild.
        super.applyImplicitComponents(input);
        // Rebuild the multi-fluid tank mappings after the components were applied
        if (this.getOrCreateDelegate().getFluidOutputHolder() instanceof MultiFluidTankHolder mh) {
            mh.rebuildMappings();
        }
    }

    @Override
    public void readSustainedData(@NotNull HolderLookup.Provider provider, @NotNull CompoundTag data) {
        // Superclass data is read first, and then the AE2 output state is restored from the same
        // tag.
        super.readSustainedData(provider, data);
        CentrifugeFactoryCommonLogic.readSustainedData(data, productivebeesgenesis$getAe2StateHolder());
    }

    @Override
    public void setConfigurationData(@NotNull HolderLookup.Provider provider,
                                      @Nullable Player player, @NotNull CompoundTag data) {
        // The superclass configuration is applied only when the upgrade delegate accepts the data.
        // On false, the Mekanism side of the configuration is left unchanged.
        if (this.pbUpgradeDelegate.applyConfiguration(data, player)) {
            super.setConfigurationData(provider, player, data);
        }
    }

    // ==================== Recipes ====================

    @NotNull
    public IMekanismRecipeTypeProvider<SingleRecipeInput, ItemStackToItemStackRecipe,
            InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> getRecipeType() {
        return TileEntityExtraFactoryDelegates.getRecipeType();
    }

    @NotNull
    public IRecipeViewerRecipeType<ItemStackToItemStackRecipe> recipeViewerType() {
        return TileEntityExtraFactoryDelegates.recipeViewerType();
    }

    @Nullable
    @Override
    public ItemStackToItemStackRecipe getRecipe(int process) {
        // Resolves the recipe for a process from its input handler, with the processor passed
        // along so PB-claimed input can be treated separately.
        return TileEntityExtraFactoryDelegates.getRecipe(
                this, this.inputHandlers, process, this.pbProcessor);
    }

    @Override
    @NotNull
    public CachedRecipe<ItemStackToItemStackRecipe> createNewCachedRecipe(
            @NotNull ItemStackToItemStackRecipe recipe, int process) {
        // The run condition in the lambda blocks the Mekanism recipe whenever any input is
        // unresolved, the processor has work for this process, or the processor accepts the stack
        // in the input slot. For example, a blocked AE2 item buffer makes hasUnresolvedInput true,
        // so the cached recipe cannot run. The double cast through Object reaches markForSave on
        // TileEntityUpdateable.
        return TileEntityExtraFactoryDelegates.createNewCachedRecipe(
                recipe, process, this.recheckAllRecipeErrors, this.inputHandlers, this.outputHandlers,
                this.errorTracker::onErrorsChanged,
                () -> canFunction() && !this.hasUnresolvedInput()
                    && !this.pbProcessor.hasResourceWork(process)
                    && !this.pbProcessor.acceptsResourceInput(this.inputSlot(process).getStack()),
                (active, activeProcess) -> setActiveState(active, activeProcess),
                () -> MekUpgradeSupport.hasCreativeUpgrade(this), this.energyContainer,
                this::getTicksRequired, () -> ((TileEntityUpdateable) (Object) this).markForSave(),
                this::getOperationsPerTick, this.progress,
                this.productivebeesgenesis$zeroTickCoalesceStates[process], this.pbProcessor, this);
    }

    // ==================== Tick handling ====================

    @Override
    protected boolean onUpdateServer() {
        TickAccelTracker tt = this.productivebeesgenesis$getTickAccelTracker();
        Level lv = this.getLevel();
        TickBatchSkipState state = this.productivebeesgenesis$getTickBatchSkipState();
        // The decision uses the tracker, which may be null, together with the level.
        TickBatchSkipState.TickAction action = state.decideAction(tt, lv);
        if (action == TickBatchSkipState.TickAction.ALREADY_HANDLED) {
            // This tick was already handled for the current game time, so nothing runs and false
            // is returned.
            return false;
        }
        // On SKIP the upgrade input, sorting reset, PB recipes and AE2 push/pull are left out, but
        // Mekanism processing still runs with the state's batch multiplier.
        return this.productivebeesgenesis$runTick(action == TickBatchSkipState.TickAction.SKIP, state.getBatchMultiplier());
    }

    @Override
    public void productivebeesgenesis$accumulateAcceleratedTicks(int amplifier) {
        TickAccelTracker tt = this.productivebeesgenesis$getTickAccelTracker();
        if (tt != null) {
            // Nothing is recorded while no tracker exists, so accelerated ticks before that point
            // are dropped.
            tt.addVirtualTicks(amplifier);
        }
    }

    @Override
    public void productivebeesgenesis$flushAcceleratedTicks() {
        Level lv = this.getLevel();
        // Flushing happens only on the server with a loaded level.
        if (lv == null || lv.isClientSide) {
            return;
        }
        TickAccelTracker tt = this.productivebeesgenesis$getTickAccelTracker();
        TickBatchSkipState state = this.productivebeesgenesis$getTickBatchSkipState();
        long time = lv.getGameTime();
        // Runs only when the state agrees to start work for this game time, so repeated flushes
        // within one game tick do not run the tick twice.
        if (tt == null || !state.tryBeginGameTick(time)) {
            return;
        }
        // A flush always runs the full tick, including the PB steps, with the multiplier the state
        // shares for this game time.
        this.productivebeesgenesis$runTick(false, state.takeSharedBatchMultiplier(tt, time));
    }

    private boolean productivebeesgenesis$runTick(boolean skipBatch, int batchTimer) {
        // Called every tick, so a node that could not be connected earlier is tried again.
        this.productivebeesgenesis$ae2LifecycleHandler.tryConnectNode(this);
        // The returned value replaces the field, so the next tick compares against what was last
        // announced.
        this.smeltingCompat = MekCentrifugeFactoryHelper.announceSmeltingCompat(this, this.smeltingCompat);
        // Upgrade input and the sorting-mark reset run only on full ticks.
        if (!skipBatch) {
            this.pbUpgradeDelegate.processPbUpgradeInput();
            this.delegate.resetSortingMark();
        }

        // AE2 energy is injected before any processing, scaled by the batch multiplier.
        this.productivebeesgenesis$injectAe2Energy(batchTimer);

        TileEntityExtraFactoryAccessor self = (TileEntityExtraFactoryAccessor) this;
        // Processor work is reconciled before Mekanism processing, so the cached-recipe run
        // condition sees up-to-date PB state.
        this.pbProcessor.reconcileInputWork();
        // Energy before processing, passed to the PB helper together with the setter for last
        // usage.
        long prevEnergy = this.energyContainer.getEnergy();
        // A multiplier above 1 runs the batched path. For example, a batchTimer of 4 calls
        // runSmeltingBatch(4), while 1 or less runs a single superclass tick.
        boolean sorted = batchTimer > 1
                ? productivebeesgenesis$runSmeltingBatch(batchTimer)
                : super.onUpdateServer();

        if (!skipBatch) {
            // The tick multiplier is set only after Mekanism processing, just before the PB
            // recipes run.
            this.pbProcessor.setTickMultiplier(batchTimer);
            // May replace sorted and the active state from the PB results.
            sorted = MekCentrifugeFactoryHelper.processPbRecipesAndUpdate(sorted, prevEnergy, this.energyContainer,
                    this.tier.processes, this.inputSlots, this.pbProcessor, this, this.getActive(), this::setActive,
                    usage -> self.productivebeesgenesis$setLastUsage(usage));
            // A holder that is not multi-tank counts as one tank.
            int tankCount = this.getOrCreateDelegate().getFluidOutputHolder() instanceof MultiFluidTankHolder h ? h.getTankCount() : 1;
            this.getOrCreateDelegate().setFluidOutputTankCount(tankCount);
            // AE2 push and pull happen last in the full tick, after both kinds of processing have
            // filled the outputs.
            CentrifugeFactoryCommonLogic.pushAe2OutputsAndPullInputs(this, batchTimer);
        }

        // Refill the energy drawn from AE2 after the batch
        productivebeesgenesis$refillAe2EnergyAfterBatch();
        return sorted;
    }

    public boolean productivebeesgenesis$runSmeltingBatch(int batchSize) {
        // The superclass tick is passed as a lambda, so the helper runs the base factory update,
        // not this override, and cannot re-enter runTick.
        return MekCentrifugeFactoryHelper.runSmeltingBatch(this.recipeCacheLookupMonitors, batchSize,
                this.energyContainer, () -> super.onUpdateServer(), this.pbProcessor);
    }

    // ==================== UI ====================

    @Override
    public double getScaledProgress(int length, int process) {
        // The processor may supply its own progress. The superclass progress is reached through
        // the supplier.
        return TileEntityExtraFactoryDelegates.getScaledProgress(
                length, process, this.pbProcessor, () -> super.getScaledProgress(length, process));
    }

    @Override
    public void addContainerTrackers(MekanismContainer container) {
        // Registers tracked values for the processor, upgrade delegate, AE2 state and fluid
        // delegate in addition to the superclass trackers.
        TileEntityExtraFactoryDelegates.addContainerTrackers(
                container, this.pbProcessor, this.pbUpgradeDelegate, productivebeesgenesis$getAe2StateHolder(),
                getOrCreateDelegate(), () -> super.addContainerTrackers(container));
    }

    // ==================== Persistence ====================

    @Override
    public void saveAdditional(@NotNull CompoundTag tag, @NotNull HolderLookup.Provider provider) {
        // The fluid holder is passed so its tanks are saved together with the processor and
        // upgrade data.
        CentrifugeFactoryCommonLogic.saveAdditional(tag, provider, this.pbProcessor, this.pbUpgradeDelegate,
                this.productivebeesgenesis$ae2LifecycleHandler, this, this.getOrCreateDelegate().getFluidOutputHolder(),
                () -> super.saveAdditional(tag, provider));
    }

    @Override
    @NotNull
    public CompoundTag saveCustomDataForItem(@NotNull HolderLookup.Provider provider) {
        // Builds the item-side custom data from the same parts as saveAdditional, with the block
        // entity type supplied by getType.
        return CentrifugeFactoryCommonLogic.saveCustomDataForItem(provider, this.pbProcessor, this.pbUpgradeDelegate,
                productivebeesgenesis$getAe2StateHolder(), this.getOrCreateDelegate().getFluidOutputHolder(), this::getType, this);
    }

    @Override
    public void loadAdditional(@NotNull CompoundTag tag, @NotNull HolderLookup.Provider provider) {
        // Mirrors saveAdditional. The superclass load runs inside the helper through the lambda.
        CentrifugeFactoryCommonLogic.loadAdditional(tag, provider, this.pbProcessor, this.pbUpgradeDelegate,
                this.productivebeesgenesis$ae2LifecycleHandler, this, this.getOrCreateDelegate().getFluidOutputHolder(),
                () -> super.loadAdditional(tag, provider));
    }

    // ==================== Callbacks ====================

    @Override
    public void toggleAeItemOutput() {
        // After toggling, the tile is marked for saving so the new output mode persists.
        CentrifugeFactoryCommonLogic.toggleAeItemOutput(productivebeesgenesis$getAe2StateHolder(), () -> ((TileEntityUpdateable) (Object) this).markForSave());
    }

    @Override
    public void toggleAeFluidOutput() {
        CentrifugeFactoryCommonLogic.toggleAeFluidOutput(productivebeesgenesis$getAe2StateHolder(), () -> ((TileEntityUpdateable) (Object) this).markForSave());
    }

    // ==================== AE2 lifecycle ====================

    @Override
    public void clearRemoved() {
        // The AE2 handler is notified around the superclass call. The same pattern applies to
        // setRemoved and onChunkUnloaded.
        CentrifugeFactoryCommonLogic.onClearRemoved(
                this.productivebeesgenesis$ae2LifecycleHandler, this, () -> super.clearRemoved());
    }

    @Override
    public void setRemoved() {
        CentrifugeFactoryCommonLogic.onSetRemoved(
                this.productivebeesgenesis$ae2LifecycleHandler, this, () -> super.setRemoved());
    }

    @Override
    public void onChunkUnloaded() {
        CentrifugeFactoryCommonLogic.onChunkUnloaded(
                this.productivebeesgenesis$ae2LifecycleHandler, this, () -> super.onChunkUnloaded());
    }

    // ==================== IAe2OutputHostBase implementation ====================

    @Override
    public MekAe2LifecycleHandler productivebeesgenesis$getAe2LifecycleHandler() {
        return this.productivebeesgenesis$ae2LifecycleHandler;
    }

    @Override
    public Ae2OutputStateHolder productivebeesgenesis$getAe2StateHolder() {
        return this.productivebeesgenesis$ae2LifecycleHandler.getStateHolder();
    }

    @Override
    public MachineEnergyContainer<?> productivebeesgenesis$getAe2EnergySource() {
        // AE2 energy is drawn from and refilled into this machine's own energy container.
        return this.energyContainer;
    }

    @Override
    public Level productivebeesgenesis$getAe2Level() {

        return this.level;
    }

    @Override
    public BlockPos productivebeesgenesis$getAe2BlockPos() {
        return this.getBlockPos();
    }

    // ==================== IPbUpgradeProvider impl ====================

    @Nullable
    @Override
    public CentrifugeUpgradeData getUpgradeData(HolderLookup.Provider provider) {
        // No upgrade data while any PB, upgrade or fluid data is still unresolved.
        if (!productivebeesgenesis$canUpgradeProduction()) {
            return null;
        }
        if (!ResourceHiveHost.canUpgrade(this)) return null;
        // Prepared here but applied only when parseUpgradeData receives the data.
        ResourceHiveHost.Upgrade resourceUpgrade = ResourceHiveHost.prepareUpgrade(this);
        var energySlot = ((com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor) this)
                .productivebeesgenesis$getEnergySlot();
        CentrifugeUpgradeData data = CentrifugeFactoryCommonLogic.getUpgradeData(
                provider, this.redstone, this.getControlType(), this.getEnergyContainer(),
                this.progress, energySlot, this.inputSlots, this.outputSlots,
                this.isSorting(), this.getComponents(), this.pbUpgradeDelegate,
                productivebeesgenesis$getAe2StateHolder(),
                this.getOrCreateDelegate().getFluidOutputHolder());
        // A fresh tag holds the processor's saved state, so the upgraded block can restore PB work
        // in progress.
        data.pbWorkState = new CompoundTag();
        this.pbProcessor.saveAdditional(data.pbWorkState, provider);
        // Carry over orphaned multi-fluid tanks
        data.unresolvedFluidState = this.getOrphanedMultiFluidTanksNbt();
        data.resourceUpgrade = resourceUpgrade;
        return data;
    }

    @Override
    public void parseUpgradeData(HolderLookup.Provider provider, @NotNull IUpgradeData upgradeDataIn) {
        var energySlot = ((com.jalvinex.productivebeesgenesis.mixin.accessor.TileEntityExtraFactoryAccessor) this)
                .productivebeesgenesis$getEnergySlot();
        // The superclass parse runs inside the helper through the lambda.
        CentrifugeFactoryCommonLogic.parseUpgradeData(provider, upgradeDataIn, this.pbUpgradeDelegate,
                productivebeesgenesis$getAe2StateHolder(), this.getOrCreateDelegate().getFluidOutputHolder(),
                this.inputSlots, this.outputSlots, energySlot,
                data -> super.parseUpgradeData(provider, data));
        // Only CentrifugeUpgradeData carries PB state. Other upgrade data is handled by the shared
        // logic alone.
        if (upgradeDataIn instanceof CentrifugeUpgradeData data) {
            if (data.pbWorkState != null) {
                this.pbProcessor.loadAdditional(data.pbWorkState, provider);
            }
            // Passed through even when null, so the value in the upgrade data always replaces the
            // current orphaned tanks.
            this.setOrphanedMultiFluidTanksNbt(data.unresolvedFluidState);
            if (data.resourceUpgrade != null) data.resourceUpgrade.apply(this);
        }
    }

    /**
     * The inverse checks, but for the PB work that each lane checks for itself, together with a
     * blocked AE2 item buffer, make up hasUnresolvedInput. That method stops the cached recipe in
     * createNewCachedRecipe.
     */
    @Override
    public boolean productivebeesgenesis$canUpgradeProduction() {
        // Only upgrade when no PB work, upgrade data or fluid data is still unresolved
        return !this.pbProcessor.hasUnresolvedWork()
               && !this.pbUpgradeDelegate.hasUnresolvedData()
               && this.getOrphanedMultiFluidTanksNbt() == null
               && !(this.getOrCreateDelegate().getFluidOutputHolder() instanceof MultiFluidTankHolder mh && mh.hasUnresolvedSavedData());
    }

    @Override
    public boolean hasUnresolvedInput() {
        // Any one of four conditions is enough: a blocked AE2 item buffer, unresolved upgrade
        // data, orphaned multi-fluid tanks, or a multi-tank holder with unresolved saved data.
        return productivebeesgenesis$getAe2StateHolder().getPendingItemBuffer().isBlocked()
               || this.pbUpgradeDelegate.hasUnresolvedData()
               || this.getOrphanedMultiFluidTanksNbt() != null
               || (this.getOrCreateDelegate().getFluidOutputHolder() instanceof MultiFluidTankHolder mh
                   && mh.hasUnresolvedSavedData());
    }

    // ==================== Centrifuge context ====================

    @Override public Level level() { return this.level; }
    @Override public MachineEnergyContainer<?> energyContainer() { return this.energyContainer; }
    @Override public boolean hasCreativeUpgrade() { return MekUpgradeSupport.hasCreativeUpgrade(this); }
    /**
     * The process index must be within 0 to processes() minus 1, or the list lookup fails.
     */
    @Override public IInventorySlot inputSlot(int process) { return this.inputSlots.get(process); }
    @Override public IInventorySlot primaryOutputSlot(int process) { return this.processInfoSlots[process].outputSlot(); }
    @Override public IInventorySlot secondaryOutputSlot(int process) { return this.processInfoSlots[process].secondaryOutputSlot(); }
    /**
     * The index must be below processes(), since the array is sized by tier.processes in addSlots.
     */
    @Override public IInventorySlot tertiaryOutputSlot(int process) { return this.tertiaryOutputSlots[process]; }
    @Override public IExtendedFluidTank fluidOutputTank() { return this.getOrCreateDelegate().fluidOutputTank(); }
    @Override public IExtendedFluidTank fluidOutputTankForInsert(FluidStack f) { return this.getOrCreateDelegate().fluidOutputTankForInsert(f); }
    @Override public void reserveFluidOutputType(FluidStack stack) { this.getOrCreateDelegate().reserveFluidOutputType(stack); }
    @Override public int fluidOutputTankCount() { return this.getOrCreateDelegate().fluidOutputTankCount(); }
    @Override public int getFluidTankCount() { return this.getOrCreateDelegate().getFluidTankCount(); }
    @Override public IExtendedFluidTank getFluidTank(int n) { return this.getOrCreateDelegate().getFluidTank(n); }
    @Override public List<IExtendedFluidTank> getFluidTanks() { return this.getOrCreateDelegate().getFluidTanks(); }
    @Override public boolean isMultiFluidMode() { return this.getOrCreateDelegate().isMultiFluidMode(); }
    @Override public boolean isMultiFluidModeSynced() { return this.getOrCreateDelegate().isMultiFluidModeSynced(); }
    @Override public IExtendedFluidTank fluidOutputTank(int n) { return this.getOrCreateDelegate().fluidOutputTank(n); }
    @Override public void productivebeesgenesis$onAe2FluidPushComplete() {
        TileEntityExtraFactoryDelegates.onAe2FluidPushComplete(this.getOrCreateDelegate()); }
    @Override public boolean isFluidTankTypeMismatch(FluidStack stack) { return this.getOrCreateDelegate().isFluidTankTypeMismatch(stack); }

    @Override public boolean areAllFluidTanksFull() {
        return this.getOrCreateDelegate().areAllFluidTanksFull();
    }
    @Override public boolean canAllocateNewFluidTank() {
        return this.getOrCreateDelegate().canAllocateNewFluidTank();
    }
    @Override public void setOrphanedMultiFluidTanksNbt(@Nullable Tag nbt) {
        this.getOrCreateDelegate().setOrphanedMultiFluidTanksNbt(nbt);
    }
    @Nullable
    @Override public Tag getOrphanedMultiFluidTanksNbt() {
        return this.getOrCreateDelegate().getOrphanedMultiFluidTanksNbt();
    }

    /**
     * The process count comes from the tier and also sizes every per-process array.
     */
    @Override public int processes() { return this.tier.processes; }
    /**
     * Matches the 200 passed by operationsPerTick.
     */
    @Override public int baseTicksRequired() { return 200; }

    // ==================== Processing parameters ====================

    @Override
    public void setPbActiveState(boolean state, int process) {
        // The activation or deactivation hook runs before the Mekanism active state is set.
        if (state) productivebeesgenesis$onProcessActivated(process);
        else productivebeesgenesis$onProcessDeactivated(process);
        setActiveState(state, process);
    }
    @Override
    public int productivityModifier() {
        return CentrifugeFactoryCommonLogic.productivityModifier(this.pbUpgradeDelegate);
    }
    @Override public int productivityParallelModifier() {
        return this.pbUpgradeDelegate.getProductivityParallelModifier();
    }
    @Override public int operationsPerTick() {
        // The result is cached in operationsPerTickCache until recalculateUpgrades invalidates it.
        return CentrifugeFactoryCommonLogic.operationsPerTick(
                this, 200, this.productivebeesgenesis$operationsPerTickCache);
    }
    @Override
    public void recalculateUpgrades(Upgrade upgrade) {
        // Superclass recalculation runs first. The caches are then invalidated, so the next
        // multiplier and operations-per-tick reads reflect the new upgrades, and only after that
        // are capacity and empowered energy adjusted.
        super.recalculateUpgrades(upgrade);
        this.pbUpgradeDelegate.invalidateMultiplierCache();
        this.productivebeesgenesis$operationsPerTickCache.invalidate();
        MekCentrifugeEnergyScaling.normalizeCapacity(this);
        MekUpgradeSupport.refreshEmpoweredEnergy(this, upgrade);
    }
    /**
     * Plain alias, used as the method reference by the coalesce states and the cached recipe.
     */
    public int getOperationsPerTick() { return operationsPerTick(); }
    @Override public int getTicksForBase(int process) {
        // Base ticks for a process also depend on the PB upgrade delegate.
        return CentrifugeFactoryCommonLogic.getTicksForBase(this, process, this.pbUpgradeDelegate);
    }
    @Override public boolean containsSmeltingInput(ItemStack stack) {
        return TileEntityExtraFactoryDelegates.containsSmeltingInput(
                this, this.level, stack);
    }

    // ==================== Accessors ====================

    @Override
    public FactoryPbContextDelegate productivebeesgenesis$getDelegate() {

        // Null until addSlots has run.
        return this.delegate;
    }

    public TickBatchSkipState productivebeesgenesis$getTickBatchSkipState() {
        // Shared by onUpdateServer and the flush path so that both see the same per-tick decision.
        return tickBatchSkipState;
    }

    @Override
    public PbRecipeProcessor productivebeesgenesis$getPbProcessor() { return pbProcessor; }

    @Nullable public IInventorySlot getSecondaryOutputSlot(int p) {
        // Read from processInfoSlots, so the index must lie within the process range.
        return processInfoSlots[p].secondaryOutputSlot(); }
    @NotNull public IInventorySlot getTertiaryOutputSlot(int p) {
        // Same array as tertiaryOutputSlot, so the same index range applies.
        return tertiaryOutputSlots[p]; }
    @NotNull public IExtendedFluidTank getFluidOutputTank() {
        // Read through getOrCreateDelegate like every other fluid accessor.
        return this.getOrCreateDelegate().getFluidOutputTank(); }
    @Override public int getPbUpgradeInstalledCount(PbUpgradeType t) {
        return pbUpgradeDelegate.getPbUpgradeInstalledCount(t); }
    @Override public int getPbUpgradeLimit(PbUpgradeType t) {
        return pbUpgradeDelegate.getPbUpgradeLimit(t); }
    @Override public float getClientInstallingProgress() {
        return pbUpgradeDelegate.getClientInstallingProgress(); }
    @Override public float stabilityBonus() {
        return pbUpgradeDelegate.getStabilityBonus(); }
    @Override public float getClientUninstallingProgress() {
        return pbUpgradeDelegate.getClientUninstallingProgress(); }
    @Override public boolean isPbUpgradeSupported(PbUpgradeType type) {
        return pbUpgradeDelegate.isPbUpgradeSupported(type); }
    @NotNull public PbUpgradeInventorySlot getPbUpgradeInputSlot() {
        return pbUpgradeDelegate.getPbUpgradeInputSlot(); }
    @NotNull public PbUpgradeInventorySlot getPbUpgradeOutputSlot() {
        return pbUpgradeDelegate.getPbUpgradeOutputSlot(); }
    @Override public boolean extractPbUpgradeByType(PbUpgradeType type) {
        return pbUpgradeDelegate.extractPbUpgradeByType(type); }
    @Override public int installPbUpgradeBulk(PbUpgradeType type, int count) {
        // Returns an int result from the upgrade delegate for the requested type and count.
        return pbUpgradeDelegate.installPbUpgradeBulk(type, count); }
    @NotNull public IItemHandlerModifiable getUpgradeHandler() {
        // The install handler is exposed as a modifiable item handler backed by the upgrade
        // delegate.
        return pbUpgradeDelegate.getInstallHandler(); }

}
