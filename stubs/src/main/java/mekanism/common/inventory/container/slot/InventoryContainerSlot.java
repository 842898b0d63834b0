// Stand-in for Mekanism's mekanism.common.inventory.container.slot.InventoryContainerSlot: the menu's view of one machine slot (position, role, warnings), only the members this mod calls.
package mekanism.common.inventory.container.slot;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.warning.ISupportsWarning;
import mekanism.common.inventory.warning.WarningTracker;

import net.minecraft.world.item.ItemStack;

public class InventoryContainerSlot implements ISupportsWarning<InventoryContainerSlot> {

    private final IInventorySlot slot;
    private final ContainerSlotType slotType;
    private final Map<WarningTracker.WarningType, BooleanSupplier> warnings = new EnumMap<>(WarningTracker.WarningType.class);
    /** Position in the screen, relative to its top left corner. */
    public final int x;
    public final int y;

    public InventoryContainerSlot(IInventorySlot slot, int x, int y, ContainerSlotType slotType) {
        this.slot = slot;
        this.x = x;
        this.y = y;
        this.slotType = slotType;
    }

    public IInventorySlot getInventorySlot() {
        return slot;
    }

    public ContainerSlotType getSlotType() {
        return slotType;
    }

    public ItemStack getItem() {
        return slot.getStack();
    }

    @Override
    public InventoryContainerSlot warning(WarningTracker.WarningType type, BooleanSupplier warningSupplier) {
        warnings.put(type, warningSupplier);
        return this;
    }

    /** Whether any warning set on this slot holds now. */
    public boolean hasWarning() {
        for (BooleanSupplier check : warnings.values()) {
            if (check.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public Map<WarningTracker.WarningType, BooleanSupplier> getWarnings() {
        return Map.copyOf(warnings);
    }
}
