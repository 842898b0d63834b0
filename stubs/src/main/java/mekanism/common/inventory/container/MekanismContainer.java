// Stand-in for Mekanism's mekanism.common.inventory.container.MekanismContainer: a Mekanism menu with its machine slots and synced values, only the members this mod calls.
package mekanism.common.inventory.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.inventory.container.sync.ISyncableData;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class MekanismContainer extends AbstractContainerMenu {

    protected final Inventory inv;
    private final List<InventoryContainerSlot> inventoryContainerSlots = new ArrayList<>();
    private final List<ISyncableData> trackedData = new ArrayList<>();

    protected MekanismContainer(@Nullable MenuType<?> type, int id, Inventory inv) {
        super(type, id);
        this.inv = inv;
    }

    public Inventory getPlayerInventory() {
        return inv;
    }

    protected void addInventoryContainerSlot(InventoryContainerSlot slot) {
        inventoryContainerSlots.add(slot);
    }

    /** The menu's views of the machine's slots. */
    public List<InventoryContainerSlot> getInventoryContainerSlots() {
        return Collections.unmodifiableList(inventoryContainerSlots);
    }

    public void track(ISyncableData data) {
        trackedData.add(data);
    }

    public List<ISyncableData> getTrackedData() {
        return Collections.unmodifiableList(trackedData);
    }

    /** Shift-clicking moves nothing in this stand-in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
