// Stand-in for JDTE's com.jdte.common.blockentities.BioFactoryBE: JDTE's bio factory, which runs cycles of the bee held
// as specimen (machine slot 0) on energy and two fluids (time and life) and puts their yield in its output slots (from
// slot 2; slots 1, 34 and 35 take its inputs), only the members this mod calls, its FE store (which cables fill) and
// the server tick its block (BioFactoryBlock) runs. The host has no JDTE recipes, so a cycle of the factory's own pays
// its costs and yields nothing.
package com.jdte.common.blockentities;

import com.jdte.common.recipes.BioFactoryRecipe;
import com.jdte.common.upgrades.BioFactoryUpgradeItemStackHandler;
import com.jdte.common.upgrades.JDTEFluidTank;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class BioFactoryBE extends BlockEntity {
    private static final int SLOTS = 36;
    private static final int[] INPUT_SLOTS = {1, 34, 35};
    private static final int PROCESS_TICKS = 200;
    private static final int CYCLE_ENERGY = 2000;
    private static final int TIME_FLUID = 50;
    private static final int LIFE_FLUID = 50;
    private static final int ENERGY_CAPACITY = 100_000;

    /** The player who placed the factory, if known. */
    public @Nullable UUID placedByUUID;
    private final ItemStackHandler machineHandler = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final BioFactoryUpgradeItemStackHandler upgradeHandler = new BioFactoryUpgradeItemStackHandler(4);
    private final JDTEFluidTank timeFluidTank = new JDTEFluidTank(8000);
    private final JDTEFluidTank lifeFluidTank = new JDTEFluidTank(8000);
    private final EnergyStorage energy = new EnergyStorage(ENERGY_CAPACITY) {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            int received = super.receiveEnergy(toReceive, simulate);
            if (received > 0 && !simulate) setChanged();
            return received;
        }
    };

    private @Nullable BioFactoryRecipe cachedRecipe;
    private @Nullable Bee cachedBee;
    private ItemStack cachedSpecimen = ItemStack.EMPTY;
    private ItemStack[] cachedInputs = new ItemStack[0];
    private int progress;
    private boolean clientSyncPending;
    private @Nullable BioFactoryPendingOutput pendingOutput;

    public BioFactoryBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** One server tick: the specimen's bee is resolved, the cycle advances while the factory may run, and a finished cycle completes. */
    public void tickServer() {
        if (!resolveRecipe()) return;
        if (!isActiveRedstone() || !canRun() || !canCachedBeeOperate()) return;
        if (progress < getCurrentProcessTicks()) progress++;
        if (progress >= getCurrentProcessTicks()) completeCycle();
        clientSyncPending = true;
        setChanged();
    }

    /** Caches the specimen, the inputs and the bee the specimen holds; false when there is no bee to work with. */
    private boolean resolveRecipe() {
        ItemStack specimen = machineHandler.getStackInSlot(0);
        if (specimen.isEmpty()) {
            clearRecipeCache();
            progress = 0;
            return false;
        }
        if (cachedBee == null || !ItemStack.isSameItemSameComponents(specimen, cachedSpecimen) || !inputsMatchCache()) {
            clearRecipeCache();
            progress = 0;
            cachedSpecimen = specimen.copyWithCount(1);
            cachedInputs = currentInputs();
            cachedBee = beeOf(specimen);
        }
        return cachedBee != null;
    }

    /** JDTE's own completion: pays the cycle's energy and fluids; without a recipe there is no yield. */
    private void completeCycle() {
        int cost = getEffectiveCycleEnergyCost(cachedRecipe);
        if (!hasEnoughPower(cost)) return;
        extractEnergy(cost, false);
        timeFluidTank.drain(getEffectiveTimeFluidCost(), IFluidHandler.FluidAction.EXECUTE);
        lifeFluidTank.drain(getEffectiveLifeFluidCost(), IFluidHandler.FluidAction.EXECUTE);
        progress = 0;
    }

    private void clearRecipeCache() {
        cachedRecipe = null;
        cachedBee = null;
        cachedSpecimen = ItemStack.EMPTY;
        cachedInputs = new ItemStack[0];
    }

    private boolean inputsMatchCache() {
        ItemStack[] current = currentInputs();
        if (current.length != cachedInputs.length) return false;
        for (int i = 0; i < current.length; i++) {
            if (!ItemStack.isSameItemSameComponents(current[i], cachedInputs[i])) return false;
        }
        return true;
    }

    private boolean canCachedBeeOperate() {
        return cachedBee != null && !cachedBee.isRemoved();
    }

    private int getCurrentProcessTicks() {
        return PROCESS_TICKS;
    }

    private int getEffectiveCycleEnergyCost(@Nullable BioFactoryRecipe recipe) {
        return CYCLE_ENERGY;
    }

    private int getEffectiveTimeFluidCost() {
        return TIME_FLUID;
    }

    private int getEffectiveLifeFluidCost() {
        return LIFE_FLUID;
    }

    /** 1 plus a quarter per productivity upgrade tier step installed. */
    public double getProductivityMultiplier() {
        double multiplier = 1D;
        for (int tier = 1; tier <= 4; tier++) multiplier += 0.25D * tier * upgradeHandler.countProductivityTier(tier);
        return multiplier;
    }

    /** Output slots in use, from slot 2 on. */
    public int getActiveOutputSlots() {
        return 8;
    }

    public BioFactoryUpgradeItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    public JDTEFluidTank getLifeFluidTank() {
        return lifeFluidTank;
    }

    public JDTEFluidTank getTimeFluidTank() {
        return timeFluidTank;
    }

    public ItemStackHandler getMachineHandler() {
        return machineHandler;
    }

    /** Runs only while no earlier yield waits to be put out. */
    public boolean canRun() {
        return pendingOutput == null;
    }

    /** The factory's redstone mode lets it run (the host has no redstone). */
    public boolean isActiveRedstone() {
        return true;
    }

    public boolean hasEnoughPower(int amount) {
        return energy.getEnergyStored() >= amount;
    }

    public int getEnergyStored() {
        return energy.getEnergyStored();
    }

    public int extractEnergy(int amount, boolean simulate) {
        return energy.extractEnergy(amount, simulate);
    }

    /** The factory's FE store, which cables and generators fill. */
    public IEnergyStorage getEnergyStorage() {
        return energy;
    }

    private ItemStack[] currentInputs() {
        ItemStack[] inputs = new ItemStack[INPUT_SLOTS.length];
        for (int i = 0; i < INPUT_SLOTS.length; i++) inputs[i] = machineHandler.getStackInSlot(INPUT_SLOTS[i]).copy();
        return inputs;
    }

    /** The bee a specimen item carries as entity data ("id" names its type), or null. */
    private @Nullable Bee beeOf(ItemStack specimen) {
        CustomData data = specimen.get(DataComponents.ENTITY_DATA);
        if (data == null || !(getLevel() instanceof ServerLevel level)) return null;
        CompoundTag tag = data.copyTag();
        EntityType<?> type = EntityType.byString(tag.getString("id")).orElse(null);
        Entity entity = type == null ? null : type.create(level);
        if (!(entity instanceof Bee bee)) return null;
        bee.load(tag);
        return bee;
    }
}
