// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandler: one or more fluid tanks that can be
// filled and drained, for real (EXECUTE) or as a trial (SIMULATE).
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    int getTanks();

    /** The fluid in the tank; callers must not change it. */
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Returns the amount of the resource that was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains the same fluid and components as the resource, up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of any fluid. */
    FluidStack drain(int maxDrain, FluidAction action);
}
