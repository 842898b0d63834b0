package com.jalvinex.productivebeesgenesis.mek;

import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A centrifuge whose fluid output is either one tank or, in multi-fluid mode, several tanks that
 * each hold one fluid type.
 */
public interface IMultiFluidTankHost {
    /** The first (or only) output tank. */
    IExtendedFluidTank fluidOutputTank();

    IExtendedFluidTank fluidOutputTank(int index);

    /** The tank that may take this fluid now, or null when none can. */
    IExtendedFluidTank fluidOutputTankForInsert(FluidStack stack);

    /** Binds a tank to the fluid's type ahead of insertion. */
    void reserveFluidOutputType(FluidStack stack);

    int fluidOutputTankCount();

    int getFluidTankCount();

    IExtendedFluidTank getFluidTank(int index);

    List<IExtendedFluidTank> getFluidTanks();

    boolean isMultiFluidMode();

    /** The mode as last synced to the client screen. */
    boolean isMultiFluidModeSynced();

    /** True when no tank could hold this fluid because every tank holds another type. */
    boolean isFluidTankTypeMismatch(FluidStack stack);

    boolean areAllFluidTanksFull();

    boolean canAllocateNewFluidTank();

    /** Saved tanks that no longer fit the machine; kept until they are resolved. */
    void setOrphanedMultiFluidTanksNbt(@Nullable Tag nbt);

    @Nullable
    Tag getOrphanedMultiFluidTanksNbt();
}
