// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: an open menu with its id, slots and
// the stack on the player's cursor, the plain click on a slot, and the slots' changes sent through its synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** What the synchronizer was last sent of each slot (null: nothing yet). */
    private final List<ItemStack> lastSlots = new ArrayList<>();
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>(slots.size());
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    /** The stack the player holds on the cursor while the menu is open. */
    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * The server's side of a plain left click on a slot: an empty cursor picks up what the slot lets go of, a carried
     * stack goes into the slot as far as the slot takes it.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (button != 0) return;
        Slot slot = getSlot(slotId);
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (slot.mayPickup(player)) setCarried(slot.remove(held.getCount()));
        } else if (slot.mayPlace(carried) && (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried))) {
            int moved = Math.min(carried.getCount(), slot.getMaxStackSize(carried) - held.getCount());
            if (moved > 0) slot.set(carried.split(moved).copyWithCount(held.getCount() + moved));
        }
    }

    /** Moves the stack of a shift-clicked slot elsewhere; returns what was moved, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }

    /** Where the server's menu sends its slots' changes (the player's client); set when the menu opens. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** Sends the slots that changed since the last call (all of them the first time) through the synchronizer. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int index = 0; index < slots.size(); index++) {
            ItemStack item = slots.get(index).getItem();
            if (index == lastSlots.size()) lastSlots.add(null);
            if (lastSlots.get(index) == null || !ItemStack.matches(lastSlots.get(index), item)) {
                lastSlots.set(index, item.copy());
                synchronizer.sendSlotChange(this, index, item.copy());
            }
        }
    }
}
