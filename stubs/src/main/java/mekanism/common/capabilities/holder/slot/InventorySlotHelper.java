// Stand-in for Mekanism's mekanism.common.capabilities.holder.slot.InventorySlotHelper: builds a machine's item slot holder, only the members this mod calls.
package mekanism.common.capabilities.holder.slot;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.RelativeSide;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.capabilities.holder.BasicHolder;
import mekanism.common.capabilities.holder.ConfigHolder;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.slot.InventorySlotInfo;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.core.Direction;

public class InventorySlotHelper {

    /** Slots exposed on fixed relative sides. */
    public static InventorySlotHelper forSide(Supplier<Direction> facingSupplier) {
        BasicHolder<IInventorySlot> holder = new BasicHolder<>(facingSupplier);
        return new InventorySlotHelper(holder::add, holder::get);
    }

    /** Slots exposed as the machine's item side configuration says. */
    public static InventorySlotHelper forSideWithConfig(ISideConfiguration configurable) {
        ConfigHolder<IInventorySlot> holder = new ConfigHolder<>(configurable, TransmissionType.ITEM,
                info -> info instanceof InventorySlotInfo slots ? slots.getSlots() : List.of());
        return new InventorySlotHelper((slot, sides) -> holder.add(slot), holder::get);
    }

    private interface Adder {
        void add(IInventorySlot slot, RelativeSide... sides);
    }

    private final Adder adder;
    private final IInventorySlotHolder holder;
    private boolean built;

    private InventorySlotHelper(Adder adder, IInventorySlotHolder holder) {
        this.adder = adder;
        this.holder = holder;
    }

    /** Adds the slot (on every side, or as configured) and returns it. */
    public <SLOT extends IInventorySlot> SLOT addSlot(SLOT slot) {
        return addSlot(slot, new RelativeSide[0]);
    }

    public <SLOT extends IInventorySlot> SLOT addSlot(SLOT slot, RelativeSide... sides) {
        if (built) {
            throw new IllegalStateException("Builder has already built.");
        }
        adder.add(slot, sides);
        return slot;
    }

    public IInventorySlotHolder build() {
        built = true;
        return holder;
    }
}
