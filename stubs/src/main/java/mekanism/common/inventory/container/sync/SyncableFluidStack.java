// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableFluidStack: the fluid of a tank a menu keeps in step.
package mekanism.common.inventory.container.sync;

import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.fluids.FluidStack;

public class SyncableFluidStack implements ISyncableData {

    public static SyncableFluidStack create(IExtendedFluidTank tank) {
        return new SyncableFluidStack(tank);
    }

    private final IExtendedFluidTank tank;
    private FluidStack lastKnownValue = FluidStack.EMPTY;

    protected SyncableFluidStack(IExtendedFluidTank tank) {
        this.tank = tank;
    }

    @Override
    public boolean checkDirty() {
        FluidStack value = tank.getFluid();
        boolean dirty = !FluidStack.matches(value, lastKnownValue);
        lastKnownValue = value.copy();
        return dirty;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buffer) {
        FluidStack.OPTIONAL_STREAM_CODEC.encode(buffer, tank.getFluid());
    }

    @Override
    public void read(RegistryFriendlyByteBuf buffer) {
        tank.setStack(FluidStack.OPTIONAL_STREAM_CODEC.decode(buffer));
    }
}
