package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.logistics.GenesisTileComponentEjector;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.mek.fluid.MultiFluidTankHolder;
import com.jalvinex.productivebeesgenesis.resource.ResourceMekEnergyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

import mekanism.api.IContentsListener;
import mekanism.api.RelativeSide;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.config.MekanismConfig;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.recipe.lookup.monitor.FactoryRecipeCacheLookupMonitor;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Shared helpers of the centrifuge factories; holds the published runtime config. */
public final class MekCentrifugeFactoryHelper {
    /** Capacity of a centrifuge fluid output tank before the tier multiplier, in mB. */
    public static final int BASE_FLUID_CAPACITY = 10_000;

    private static volatile boolean smeltingCompatConfig = true;
    private static final AtomicLong RUNTIME_CONFIG_REVISION = new AtomicLong();

    private MekCentrifugeFactoryHelper() {}

    /** Publishes the smelting-compat switch; each publish starts a new runtime config revision. */
    public static void publishSmeltingCompatConfig(boolean enabled) {
        smeltingCompatConfig = enabled;
        RUNTIME_CONFIG_REVISION.incrementAndGet();
    }

    public static boolean smeltingCompatConfig() {
        return smeltingCompatConfig;
    }

    /** Output settings captured under an older revision are stale. */
    public static long runtimeConfigRevision() {
        return RUNTIME_CONFIG_REVISION.get();
    }

    /**
     * Runs the PB lanes after the machine's own tick: the processor works every lane, the energy
     * used this tick (own recipes and PB work together) becomes the last usage, and a PB lane at
     * work keeps the machine shown active. Returns whether the tile needs an update packet.
     */
    public static boolean processPbRecipesAndUpdate(boolean update, long prevEnergy, MachineEnergyContainer<?> energy,
                                                    int processes, List<IInventorySlot> inputSlots,
                                                    PbRecipeProcessor processor, PbRecipeContext tile, boolean active,
                                                    Consumer<Boolean> setActive, LongConsumer setLastUsage) {
        boolean pbActive = processor.processLanes();
        setLastUsage.accept(Math.max(0L, prevEnergy - energy.getEnergy()));
        if (pbActive && !active) {
            setActive.accept(true);
            return true;
        }
        return update;
    }

    /**
     * Runs the machine's own tick {@code batchSize} times for accelerated ticks. While the batch
     * runs, a {@link BatchEnergyLedger} is open, so smelting debits go straight to the container
     * instead of being audited one by one. Returns whether any of the ticks asked for an update
     * packet.
     */
    @SuppressWarnings("rawtypes")
    public static boolean runSmeltingBatch(FactoryRecipeCacheLookupMonitor[] monitors, int batchSize,
                                           MachineEnergyContainer<?> energy, BooleanSupplier parentTick,
                                           PbRecipeProcessor processor) {
        boolean update = false;
        try (BatchEnergyLedger ignored = BatchEnergyLedger.open(energy)) {
            for (int tick = 0; tick < batchSize; tick++) {
                update |= parentTick.getAsBoolean();
            }
        }
        return update;
    }

    /** Smelting compat runs when the server config allows it and the machine's own switch is on. */
    public static boolean isSmeltingCompatEnabled(IAe2OutputHostBase tile) {
        Ae2OutputStateHolder state = tile.productivebeesgenesis$getAe2StateHolder();
        return smeltingCompatConfig && state != null && state.isSmeltingCompatEnabled();
    }

    /**
     * Tells the machine when its smelting compat (its own switch or the published config) changed
     * since {@code seen}; returns the value now in force, which the machine passes back next tick.
     */
    public static <T extends IAe2OutputHostBase & IMekCentrifugePbUpgradeHost> boolean announceSmeltingCompat(T tile, boolean seen) {
        boolean enabled = isSmeltingCompatEnabled(tile);
        if (enabled != seen) {
            tile.productivebeesgenesis$onSmeltingCompatChanged();
        }
        return enabled;
    }

