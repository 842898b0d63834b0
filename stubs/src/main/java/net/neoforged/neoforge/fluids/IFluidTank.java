// Stand-in for NeoForge's net.neoforged.neoforge.fluids.IFluidTank: a single fluid tank with a capacity.
package net.neoforged.neoforge.fluids;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IFluidTank {
    /** The fluid in the tank (EMPTY when none); callers must not change it. */
    FluidStack getFluid();

    int getFluidAmount();

    int getCapacity();

    boolean isFluidValid(FluidStack stack);

    /** Fills the tank from the resource; returns the amount filled (or that would be). */
    int fill(FluidStack resource, IFluidHandler.FluidAction action);

    /** Drains up to maxDrain of whatever the tank holds. */
    FluidStack drain(int maxDrain, IFluidHandler.FluidAction action);

    /** Drains up to the resource's amount if the tank holds the same fluid and components. */
    FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action);
}
