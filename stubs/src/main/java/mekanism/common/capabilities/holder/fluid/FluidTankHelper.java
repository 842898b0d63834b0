// Stand-in for Mekanism's mekanism.common.capabilities.holder.fluid.FluidTankHelper: builds a machine's fluid tank holder, only the members this mod calls.
package mekanism.common.capabilities.holder.fluid;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.RelativeSide;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.capabilities.holder.BasicHolder;
import mekanism.common.capabilities.holder.ConfigHolder;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.slot.FluidSlotInfo;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.core.Direction;

public class FluidTankHelper {

    public static FluidTankHelper forSide(Supplier<Direction> facingSupplier) {
        BasicHolder<IExtendedFluidTank> holder = new BasicHolder<>(facingSupplier);
        return new FluidTankHelper(holder::add, holder::get);
    }

    public static FluidTankHelper forSideWithConfig(ISideConfiguration configurable) {
        ConfigHolder<IExtendedFluidTank> holder = new ConfigHolder<>(configurable, TransmissionType.FLUID,
                info -> info instanceof FluidSlotInfo tanks ? tanks.getTanks() : List.of());
        return new FluidTankHelper((tank, sides) -> holder.add(tank), holder::get);
    }

    private interface Adder {
        void add(IExtendedFluidTank tank, RelativeSide... sides);
    }

    private final Adder adder;
    private final IFluidTankHolder holder;
    private boolean built;

    private FluidTankHelper(Adder adder, IFluidTankHolder holder) {
        this.adder = adder;
        this.holder = holder;
    }

    public <TANK extends IExtendedFluidTank> TANK addTank(TANK tank) {
        return addTank(tank, new RelativeSide[0]);
    }

    public <TANK extends IExtendedFluidTank> TANK addTank(TANK tank, RelativeSide... sides) {
        if (built) {
            throw new IllegalStateException("Builder has already built.");
        }
        adder.add(tank, sides);
        return tank;
    }

    public IFluidTankHolder build() {
        built = true;
        return holder;
    }
}
