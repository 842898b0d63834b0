// Stand-in for Mekanism's mekanism.common.inventory.container.slot.InventoryContainerSlot: the menu's view of one machine slot (position, role, warnings),
// a menu slot whose items the machine slot holds and whose rules (validators, limit) a player's clicks go through; only the members this mod calls.
package mekanism.common.inventory.container.slot;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.warning.ISupportsWarning;
import mekanism.common.inventory.warning.WarningTracker;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class InventoryContainerSlot extends Slot implements ISupportsWarning<InventoryContainerSlot> {

    private final IInventorySlot slot;
    private final ContainerSlotType slotType;
    private final Map<WarningTracker.WarningType, BooleanSupplier> warnings = new EnumMap<>(WarningTracker.WarningType.class);

    /** At x, y in the screen, relative to its top left corner; the machine slot holds the items, so there is no container. */
    public InventoryContainerSlot(IInventorySlot slot, int x, int y, ContainerSlotType slotType) {
        super(null, 0, x, y);
        this.slot = slot;
        this.slotType = slotType;
    }

    public IInventorySlot getInventorySlot() {
        return slot;
    }

    public ContainerSlotType getSlotType() {
        return slotType;
    }

    @Override
    public ItemStack getItem() {
        return slot.getStack();
    }

    @Override
    public void set(ItemStack stack) {
        slot.setStack(stack);
    }

    @Override
    public ItemStack remove(int amount) {
        return slot.extractItem(amount, Action.EXECUTE, AutomationType.MANUAL);
    }

    /** The machine slot would take some of the stack from a player. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return slot.insertItem(stack, Action.SIMULATE, AutomationType.MANUAL).getCount() < stack.getCount();
    }

    @Override
    public boolean mayPickup(Player player) {
        return !slot.extractItem(1, Action.SIMULATE, AutomationType.MANUAL).isEmpty();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return slot.getLimit(stack);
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