    /**
     * Ties the machine to its processor: the lanes the processor settles must be the machine's
     * lanes, and the machine must hand out this processor (recovery commands and the grouped
     * output reach the processor through the machine).
     */
    public static void bindSettlements(PbRecipeContext tile, PbRecipeProcessor processor) {
        if (tile.productivebeesgenesis$getPbProcessor() != processor) {
            throw new IllegalStateException("Centrifuge does not expose its own PB processor");
        }
        if (tile.processes() <= 0) {
            throw new IllegalStateException("Centrifuge has no lanes");
        }
    }

    /**
     * Side configuration of a centrifuge whose lanes have a third output slot: item inputs, every
     * output slot (tertiary ones included) and the energy slot, the resource energy faces, the
     * fluid output on the right; then the machine's ejector is replaced by one that ejects items
     * and fluids with the given item limit. Returns the new ejector.
     */
    public static TileComponentEjector setupTertiarySlotsAndIO(TileEntityConfigurableMachine tile, TileComponentConfig config,
                                                               List<IInventorySlot> inputSlots, List<IInventorySlot> outputSlots,
                                                               IInventorySlot[] tertiarySlots, int processes,
                                                               @Nullable IInventorySlot energySlot, MachineEnergyContainer<?> energy,
                                                               @Nullable IFluidTankHolder fluidHolder,
                                                               @Nullable IExtendedFluidTank fluidTank, IntSupplier maxItemsPerEject) {
        List<IInventorySlot> outputs = new ArrayList<>(outputSlots);
        for (int process = 0; process < Math.min(processes, tertiarySlots.length); process++) {
            if (tertiarySlots[process] != null) {
                outputs.add(tertiarySlots[process]);
            }
        }
        config.setupItemIOConfig(inputSlots, outputs, energySlot, false);
        ResourceMekEnergyConfig.setup(tile, config, energy);
        List<IExtendedFluidTank> tanks = fluidHolder != null ? fluidHolder.getTanks(null)
                : fluidTank == null ? List.of() : List.of(fluidTank);
        if (!tanks.isEmpty()) {
            config.setupOutputConfig(TransmissionType.FLUID, tanks, RelativeSide.RIGHT);
        }
        TileComponentEjector ejector = GenesisTileComponentEjector.replace(tile, tile.ejectorComponent,
                MekanismConfig.general.chemicalAutoEjectRate, maxItemsPerEject);
        ejector.setOutputData(config, TransmissionType.ITEM, TransmissionType.FLUID);
        return ejector;
    }

    /**
     * The fluid output of a factory: one tank per lane (each bound to one fluid type) holding the
     * base capacity times the tier multiplier. Client and server build the same tanks, so the
     * screen's gauges and the synced tank contents line up. The first tank and the tank count are
     * handed to the host.
     */
    public static IFluidTankHolder createFluidOutputHolder(PbRecipeContext tile, IContentsListener listener, int processes,
                                                           IntSupplier tankMultiplier, boolean clientSide,
                                                           Consumer<IExtendedFluidTank> setTank, IntConsumer setCount) {
        long capacity = (long) BASE_FLUID_CAPACITY * Math.max(1, tankMultiplier.getAsInt());
        MultiFluidTankHolder holder = new MultiFluidTankHolder(Math.max(1, processes), (int) Math.min(Integer.MAX_VALUE, capacity), listener);
        setTank.accept(holder.getTank(0));
        setCount.accept(holder.getTankCount());
        return holder;
    }

    /** Input one operation of the machine's own recipe uses, at least 1. */
    public static int getNeededInput(ItemStackToItemStackRecipe recipe, ItemStack stack) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, recipe.getInput().getNeededAmount(stack)));
    }

    /** The cached recipe stays while its input still takes the stack's type. */
    public static boolean isCachedRecipeValid(@Nullable CachedRecipe<ItemStackToItemStackRecipe> cached, ItemStack stack) {
        return cached != null && !stack.isEmpty() && cached.getRecipe().getInput().testType(stack);
    }
}
