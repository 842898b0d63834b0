// Stand-in for Mekanism's mekanism.common.inventory.container.MekanismContainer: a Mekanism menu with its machine slots, the player's
// inventory and synced values, only the members this mod calls.
package mekanism.common.inventory.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.inventory.container.sync.ISyncableData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public abstract class MekanismContainer extends AbstractContainerMenu {

    protected final Inventory inv;
    private final List<InventoryContainerSlot> inventoryContainerSlots = new ArrayList<>();
    private final List<ISyncableData> trackedData = new ArrayList<>();
    private boolean sentInitial;

    protected MekanismContainer(@Nullable MenuType<?> type, int id, Inventory inv) {
        super(type, id);
        this.inv = inv;
    }

    public Inventory getPlayerInventory() {
        return inv;
    }

    /** A menu slot over a machine slot. */
    protected void addInventoryContainerSlot(InventoryContainerSlot slot) {
        addSlot(slot);
        inventoryContainerSlots.add(slot);
    }

    /** The player's three inventory rows, then the hotbar below them, as menu slots at the inventory offsets. */
    protected void addInventorySlots(Inventory inv) {
        for (int index = 0; index < Inventory.INVENTORY_SIZE; index++) {
            int row = index < Inventory.SELECTION_SIZE ? 3 : index / Inventory.SELECTION_SIZE - 1;
            int y = getInventoryYOffset() + row * 18 + (index < Inventory.SELECTION_SIZE ? 4 : 0);
            addSlot(new Slot(inv, index, getInventoryXOffset() + index % Inventory.SELECTION_SIZE * 18, y));
        }
    }

    protected int getInventoryXOffset() {
        return 8;
    }

    protected int getInventoryYOffset() {
        return 84;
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

    /**
     * Sends the tracked values that changed since the last call (all of them the first time) to the player's client,
     * whose open menu of the same id takes them in the same order (a client playing as the server's own player object
     * shares this menu and needs nothing).
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        NetworkRegistry.ClientLink link = inv.player instanceof ServerPlayer player ? NetworkRegistry.link(player) : null;
        if (link == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(inv.player.level().registryAccess());
        for (int index = 0; index < trackedData.size(); index++) {
            if (trackedData.get(index).checkDirty() || !sentInitial) {
                buffer.writeVarInt(index);
                trackedData.get(index).write(buffer);
            }
        }
        sentInitial = true;
        if (!buffer.isReadable()) return;
        byte[] changes = buffer.toByteArray();
        link.runOnClient(() -> {
            if (link.clientPlayer().containerMenu instanceof MekanismContainer menu && menu != this && menu.containerId == containerId) {
                RegistryFriendlyByteBuf received = new RegistryFriendlyByteBuf(new FriendlyByteBuf(changes), link.clientPlayer().level().registryAccess());
                while (received.isReadable()) menu.trackedData.get(received.readVarInt()).read(received);
            }
        });
    }

    /** Shift-clicking moves nothing in this stand-in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
