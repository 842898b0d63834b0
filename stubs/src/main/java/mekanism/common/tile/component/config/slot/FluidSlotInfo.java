// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.FluidSlotInfo: the fluid tanks one configured data type exposes, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

public class FluidSlotInfo extends BaseSlotInfo {

    private final List<IExtendedFluidTank> contents;

    public FluidSlotInfo(boolean canInput, boolean canOutput, IExtendedFluidTank... contents) {
        this(canInput, canOutput, List.of(contents));
    }

    public FluidSlotInfo(boolean canInput, boolean canOutput, List<? extends IExtendedFluidTank> contents) {
        super(canInput, canOutput);
        this.contents = List.copyOf(contents);
    }

    public List<IExtendedFluidTank> getTanks() {
        return contents;
    }
}
