// Stand-in for Mekanism's mekanism.common.capabilities.holder.energy.EnergyContainerHelper: builds a machine's energy container holder, only the members this mod calls.
package mekanism.common.capabilities.holder.energy;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.RelativeSide;
import mekanism.api.energy.IEnergyContainer;
import mekanism.common.capabilities.holder.BasicHolder;
import mekanism.common.capabilities.holder.ConfigHolder;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.slot.EnergySlotInfo;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.core.Direction;

public class EnergyContainerHelper {

    public static EnergyContainerHelper forSide(Supplier<Direction> facingSupplier) {
        BasicHolder<IEnergyContainer> holder = new BasicHolder<>(facingSupplier);
        return new EnergyContainerHelper(holder::add, holder::get);
    }

    public static EnergyContainerHelper forSideWithConfig(ISideConfiguration configurable) {
        ConfigHolder<IEnergyContainer> holder = new ConfigHolder<>(configurable, TransmissionType.ENERGY,
                info -> info instanceof EnergySlotInfo containers ? containers.getContainers() : List.of());
        return new EnergyContainerHelper((container, sides) -> holder.add(container), holder::get);
    }

    private interface Adder {
        void add(IEnergyContainer container, RelativeSide... sides);
    }

    private final Adder adder;
    private final IEnergyContainerHolder holder;
    private boolean built;

    private EnergyContainerHelper(Adder adder, IEnergyContainerHolder holder) {
        this.adder = adder;
        this.holder = holder;
    }

    public <CONTAINER extends IEnergyContainer> CONTAINER addContainer(CONTAINER container) {
        return addContainer(container, new RelativeSide[0]);
    }

    public <CONTAINER extends IEnergyContainer> CONTAINER addContainer(CONTAINER container, RelativeSide... sides) {
        if (built) {
            throw new IllegalStateException("Builder has already built.");
        }
        adder.add(container, sides);
        return container;
    }

    public IEnergyContainerHolder build() {
        built = true;
        return holder;
    }
}
