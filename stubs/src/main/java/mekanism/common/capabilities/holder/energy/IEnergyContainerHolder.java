// Stand-in for Mekanism's mekanism.common.capabilities.holder.energy.IEnergyContainerHolder: a machine's energy containers per side, only the members this mod calls.
package mekanism.common.capabilities.holder.energy;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IEnergyContainerHolder {

    /** All containers for a null side. */
    List<IEnergyContainer> getEnergyContainers(@Nullable Direction side);
}
