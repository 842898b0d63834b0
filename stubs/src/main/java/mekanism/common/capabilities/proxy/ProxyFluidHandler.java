// Stand-in for Mekanism's mekanism.common.capabilities.proxy.ProxyFluidHandler: a machine's fluid tanks on one side (as
// its side configuration exposes them) seen as NeoForge's fluid handler; fills go to tanks holding the fluid first,
// then to empty ones; a sided access is external automation.
package mekanism.common.capabilities.proxy;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class ProxyFluidHandler implements IFluidHandler {
    private final TileEntityMekanism tile;
    @Nullable
    private final Direction side;
    private final AutomationType automation;

    public ProxyFluidHandler(TileEntityMekanism tile, @Nullable Direction side) {
        this.tile = tile;
        this.side = side;
        this.automation = side == null ? AutomationType.INTERNAL : AutomationType.EXTERNAL;
    }

    private List<IExtendedFluidTank> tanks() {
        return tile.getFluidTanks(side);
    }

    @Override
    public int getTanks() {
        return tanks().size();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        List<IExtendedFluidTank> tanks = tanks();
        return tank >= 0 && tank < tanks.size() ? tanks.get(tank).getFluid() : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        List<IExtendedFluidTank> tanks = tanks();
        return tank >= 0 && tank < tanks.size() ? tanks.get(tank).getCapacity() : 0;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        List<IExtendedFluidTank> tanks = tanks();
        return tank >= 0 && tank < tanks.size() && tanks.get(tank).isFluidValid(stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return 0;
        }
        Action mode = Action.get(action.execute());
        FluidStack remaining = resource;
        for (boolean empty : new boolean[] {false, true}) {
            for (IExtendedFluidTank tank : tanks()) {
                if (remaining.isEmpty()) {
                    break;
                }
                if (tank.isEmpty() == empty) {
                    remaining = tank.insert(remaining, mode, automation);
                }
            }
        }
        return resource.getAmount() - remaining.getAmount();
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return FluidStack.EMPTY;
        }
        Action mode = Action.get(action.execute());
        int drained = 0;
        for (IExtendedFluidTank tank : tanks()) {
            if (drained < resource.getAmount() && FluidStack.isSameFluidSameComponents(tank.getFluid(), resource)) {
                drained += tank.extract(resource.getAmount() - drained, mode, automation).getAmount();
            }
        }
        return drained == 0 ? FluidStack.EMPTY : resource.copyWithAmount(drained);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        for (IExtendedFluidTank tank : tanks()) {
            if (!tank.isEmpty()) {
                return drain(tank.getFluid().copyWithAmount(maxDrain), action);
            }
        }
        return FluidStack.EMPTY;
    }
}
