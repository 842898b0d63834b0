// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.EnergySlotInfo: the energy containers one configured data type exposes, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;

public class EnergySlotInfo extends BaseSlotInfo {

    private final List<IEnergyContainer> contents;

    public EnergySlotInfo(boolean canInput, boolean canOutput, IEnergyContainer... contents) {
        this(canInput, canOutput, List.of(contents));
    }

    public EnergySlotInfo(boolean canInput, boolean canOutput, List<? extends IEnergyContainer> contents) {
        super(canInput, canOutput);
        this.contents = List.copyOf(contents);
    }

    public List<IEnergyContainer> getContainers() {
        return contents;
    }
}
