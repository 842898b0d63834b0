// Stand-in for Mekanism's mekanism.common.inventory.container.MekanismContainer: a Mekanism menu with its machine slots and synced values, only the members this mod calls.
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
