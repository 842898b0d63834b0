package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * What a Mekanism centrifuge machine offers its PB recipe processor: lanes (processes) of one
 * input and three output slots, a shared energy buffer, a fluid output and the upgrade-derived
 * work parameters. Every such machine is also an AE2 output and input host (its lanes take input
 * pulled from ME; the grouped factory output reads its direct-output switch).
 */
public interface PbRecipeContext extends IAe2InputHost {
    Level level();

    MachineEnergyContainer<?> energyContainer();

    boolean hasCreativeUpgrade();

    /** Number of lanes. */
    int processes();

    /** Ticks one operation takes before speed upgrades. */
    int baseTicksRequired();

    IInventorySlot inputSlot(int process);

    IInventorySlot primaryOutputSlot(int process);

    IInventorySlot secondaryOutputSlot(int process);

    IInventorySlot tertiaryOutputSlot(int process);

    /** The tank that may take this fluid now, or null when none can. */
    IExtendedFluidTank fluidOutputTankForInsert(FluidStack stack);

    /** Ticks an operation of {@code baseTicks} takes with the installed speed upgrades. */
    int getTicksForBase(int baseTicks);

    int operationsPerTick();

    int productivityParallelModifier();

    /** Output rolls per input (at least 1 is used). */
    int productivityModifier();

    /** Chance bonus added to every output that can drop. */
    float stabilityBonus();

    boolean canFunction();

    /** True while saved or buffered input state is unresolved; no new work may start then. */
    boolean hasUnresolvedInput();

    /** True when the stack is a smelting input handled by the machine's own smelting recipes. */
    boolean containsSmeltingInput(ItemStack stack);

    /** Shows a lane as working or idle. */
    void setPbActiveState(boolean active, int process);

    PbRecipeProcessor productivebeesgenesis$getPbProcessor();

    default void productivebeesgenesis$markForSave() {
        if (this instanceof TileEntityUpdateable tile) {
            tile.markForSave();
        }
    }
}
