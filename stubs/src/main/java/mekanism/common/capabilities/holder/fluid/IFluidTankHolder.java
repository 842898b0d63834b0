// Stand-in for Mekanism's mekanism.common.capabilities.holder.fluid.IFluidTankHolder: a machine's fluid tanks per side, only the members this mod calls.
package mekanism.common.capabilities.holder.fluid;

import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IFluidTankHolder {

    /** All tanks for a null side. */
    List<IExtendedFluidTank> getTanks(@Nullable Direction side);
}
