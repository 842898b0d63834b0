// Stand-in for Mekanism's mekanism.common.attachments.containers.item.ComponentBackedItemHandler: the item slots stored on a machine item, read and written through its data component, only the members this mod calls.
package mekanism.common.attachments.containers.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ComponentBackedItemHandler {

    private final List<IInventorySlot> slots;

    /**
     * @param templates the machine's own slots, giving each stored slot its limit and validity
     */
    public ComponentBackedItemHandler(ItemStack stack, List<IInventorySlot> templates) {
        int count = ComponentBackedInventorySlot.attached(stack).containers().size();
        List<IInventorySlot> made = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            made.add(new ComponentBackedInventorySlot(stack, i, i < templates.size() ? templates.get(i) : null));
        }
        this.slots = Collections.unmodifiableList(made);
    }

    /** All stored slots (items have no sides). */
    public List<IInventorySlot> getInventorySlots(@Nullable Direction side) {
        return slots;
    }

    public List<IInventorySlot> getContainers() {
        return slots;
    }

    public int getSlots() {
        return slots.size();
    }
}
